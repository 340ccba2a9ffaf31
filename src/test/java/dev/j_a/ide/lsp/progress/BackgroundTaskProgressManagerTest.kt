/*
 * Drives BackgroundTaskProgressManager through create, begin, update, end, cancel and shutdown.
 * The tests check how many tasks it holds and which tokens its callback reports as cancelled to
 * the server. They look up task threads by title and join them before asserting, and one test
 * reads the fraction lines printed to standard output.
 */
package dev.j_a.ide.lsp.progress

import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList

class BackgroundTaskProgressManagerTest {
    /**
     * A thread-safe list, since the callback that fills it is awaited with waitUntil rather than
     * read at once.
     */
    private val cancelled = CopyOnWriteArrayList<Either<String, Int>>()
    private val manager = BackgroundTaskProgressManager(object : Project {}) { cancelled += it }

    private fun token(name: String) = Either.forLeft<String, Int>(name)

    /** Waits until the task thread named [title] has returned. */
    private fun awaitTaskEnd(title: String) {
        // Finds threads by name alone, so every live thread with this title is joined.
        Thread.getAllStackTraces().keys.filter { it.name == title }.forEach {
            it.join(5_000)
            assertFalse(it.isAlive, "task $title still runs")
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Five seconds, polled every 10 ms; the assertion fails the test once the deadline passes.
        val deadline = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            assertTrue(System.nanoTime() < deadline, "timed out")
            Thread.sleep(10)
        }
    }

    @Test
    fun `create and begin make one task, end removes it and an unknown update is dropped`() {
        manager.create(token("a"))
        manager.begin(token("a"), "Indexing", "start", cancellable = true, percentage = null)
        // No progress exists for this token, so the update is dropped and the size stays 1.
        manager.update(token("unknown"), "ignored", cancellable = false, percentage = 50)
        assertEquals(1, manager.size)

        manager.end(token("a"), "done")
        assertTrue(manager.isEmpty)
        awaitTaskEnd("Indexing")
        assertTrue(cancelled.isEmpty())
    }

    @Test
    fun `cancel tells the server only of a progress that it created`() {
        manager.create(token("server"))
        manager.begin(token("server"), "Server task", null, cancellable = true, percentage = null)
        // begin without create marks a client-started progress, whose cancel must not reach the
        // server.
        manager.begin(token("client"), "Client task", null, cancellable = true, percentage = null)

        manager.cancel(token("server"))
        manager.cancel(token("client"))
        waitUntil { cancelled.isNotEmpty() }
        awaitTaskEnd("Server task")
        awaitTaskEnd("Client task")
        assertEquals(listOf(token("server")), cancelled)
        assertTrue(manager.isEmpty)
    }

    @Test
    fun `shutdown stops every task without telling the server`() {
        manager.create(token("a"))
        manager.begin(token("a"), "First", null, cancellable = true, percentage = null)
        manager.begin(token("b"), "Second", null, cancellable = true, percentage = null)

        manager.shutdown()
        assertTrue(manager.isEmpty)
        awaitTaskEnd("First")
        awaitTaskEnd("Second")
        assertTrue(cancelled.isEmpty())
    }

    @Test
    fun `the fraction shown never moves backwards`() {
        val output = ByteArrayOutputStream()
        val stdout = System.out
        // The test expects the task to print lines holding fraction: and a value; percentage 10
        // shows as 0.1.
        System.setOut(PrintStream(output, true))
        try {
            manager.begin(token("p"), "Building", "step", cancellable = false, percentage = 10)
            // Waits for the first line, so the two updates reach a task that is already running.
            waitUntil { "fraction: 0.1" in output.toString() }
            manager.update(token("p"), null, cancellable = false, percentage = 60)
            // A lower percentage after 60 keeps the shown fraction at 0.6, giving 0.1, 0.6, 0.6.
            manager.update(token("p"), null, cancellable = false, percentage = 40)
        } finally {
            System.setOut(stdout)
            // Runs even if an assertion fails, so no task thread outlives the test.
            manager.shutdown()
        }
        val fractions = output.toString().lines().filter { "fraction" in it }
        assertEquals(listOf("0.1", "0.6", "0.6"), fractions.map { it.substringAfter("fraction: ") })
    }
}
