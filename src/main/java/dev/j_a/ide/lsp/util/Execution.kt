package dev.j_a.ide.lsp.util

import dev.j_a.ide.lsp.lspCoreLogger
import java.util.concurrent.CancellationException

/**
 * Runs [block] and swallows any non-cancellation [Exception] it throws, logging it instead.
 *
 * Unlike [runSafelyNoCancellation], [CancellationException] is always rethrown.
 */
internal inline fun runSafely(block: () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only Exception is caught, so Errors such as OutOfMemoryError still propagate.
        lspCoreLogger.warn("runSafely failed", e)
    }
}

/**
 * Same as [runSafely], but with a caller-supplied [message] for the warning log line.
 */
internal inline fun runSafely(message: String, block: () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        lspCoreLogger.warn(message, e)
    }
}

/**
 * Runs [block] and swallows any [Exception] it throws, logging it instead — including
 * [CancellationException], which [runSafely] rethrows.
 */
internal inline fun runSafelyNoCancellation(message: String, block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        lspCoreLogger.warn(message, e)
    }
}
