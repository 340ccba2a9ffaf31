/*
 * Runs the library once in a single process and prints what each part returns. It covers glob
 * matching and file-operation filters on files in a temporary directory, the extension lookup, a
 * progress manager whose cancel callback reports back, and a capabilities store filled first from
 * an initialize result and then by register and unregister calls. Nothing is asserted.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.glob.Globs
import dev.j_a.ide.lsp.languages.ExtensionToId
import dev.j_a.ide.lsp.lsp4j.FileOperationFilters
import dev.j_a.ide.lsp.progress.BackgroundTaskProgressManager
import dev.j_a.ide.lsp.serverCapabilities.DefaultServerCapabilitiesStore
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Uses each part of the library once, as a plug-in would, and prints what it shows. */
fun main() {
    val dir = Files.createTempDirectory("lsp-example")
    val file = VirtualFile(Files.createFile(dir.resolve("Main.kt")))
    val folder = VirtualFile(Files.createDirectory(dir.resolve("src")))
    println("glob '**/*.kt' matches ${file.path}: ${Globs.isGlobMatching("**/*.kt", file.path)}")
    val gson = LanguageServerGson.defaultGson
    // Read by lsp4j's Gson into FileOperationOptions. The folder kind limits the filter to
    // directories, so FileOperationFiltersTest expects such a filter to accept src and refuse
    // Main.kt.
    val filters = gson.fromJson("""{"filters": [{"scheme": "file", "pattern": {"glob": "**/src", "matches": "folder"}}]}""", FileOperationOptions::class.java)
    println("folder filter '**/src' applies to the folder: ${FileOperationFilters.isMatching(filters, folder)}, to the file: ${FileOperationFilters.isMatching(filters, file)}")
    println("language id of extension 'rs': ${ExtensionToId()["rs"]}")

    // Counted down by the cancel callback; the await at the end gives up after five seconds, so a
    // callback that never comes does not hang main.
    val serverCancelled = CountDownLatch(1)
    val manager = BackgroundTaskProgressManager(object : Project {}) {
        println("server told to cancel progress '${it.left}'")
        serverCancelled.countDown()
    }
    val token = Either.forLeft<String, Int>("indexing")
    manager.create(token)
    manager.begin(token, "Indexing", "sources", cancellable = true, percentage = 0)
    Thread.sleep(200) // the task starts on its own thread; a real server sends its reports later too
    manager.update(token, "sources", cancellable = true, percentage = 50)
    manager.end(token, "done")
    println("progress ended, background tasks left: ${manager.size}")
    val cancelled = Either.forLeft<String, Int>("build")
    // Created before begin, so this is a server-started progress, and cancelling it calls back to
    // the server.
    manager.create(cancelled)
    manager.begin(cancelled, "Build", null, cancellable = true, percentage = null)
    manager.cancel(cancelled)
    serverCancelled.await(5, TimeUnit.SECONDS)

    val store = DefaultServerCapabilitiesStore()
    // hoverProvider true becomes an empty HoverRegistrationOptions, so the print shows that class
    // name.
    store.init(gson.fromJson("""{"capabilities": {"hoverProvider": true}}""", InitializeResult::class.java).capabilities)
    println("hover options after init: ${store.get(ServerRequests.TextDocument.hover).options.map { it?.javaClass?.simpleName }}")
    // Passed as a raw JsonObject for the store to read into the completion options type; the rust
    // document selector limits the registration to rust documents, so the java lookup below finds
    // nothing.
    val options = gson.fromJson("""{"documentSelector": [{"language": "rust"}], "triggerCharacters": ["."]}""", JsonObject::class.java)
    store.register("completion-1", "textDocument/completion", options)
    val completion = store.get(ServerRequests.TextDocument.completion)
    println("registered completion, trigger characters for a rust document: ${completion.findMatching("rust", DocumentUri.of(file)).map { it?.triggerCharacters }}, for a java one: ${completion.findMatching("java", DocumentUri.of(file))}")
    store.unregister("completion-1", "textDocument/completion")
    println("completion after unregister is empty: ${store.get(ServerRequests.TextDocument.completion).isEmpty}")
}
