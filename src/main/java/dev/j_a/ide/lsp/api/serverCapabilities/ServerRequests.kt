/*
 * Lists, as ServerRequest values, the LSP methods whose server support the library tracks. Each
 * one pairs the method name with the lsp4j class that its registration options are read into, and
 * with a function that pulls its static value out of a capabilities holder. The private server and
 * workspace helpers build those functions with a safe cast, so a request asked about the wrong
 * kind of holder gets null, the same as an unannounced method. Each group gathers its requests in
 * an internal all list, and allRegistered joins the two lists.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.CallHierarchyRegistrationOptions
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.CodeLensRegistrationOptions
import org.eclipse.lsp4j.ColorProviderOptions
import org.eclipse.lsp4j.CompletionRegistrationOptions
import org.eclipse.lsp4j.DeclarationRegistrationOptions
import org.eclipse.lsp4j.DefinitionRegistrationOptions
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DocumentFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentHighlightRegistrationOptions
import org.eclipse.lsp4j.DocumentLinkRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentRangeFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentSymbolRegistrationOptions
import org.eclipse.lsp4j.ExecuteCommandRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FoldingRangeProviderOptions
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.ImplementationRegistrationOptions
import org.eclipse.lsp4j.InlayHintRegistrationOptions
import org.eclipse.lsp4j.InlineValueRegistrationOptions
import org.eclipse.lsp4j.LinkedEditingRangeRegistrationOptions
import org.eclipse.lsp4j.MonikerRegistrationOptions
import org.eclipse.lsp4j.ReferenceRegistrationOptions
import org.eclipse.lsp4j.RenameOptions
import org.eclipse.lsp4j.SelectionRangeRegistrationOptions
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelpRegistrationOptions
import org.eclipse.lsp4j.TypeDefinitionRegistrationOptions
import org.eclipse.lsp4j.TypeHierarchyRegistrationOptions
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.WorkspaceSymbolRegistrationOptions

/** The requests and notifications that a server can announce, by group. */
object ServerRequests {
    /** A static value of [ServerCapabilities]. */
    private fun server(value: (ServerCapabilities) -> Any?): (Any) -> Any? = { (it as? ServerCapabilities)?.let(value) }

    /** A static value of [WorkspaceServerCapabilities]. */
    private fun workspace(value: (WorkspaceServerCapabilities) -> Any?): (Any) -> Any? = { (it as? WorkspaceServerCapabilities)?.let(value) }

    /**
     * Every request here reads ServerCapabilities. A provider property may hold a Boolean, an
     * Either or an options object, and convertStaticOptions turns each into the options type: for
     * example, hoverProvider true becomes a new HoverRegistrationOptions, which the store test
     * expects after init.
     */
    object TextDocument {
        val hover = ServerRequest("textDocument/hover", HoverRegistrationOptions::class.java, server { it.hoverProvider })
        /**
         * An options object that is not already a CompletionRegistrationOptions is written to JSON
         * and read back as one, so fields such as triggerCharacters carry over by their JSON
         * names.
         */
        val completion = ServerRequest("textDocument/completion", CompletionRegistrationOptions::class.java, server { it.completionProvider })
        val signatureHelp = ServerRequest("textDocument/signatureHelp", SignatureHelpRegistrationOptions::class.java, server { it.signatureHelpProvider })
        val definition = ServerRequest("textDocument/definition", DefinitionRegistrationOptions::class.java, server { it.definitionProvider })
        val typeDefinition = ServerRequest("textDocument/typeDefinition", TypeDefinitionRegistrationOptions::class.java, server { it.typeDefinitionProvider })
        val implementation = ServerRequest("textDocument/implementation", ImplementationRegistrationOptions::class.java, server { it.implementationProvider })
        val references = ServerRequest("textDocument/references", ReferenceRegistrationOptions::class.java, server { it.referencesProvider })
        val documentHighlight = ServerRequest("textDocument/documentHighlight", DocumentHighlightRegistrationOptions::class.java, server { it.documentHighlightProvider })
        val documentSymbol = ServerRequest("textDocument/documentSymbol", DocumentSymbolRegistrationOptions::class.java, server { it.documentSymbolProvider })
        val codeAction = ServerRequest("textDocument/codeAction", CodeActionRegistrationOptions::class.java, server { it.codeActionProvider })
        val codeLens = ServerRequest("textDocument/codeLens", CodeLensRegistrationOptions::class.java, server { it.codeLensProvider })
        val formatting = ServerRequest("textDocument/formatting", DocumentFormattingRegistrationOptions::class.java, server { it.documentFormattingProvider })
        val rangeFormatting = ServerRequest("textDocument/rangeFormatting", DocumentRangeFormattingRegistrationOptions::class.java, server { it.documentRangeFormattingProvider })
        val onTypeFormatting = ServerRequest("textDocument/onTypeFormatting", DocumentOnTypeFormattingRegistrationOptions::class.java, server { it.documentOnTypeFormattingProvider })
        /**
         * Registrations of rename are read into RenameOptions, the class the static renameProvider
         * value may hold, so such a value is cast rather than reread.
         */
        val rename = ServerRequest("textDocument/rename", RenameOptions::class.java, server { it.renameProvider })
        val documentLink = ServerRequest("textDocument/documentLink", DocumentLinkRegistrationOptions::class.java, server { it.documentLinkProvider })
        /**
         * The static value comes from colorProvider, whose name differs from the method's.
         */
        val documentColor = ServerRequest("textDocument/documentColor", ColorProviderOptions::class.java, server { it.colorProvider })
        val foldingRange = ServerRequest("textDocument/foldingRange", FoldingRangeProviderOptions::class.java, server { it.foldingRangeProvider })
        val declaration = ServerRequest("textDocument/declaration", DeclarationRegistrationOptions::class.java, server { it.declarationProvider })
        /**
         * The method is the prepare request, and registrationMethod defaults to it, so a dynamic
         * registration must also name textDocument/prepareTypeHierarchy; the same holds for
         * callHierarchy below.
         */
        val typeHierarchy = ServerRequest("textDocument/prepareTypeHierarchy", TypeHierarchyRegistrationOptions::class.java, server { it.typeHierarchyProvider })
        val callHierarchy = ServerRequest("textDocument/prepareCallHierarchy", CallHierarchyRegistrationOptions::class.java, server { it.callHierarchyProvider })
        val selectionRange = ServerRequest("textDocument/selectionRange", SelectionRangeRegistrationOptions::class.java, server { it.selectionRangeProvider })
        val linkedEditingRange = ServerRequest("textDocument/linkedEditingRange", LinkedEditingRangeRegistrationOptions::class.java, server { it.linkedEditingRangeProvider })
        /**
         * The only request whose registrationMethod differs from its method: the request sent is
         * semanticTokens/full, but registrations use textDocument/semanticTokens, as the store
         * test's register and unregister calls do. Its options type is the class
         * semanticTokensProvider holds, so a static value is cast, not reread.
         */
        val semanticTokens = ServerRequest("textDocument/semanticTokens/full", SemanticTokensWithRegistrationOptions::class.java, server { it.semanticTokensProvider }, "textDocument/semanticTokens")
        val moniker = ServerRequest("textDocument/moniker", MonikerRegistrationOptions::class.java, server { it.monikerProvider })
        val inlayHint = ServerRequest("textDocument/inlayHint", InlayHintRegistrationOptions::class.java, server { it.inlayHintProvider })
        val inlineValue = ServerRequest("textDocument/inlineValue", InlineValueRegistrationOptions::class.java, server { it.inlineValueProvider })
        val diagnostic = ServerRequest("textDocument/diagnostic", DiagnosticRegistrationOptions::class.java, server { it.diagnosticProvider })

