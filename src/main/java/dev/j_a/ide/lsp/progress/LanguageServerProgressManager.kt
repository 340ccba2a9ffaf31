package dev.j_a.ide.lsp.progress

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Receives a language server's work-done progress: window/workDoneProgress/create and the
 * begin, report and end values of $/progress.
 */
interface LanguageServerProgressManager {
    /**
     * A token is a string or an integer; the same token ties create, begin, updates and end
     * together.
     */
    fun create(token: Either<String, Int>)

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?)

    fun update(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?)

    fun end(token: Either<String, Int>, message: String?)

    fun cancel(token: Either<String, Int>)

    fun shutdown()
}
