package dev.j_a.ide.lsp.api.json

import com.google.gson.Gson
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/**
 * Shared by the library so every conversion uses the type adapters lsp4j registers.
 */
object LanguageServerGson {
    /** Reads and writes lsp4j's types in the LSP wire format. */
    val defaultGson: Gson = MessageJsonHandler(emptyMap()).gson
}
