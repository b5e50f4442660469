// STAND-IN: a plain map-tile server for this machine, not a map renderer and not a real tile
// service. It serves solid-colour 256x256 PNG tiles at /tiles/{z}/{x}/{y}.png, a distinct colour
// per tile so panning shows. The app only accepts an https tile server, so it serves HTTPS with a
// self-signed loopback certificate made with the JDK's keytool, and writes a trust store the app
// is started with. Start:
//   java -cp "stubs/target/desktop-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" \
//     com.talvira.desktop.stubs.tiles.TileStubServerKt --port 8788 [--dir <directory>]
// then start the app with the system properties it prints (talvira.mapTiles.baseUrl and the
// javax.net.ssl trust store).
package com.talvira.desktop.stubs.tiles

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private const val STORE_PASSWORD = "blooming-k-tiles"
private val TILE_PATH = Regex("^/tiles/(\\d{1,2})/(\\d{1,6})/(\\d{1,6})\\.png$")

fun main(args: Array<String>) {
    fun option(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = option("--port")?.toInt() ?: 8788
    val directory = Path.of(option("--dir") ?: Path.of(System.getProperty("java.io.tmpdir"), "blooming-k-tile-stub").toString())
        .toAbsolutePath()
    val keyStorePath = directory.resolve("tiles-key.p12")
    val trustStorePath = directory.resolve("tiles-trust.p12")
    ensureCertificate(directory, keyStorePath, trustStorePath)

    val keyStore = KeyStore.getInstance("PKCS12").apply {
        Files.newInputStream(keyStorePath).use { load(it, STORE_PASSWORD.toCharArray()) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, STORE_PASSWORD.toCharArray()) }
        .keyManagers
    val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }

    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.httpsConfigurator = HttpsConfigurator(sslContext)
    server.createContext("/tiles/") { exchange ->
        try {
            serveTile(exchange)
        } finally {
            exchange.close()
        }
    }
    server.start()
    println("Tile stand-in listening on https://127.0.0.1:$port/tiles/")
    println("Start the app with:")
    println("  -Dtalvira.mapTiles.baseUrl=https://127.0.0.1:$port/tiles/")
    println("  -Djavax.net.ssl.trustStore=$trustStorePath")
    println("  -Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD")
    println("  -Djavax.net.ssl.trustStoreType=PKCS12")
}

private fun serveTile(exchange: HttpExchange) {
    val match = TILE_PATH.matchEntire(exchange.requestURI.path)
    if (exchange.requestMethod != "GET" || match == null) {
        exchange.sendResponseHeaders(404, -1)
        return
    }
    val (zoom, x, y) = match.destructured.toList().map(String::toInt)
    val tiles = 1 shl zoom.coerceAtMost(30)
    if (zoom !in 0..18 || x >= tiles || y >= tiles) {
        exchange.sendResponseHeaders(404, -1)
        return
    }
    val body = solidTile(tileColour(zoom, x, y))
    exchange.responseHeaders.add("Content-Type", "image/png")
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
}

/** Neighbouring tiles get clearly different, light colours. */
private fun tileColour(zoom: Int, x: Int, y: Int): Color {
    val hue = ((x * 0.37f + y * 0.61f + zoom * 0.13f) % 1f)
    return Color.getHSBColor(hue, 0.35f, 0.95f)
}

private fun solidTile(colour: Color): ByteArray {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    try {
        graphics.color = colour
        graphics.fillRect(0, 0, 256, 256)
    } finally {
        graphics.dispose()
    }
    return ByteArrayOutputStream().use { output ->
        check(ImageIO.write(image, "png", output)) { "PNG encoder is unavailable" }
        output.toByteArray()
    }
}

/** Makes a self-signed 127.0.0.1/localhost certificate and a trust store holding it, once. */
private fun ensureCertificate(directory: Path, keyStorePath: Path, trustStorePath: Path) {
    if (Files.isRegularFile(keyStorePath) && Files.isRegularFile(trustStorePath)) return
    Files.createDirectories(directory)
    Files.deleteIfExists(keyStorePath)
    Files.deleteIfExists(trustStorePath)
    val certificate = directory.resolve("tiles.crt")
    keytool(
        "-genkeypair", "-alias", "tiles", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
        "-storetype", "PKCS12", "-keystore", keyStorePath.toString(),
        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
    )
    keytool(
        "-exportcert", "-alias", "tiles", "-keystore", keyStorePath.toString(),
        "-storepass", STORE_PASSWORD, "-file", certificate.toString(),
    )
    keytool(
        "-importcert", "-noprompt", "-alias", "tiles", "-file", certificate.toString(),
        "-storetype", "PKCS12", "-keystore", trustStorePath.toString(), "-storepass", STORE_PASSWORD,
    )
}

private fun keytool(vararg arguments: String) {
    val executable = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
    val process = ProcessBuilder(listOf(executable) + arguments).inheritIO().start()
    check(process.waitFor() == 0) { "keytool ${arguments.first()} failed" }
}
