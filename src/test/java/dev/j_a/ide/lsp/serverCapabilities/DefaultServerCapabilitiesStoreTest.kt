/*
 * Checks DefaultServerCapabilitiesStore: how init turns an initialize result into registrations,
 * how register keeps options and document filters, that an unknown method is only logged, that
 * listeners hear register and unregister by method, and that reads survive concurrent writes.
 * Options arrive as JSON through lsp4j's Gson.
 */
package dev.j_a.ide.lsp.serverCapabilities

import com.google.gson.JsonObject
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests.TextDocument
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests.Workspace
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread

class DefaultServerCapabilitiesStoreTest {
    private val store = DefaultServerCapabilitiesStore()

    private fun json(text: String) = LanguageServerGson.defaultGson.fromJson(text, JsonObject::class.java)

    @Test
    fun `init registers the static capabilities`() {
        val result = LanguageServerGson.defaultGson.fromJson(
            """{"capabilities": {
                "hoverProvider": true,
                "implementationProvider": {"id": "impl-id"},
                "codeActionProvider": {"codeActionKinds": ["quickfix"]},
                "definitionProvider": false,
                "workspace": {"workspaceFolders": {"supported": true, "changeNotifications": "some-id"}}
            }}""",
            InitializeResult::class.java,
        )
        // Expected per capability below: true gives a default options instance, an options object
        // keeps its fields, and false gives no registration.
        store.init(result.capabilities)

        assertEquals(listOf(HoverRegistrationOptions()), store.get(TextDocument.hover).options)
        // The id in the static options survives conversion into the registration options type.
        assertEquals("impl-id", store.get(TextDocument.implementation).options.single()?.id)
        assertEquals(listOf("quickfix"), store.get(TextDocument.codeAction).options.single()?.codeActionKinds)
        assertTrue(store.get(TextDocument.definition).isEmpty)
        // The changeNotifications string registers didChangeWorkspaceFolders with that string as
        // its id, which the unregister below uses.
        assertEquals(1, store.get(Workspace.didChangeWorkspaceFolders).options.size)

        store.unregister("some-id", Workspace.didChangeWorkspaceFolders.registrationMethod)
        assertTrue(store.get(Workspace.didChangeWorkspaceFolders).isEmpty)
    }

    @Test
    fun `register keeps options and document filters`() {
        val options = json("""{"documentSelector": [{"language": "kotlin"}, {"pattern": "**/*.kts"}], "triggerCharacters": ["."]}""")
        store.register("c1", "textDocument/completion", options)
        // The same id and method twice leave one registration, as the one-element options list
        // shows.
        store.register("c1", "textDocument/completion", options)
        // Null id and null options still register hover; its options come back as an empty
        // instance and, having no filters, it matches any document.
        store.register(null, "textDocument/hover", null)

        val completion = store.get(TextDocument.completion)
        assertEquals(listOf(listOf(".")), completion.options.map { it?.triggerCharacters })
        val script = DocumentUri(URI("file:/src/build.gradle.kts"))
        assertEquals(1, completion.findMatching("kotlin", DocumentUri(URI("file:/a.kt"))).size)
        assertEquals(1, completion.findMatching("gradle", script).size)
        // Neither the kotlin language nor the .kts pattern fits, so no registration applies.
        assertTrue(completion.findMatching("java", DocumentUri(URI("file:/A.java"))).isEmpty())
        assertEquals(listOf(HoverRegistrationOptions()), store.get(TextDocument.hover).findMatching("java", script))
    }

    @Test
    fun `an unknown method is ignored with a warning`() {
        val warnings = mutableListOf<String>()
        // The java.util.logging logger with the library logger's name; the test expects the
        // warning to reach the handler added here.
        val logger = Logger.getLogger("dev.j_a.ide.lsp")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try {
            store.register("x", "textDocument/unknown", null)
        } finally {
            logger.removeHandler(handler)
        }
        assertEquals(listOf("Unsupported server capability: textDocument/unknown"), warnings)
        // The warning is the only effect: the store stays empty.
        assertTrue(store.isEmpty())
    }

    @Test
    fun `listeners are told of register and unregister, also for semantic tokens`() {
        val told = mutableListOf<String>()
        val listener = ServerCapabilitiesListener { _, method -> told += method }
        store.addListener(TextDocument.hover, listener)
        store.addListener(TextDocument.semanticTokens, listener)

        store.register("h", "textDocument/hover", null)
        // Registered under the request's registrationMethod, not its method, and the listener
        // added for semanticTokens is told that name.
        store.register("s", "textDocument/semanticTokens", SemanticTokensWithRegistrationOptions())
        store.unregister("s", "textDocument/semanticTokens")
        // Each register and unregister is reported once, in call order.
        assertEquals(listOf("textDocument/hover", "textDocument/semanticTokens", "textDocument/semanticTokens"), told)
        assertTrue(store.get(TextDocument.semanticTokens).isEmpty)
    }

    @Test
    fun `reads while another thread registers and unregisters do not fail`() {
        // Never removed, so every read finds at least this registration.
        store.register("keep", "textDocument/completion", null)
        val writer = thread {
            repeat(20_000) {
                store.register("c$it", "textDocument/completion", null)
                store.unregister("c$it", "textDocument/completion")
            }
        }
        // Reads for as long as the writer runs its 20,000 register and unregister pairs; a read
        // that throws fails the test.
        while (writer.isAlive) store.get(TextDocument.completion)
        writer.join()
    }
}
