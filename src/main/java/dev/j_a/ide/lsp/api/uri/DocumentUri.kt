package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import java.net.URI

/**
 * An LSP document URI.
 */
class DocumentUri(private val uri: URI) {
    val uriScheme: String?
        get() = uri.scheme

    /** The decoded path; for an opaque URI such as `untitled:Untitled-1`, the part after the scheme. */
    val uriPath: String
        get() = uri.path ?: uri.schemeSpecificPart

    companion object {
        /**
         * Illegal characters such as spaces get quoted; a path not starting with a slash throws.
         */
        fun of(file: VirtualFile) = DocumentUri(URI("file", null, file.path, null))
    }
}
