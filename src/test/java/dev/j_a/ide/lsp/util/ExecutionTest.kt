/*
 * Checks the logging helpers by capturing java.util.logging records in a list while a test body
 * runs. Each test compares the captured messages and throwables with what runSafely and
 * runSafelyNoCancellation are expected to log, swallow or rethrow.
 */
package dev.j_a.ide.lsp.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CancellationException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class ExecutionTest {
    private val logged = mutableListOf<LogRecord>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { logged += record }
        override fun flush() {}
        override fun close() {}
    }

    private fun logging(block: () -> Unit) {
        // Records from this logger and from any logger named below it reach the handler through
        // parent-handler propagation.
        val logger = Logger.getLogger("dev.j_a.ide.lsp")
        logger.addHandler(handler)
        try {
            block()
        } finally {
            // Loggers are shared per name across the JVM, so the handler is removed even when the
            // block throws.
            logger.removeHandler(handler)
        }
    }

    @Test
    fun `runSafely logs and swallows an exception but rethrows a cancellation`() = logging {
        val failure = IllegalStateException("broken")
        runSafely { throw failure }
        runSafely("with message") { throw failure }
        assertEquals(listOf("runSafely failed", "with message"), logged.map { it.message })
        assertSame(failure, logged[0].thrown)

        // The log list was checked before these calls, so only the rethrow is asserted here.
        assertThrows<CancellationException> { runSafely { throw CancellationException() } }
        assertThrows<CancellationException> { runSafely("with message") { throw CancellationException() } }
    }

    @Test
    fun `runSafelyNoCancellation swallows a cancellation too`() = logging {
        runSafelyNoCancellation("cancelled") { throw CancellationException() }
        assertEquals(listOf("cancelled"), logged.map { it.message })
    }
}
