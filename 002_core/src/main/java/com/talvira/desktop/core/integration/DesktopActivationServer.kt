/*
 * Runs the owning instance's side of activation. It binds a loopback listener on an ephemeral
 * port, writes the port, a fresh random key and the data-directory digest as encrypted metadata,
 * and then accepts connections. Each connection goes to a bounded worker pool that sends a random
 * challenge, checks the client's MAC response and replies with one verdict byte. Accepted
 * activations are merged through activationPending into one delayed handler call on a single
 * scheduler thread, and are held until a handler is set if none is present. close tears everything
 * down under one shared deadline and wipes the key.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DesktopActivationServer(
    canonicalDataDirectory: Path,
    private val metadataPath: Path,
    private val protector: DataProtector,
    private val random: SecureRandom,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val handler = AtomicReference<(() -> Unit)?>(null)
    /**
     * True while a handler call is scheduled, or while an accepted activation waits for a handler;
     * it keeps at most one delivery pending.
     */
    private val activationPending = AtomicBoolean(false)
    private val key = ByteArray(32).also(random::nextBytes)
    private val directoryDigest = MessageDigest.getInstance("SHA-256")
        .digest(canonicalDataDirectory.toString().toByteArray(Charsets.UTF_8))
    private val server = ServerSocket().apply {
        reuseAddress = false
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64)
    }
    private val activeClientSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Core size zero with a fair SynchronousQueue means nothing is queued: at most 16 handlers run
     * at once, and AbortPolicy rejects a 17th connection, which acceptLoop then closes.
     */
    private val clients = ThreadPoolExecutor(
        0,
        MAX_CLIENT_WORKERS,
        CLIENT_KEEP_ALIVE_MILLIS,
        TimeUnit.MILLISECONDS,
        SynchronousQueue(true),
        ThreadFactory { runnable -> Thread(runnable, "talvira-activation-client").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-activation-coalescer").apply { isDaemon = true }
    }
    private val acceptThread = Thread(::acceptLoop, "talvira-activation-intake").apply { isDaemon = true }

    /**
     * If the metadata cannot be written, close releases the bound socket and the executors before
     * the error propagates; joining the unstarted intake thread returns at once.
     */
    init {
        try {
            writeMetadata(server.localPort)
            acceptThread.start()
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    fun setHandler(value: (() -> Unit)?) {
        handler.set(value)
        // Clearing the flag first lets scheduleActivation set it again, so an activation accepted
        // while no handler was present is delivered once a handler arrives.
        if (value != null && activationPending.compareAndSet(true, false)) scheduleActivation()
    }

    private fun acceptLoop() {
        while (!closed.get()) {
            val socket = try {
                server.accept()
            } catch (_: Exception) {
                if (closed.get()) return
                continue
            }
            // Sockets are registered before hand-off so that close can shut those whose handlers
            // are blocked in a read.
            activeClientSockets += socket
            try {
                clients.execute {
                    try {
                        socket.use(::handleClient)
                    } finally {
                        activeClientSockets -= socket
                    }
                }
            } catch (_: RejectedExecutionException) {
                activeClientSockets -= socket
                runCatching { socket.close() }
            }
        }
    }

    private fun handleClient(socket: Socket) {
        socket.soTimeout = SOCKET_TIMEOUT_MILLIS
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        val challenge = ByteArray(32).also(random::nextBytes)
        output.write(challenge)
        output.flush()
        val response = ByteArray(32)
        // If the client sends fewer than 32 bytes or stays silent past 10 s, no verdict is written
        // and use closes the connection.
        runCatching { input.readFully(response) }
            .onSuccess {
                val expected = activationMac(key, directoryDigest, challenge)
                val accepted = MessageDigest.isEqual(expected, response)
                expected.fill(0)
                response.fill(0)
                challenge.fill(0)
                // Scheduling happens before the verdict is sent, so a client that reads 1 already
                // has its activation queued.
                if (accepted) scheduleActivation()
                output.writeByte(if (accepted) 1 else 0)
                output.flush()
            }
    }

    private fun scheduleActivation() {
        // Only the first of several activations inside the 1 s window schedules a call; later ones
        // are absorbed until that callback finishes.
        if (!activationPending.compareAndSet(false, true)) return
        scheduler.schedule(
            {
                // With no handler present the flag stays set, so a later setHandler can deliver
                // this activation.
                val callback = handler.get() ?: return@schedule
                try {
                    callback()
                } finally {
                    activationPending.set(false)
                }
            },
            COALESCE_MILLIS,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun writeMetadata(port: Int) {
        val plaintext = ByteBuffer.allocate(76)
            .putInt(0x4B484941)
            .putInt(1)
            .putInt(port)
            .put(key)
            .put(directoryDigest)
            .array()
        val encrypted = try {
            protector.protect(plaintext)
        } finally {
            plaintext.fill(0)
        }
        // The temporary file sits in the target's directory so the atomic move stays on one file
        // system, and it is restricted to the current owner before it becomes visible under
        // metadataPath.
        val temporary = Files.createTempFile(metadataPath.parent, "activation-", ".tmp")
        try {
            Files.write(temporary, encrypted, StandardOpenOption.TRUNCATE_EXISTING)
            DesktopSingleInstance.restrictToCurrentOwner(temporary)
            try {
                Files.move(
                    temporary,
                    metadataPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: AtomicMoveNotSupportedException) {
                throw IllegalStateException("Atomic activation metadata replacement is unavailable", error)
            }
        } finally {
            encrypted.fill(0)
            // After a successful move the temporary file no longer exists; otherwise this removes
            // the leftover.
            Files.deleteIfExists(temporary)
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // One shared deadline for waiting on client handlers, the coalescer and the intake thread.
        var interrupted = false
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SOCKET_TIMEOUT_MILLIS.toLong())
        try {
            handler.set(null)
            activationPending.set(false)
            // Closing the server socket unblocks accept, and closing client sockets unblocks
            // handlers stuck in reads, before the executors are interrupted.
            runCatching { server.close() }
            closeActiveClientSockets()
            clients.shutdownNow()
            scheduler.shutdownNow()
            acceptThread.interrupt()
            try {
                awaitTerminationUntil(clients, deadline)
                awaitTerminationUntil(scheduler, deadline)
                // Joining from the intake thread itself would only wait out the deadline, so that
                // case is skipped.
                if (Thread.currentThread() != acceptThread) {
                    val remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                        .coerceAtLeast(1L)
                    acceptThread.join(remainingMillis)
                }
            } catch (_: InterruptedException) {
                interrupted = true
            }
            // A second pass closes any socket registered after the first pass, between accept
            // returning and the pool shutting down.
            closeActiveClientSockets()
        } finally {
            key.fill(0)
            directoryDigest.fill(0)
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    private fun closeActiveClientSockets() {
        activeClientSockets.toList().forEach { runCatching { it.close() } }
    }

    private fun awaitTerminationUntil(executor: ExecutorService, deadline: Long) {
        val remainingNanos = (deadline - System.nanoTime()).coerceAtLeast(1L)
        executor.awaitTermination(remainingNanos, TimeUnit.NANOSECONDS)
    }

    private companion object {
        const val COALESCE_MILLIS = 1_000L
        const val SOCKET_TIMEOUT_MILLIS = 10_000
        const val MAX_CLIENT_WORKERS = 16
        const val CLIENT_KEEP_ALIVE_MILLIS = 2_000L
    }
}
