package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/** What a language server supports. */
interface ServerCapabilitiesStore {
    /** The capabilities of the server's initialize result. */
    val staticCapabilities: ServerCapabilities
}
