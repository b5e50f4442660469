// Stand-in for the production endpoint (not the real server): the QA stub's API over TLS (HTTPS and
// WSS) as `https://service.example/`, for runs of the client's production channel on this machine.
// The client takes no setting for its host or port, so only JVM settings point it here:
//   1. Key and trust files (generated at run time with the JDK's keytool; nothing is committed):
//        java -cp CP com.talvira.desktop.stubs.qa.QaStubTlsKt --dir /tmp/talvira-tls --password changeit
//      writes server.p12 (key + certificate for DNS:service.example), truststore.p12 (that certificate)
//      and hosts ("127.0.0.1 service.example"), and prints the client's -D settings.
//   2. The stub with TLS on 127.0.0.1:443 (the client rejects explicit ports; needs root):
//        QaStubServerKt --port 8787 --tls-port 443 --tls-keystore /tmp/talvira-tls/server.p12 --tls-password changeit
//   3. The client with -Djdk.net.hosts.file=/tmp/talvira-tls/hosts
//        -Djavax.net.ssl.trustStore=/tmp/talvira-tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
//        -Djavax.net.ssl.trustStoreType=PKCS12
// Without root: any --tls-port plus --tls-proxy-port N opens a CONNECT tunnel that maps only
// service.example:443 to the TLS port; the client then takes -Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=N instead of the hosts file (tests use [QaStubConnectTunnel] the same way).
package com.talvira.desktop.stubs.qa

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.Connector
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory

const val PRODUCTION_HOST = "service.example"

/** The TLS listener of [QaStubServer]: port (0 picks one) and the PKCS12 key store of the server certificate. */
class QaStubTls(val port: Int, val keystore: Path, val password: String) {
    /** A 127.0.0.1 connector serving HTTP/1.1 (and WebSocket upgrades) over TLS 1.3 / 1.2 only. */
    internal fun connector(server: Server, http: HttpConfiguration): Connector {
        val ssl = SslContextFactory.Server().apply {
            keyStorePath = keystore.toString()
            keyStoreType = "PKCS12"
            setKeyStorePassword(password)
            setIncludeProtocols("TLSv1.3", "TLSv1.2")
        }
        val https = HttpConfiguration(http).apply { addCustomizer(SecureRequestCustomizer(false)) }
        return ServerConnector(server, SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()), HttpConnectionFactory(https))
            .apply { host = "127.0.0.1"; port = this@QaStubTls.port }
    }
}

/** The files of one TLS run under [dir]; [create] makes them with keytool. */
class QaStubTlsFiles(val dir: Path, val password: String) {
    val serverKeystore: Path = dir.resolve("server.p12")
    val truststore: Path = dir.resolve("truststore.p12")
    val hosts: Path = dir.resolve("hosts")

    /** The client's JVM settings for the production channel. */
    fun clientProperties(): List<String> = listOf(
        "-Djdk.net.hosts.file=$hosts",
        "-Djavax.net.ssl.trustStore=$truststore",
        "-Djavax.net.ssl.trustStorePassword=$password",
        "-Djavax.net.ssl.trustStoreType=PKCS12",
    )

    companion object {
        /** Generates a fresh EC P-256 key and a 30-day certificate for DNS:service.example (old files are replaced). */
        fun create(dir: Path, password: String): QaStubTlsFiles {
            Files.createDirectories(dir)
            val files = QaStubTlsFiles(dir, password)
            val certificate = dir.resolve("server.cer")
            listOf(files.serverKeystore, files.truststore, certificate).forEach(Files::deleteIfExists)
            keytool(
                "-genkeypair", "-alias", "service", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$PRODUCTION_HOST", "-ext", "SAN=dns:$PRODUCTION_HOST", "-validity", "30",
                "-keystore", files.serverKeystore.toString(), "-storetype", "PKCS12", "-storepass", password,
            )
            keytool(
                "-exportcert", "-alias", "service", "-file", certificate.toString(),
                "-keystore", files.serverKeystore.toString(), "-storetype", "PKCS12", "-storepass", password,
            )
            keytool(
                "-importcert", "-noprompt", "-alias", "service", "-file", certificate.toString(),
                "-keystore", files.truststore.toString(), "-storetype", "PKCS12", "-storepass", password,
            )
            Files.writeString(files.hosts, "127.0.0.1 localhost\n127.0.0.1 $PRODUCTION_HOST\n")
            return files
        }

        private fun keytool(vararg args: String) {
            val tool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            val process = ProcessBuilder(listOf(tool) + args).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
            check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
        }
    }
}

/**
 * A loopback HTTP CONNECT proxy that opens only `service.example:443` and joins it to the stub's TLS
 * port on 127.0.0.1; TLS stays end to end between the client and the stub.
 */
class QaStubConnectTunnel(private val targetPort: Int, port: Int = 0) : AutoCloseable {
    private val listener = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = listener.localPort

    init {
        thread("qa-stub-tunnel") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread("qa-stub-tunnel-conn") { client.use(::open) }
            }
        }
    }

    private fun open(client: Socket) {
        val input = client.getInputStream()
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val out = client.getOutputStream()
        if (head.firstOrNull()?.startsWith("CONNECT $PRODUCTION_HOST:443 ") != true) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        Socket(InetAddress.getLoopbackAddress(), targetPort).use { upstream ->
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            val back = thread("qa-stub-tunnel-back") { pump(upstream.getInputStream(), out) { client.shutdownOutput() } }
            pump(input, upstream.getOutputStream()) { upstream.shutdownOutput() }
            back.join()
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            line.append(byte.toChar())
        }
    }

    private fun pump(from: InputStream, to: OutputStream, done: () -> Unit) {
        runCatching { from.copyTo(to) }
        runCatching(done)
    }

    override fun close() = listener.close()

    private fun thread(name: String, body: () -> Unit): Thread =
        Thread(body, name).apply { isDaemon = true; start() }
}

/** `--dir D --password P`: writes the key, trust and hosts files and prints the client's settings. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val files = QaStubTlsFiles.create(
        Path.of(requireNotNull(options["--dir"]) { "Usage: QaStubTlsKt --dir D --password P" }),
        requireNotNull(options["--password"]) { "Usage: QaStubTlsKt --dir D --password P" },
    )
    println("Server key store: ${files.serverKeystore}")
    println("Client settings: ${files.clientProperties().joinToString(" ")}")
}
