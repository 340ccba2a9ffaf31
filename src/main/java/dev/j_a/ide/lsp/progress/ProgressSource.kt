package dev.j_a.ide.lsp.progress

/** Who started a progress: the server through window/workDoneProgress/create, or the client. */
enum class ProgressSource {
    ServerInitiated,
    /**
     * A progress that began without a create request from the server.
     */
    ClientInitiated,
}