        /**
         * A request must be listed here to be part of allRegistered; the list holds all 28, in
         * declaration order. Object properties are initialized in textual order, so this list has
         * to stay below the properties it names, or it would capture nulls.
         */
        internal val all = listOf(
            hover, completion, signatureHelp, definition, typeDefinition, implementation, references, documentHighlight,
            documentSymbol, codeAction, codeLens, formatting, rangeFormatting, onTypeFormatting, rename, documentLink,
            documentColor, foldingRange, declaration, typeHierarchy, callHierarchy, selectionRange, linkedEditingRange,
            semanticTokens, moniker, inlayHint, inlineValue, diagnostic,
        )
    }

    /**
     * Mixes two holders: workspaceFolders and the six file operations read
     * WorkspaceServerCapabilities, while executeCommand and symbol read ServerCapabilities. Each
     * returns null for the other holder, so finding every static value takes both holders.
     */
    object Workspace {
        /**
         * The static value is the WorkspaceFoldersOptions object itself, already of the options
         * type.
         */
        val workspaceFolders = ServerRequest("workspace/workspaceFolders", WorkspaceFoldersOptions::class.java, workspace { it.workspaceFolders })
        /** Has no static value: the store registers it from workspaceFolders.changeNotifications. */
        val didChangeWorkspaceFolders = ServerRequest<Any>("workspace/didChangeWorkspaceFolders", null, { null })
        /**
         * Each of the six file operation requests reads one field of fileOperations. When
         * fileOperations is absent, the safe call yields null, which reads as not announced. All
         * six use FileOperationOptions as their options type.
         */
        val willCreateFiles = ServerRequest("workspace/willCreateFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.willCreate })
        val didCreateFiles = ServerRequest("workspace/didCreateFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.didCreate })
        val willRenameFiles = ServerRequest("workspace/willRenameFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.willRename })
        val didRenameFiles = ServerRequest("workspace/didRenameFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.didRename })
        val willDeleteFiles = ServerRequest("workspace/willDeleteFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.willDelete })
        val didDeleteFiles = ServerRequest("workspace/didDeleteFiles", FileOperationOptions::class.java, workspace { it.fileOperations?.didDelete })
        /**
         * Read through server, not workspace, since executeCommandProvider is a top-level
         * capability.
         */
        val executeCommand = ServerRequest("workspace/executeCommand", ExecuteCommandRegistrationOptions::class.java, server { it.executeCommandProvider })
        val symbol = ServerRequest("workspace/symbol", WorkspaceSymbolRegistrationOptions::class.java, server { it.workspaceSymbolProvider })

        /**
         * Ten entries, including didChangeWorkspaceFolders, whose static value is always null and
         * whose options type is null, so convertStaticOptions returns null for it.
         */
        internal val all = listOf(
            workspaceFolders, didChangeWorkspaceFolders, willCreateFiles, didCreateFiles, willRenameFiles, didRenameFiles,
            willDeleteFiles, didDeleteFiles, executeCommand, symbol,
        )
    }

    /**
     * 38 requests, text document ones first; no two share a method or a registration method. The
     * nested objects are initialized on first access, so both lists are complete when this line
     * runs.
     */
    val allRegistered: List<ServerRequest<*>> = TextDocument.all + Workspace.all
}
