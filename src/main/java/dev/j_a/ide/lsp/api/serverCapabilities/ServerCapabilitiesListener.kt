package dev.j_a.ide.lsp.api.serverCapabilities

/** Told when the registrations of a method change. */
fun interface ServerCapabilitiesListener {
    /**
     * Receives the method as registered, so semantic tokens arrive as textDocument/semanticTokens.
     */
    fun serverCapabilitiesChanged(store: ServerCapabilitiesStore, method: String)
}
