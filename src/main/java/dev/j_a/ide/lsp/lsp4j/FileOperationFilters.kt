/*
 * Decides whether a file or document URI is selected by LSP file operation filters. The public
 * overloads return true when any one filter matches, so an empty list matches nothing. A
 * VirtualFile is first checked against the filter's file-or-folder kind, then goes through the
 * same scheme and glob checks as a URI.
 */
package dev.j_a.ide.lsp.lsp4j

import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.glob.Globs
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions

object FileOperationFilters {

    fun isMatching(filters: FileOperationOptions, file: VirtualFile) =
        isMatching(filters.filters, file)

    fun isMatching(filters: List<FileOperationFilter>, file: VirtualFile): Boolean {
        return filters.any {
            isMatching(it, file)
        }
    }

    fun isMatching(filters: FileOperationOptions, documentUri: DocumentUri) =
        isMatching(filters.filters, documentUri)

    fun isMatching(filters: List<FileOperationFilter>, documentUri: DocumentUri): Boolean {
        return filters.any {
            isMatching(it, documentUri)
        }
    }

    private fun isMatching(filter: FileOperationFilter, file: VirtualFile): Boolean {
        // A value of "folder" requires a directory and "file" a non-directory, while null or any
        // other value allows both.
        val pattern = filter.pattern?.matches
        if (pattern == "folder" && !file.isDirectory) {
            return false
        }
        if (pattern == "file" && file.isDirectory) {
            return false
        }

        return isMatching(filter, DocumentUri.of(file))
    }

    private fun isMatching(filter: FileOperationFilter, documentUri: DocumentUri): Boolean {
        if (filter.scheme != null && filter.scheme != documentUri.uriScheme) {
            return false
        }
        filter.pattern?.glob?.let {
            // The glob is compiled on each test, with the host OS choosing the separator, and is
            // matched against the URI path only; a filter with no glob passes once its scheme
            // fits.
            val matcher = Globs.compilePattern(
                pattern = it,
                isWindows = SystemInfo.isWindows,
                ignoreCase = filter.pattern?.options?.ignoreCase ?: false,
            ).asMatchPredicate()

            if (!matcher.test(documentUri.uriPath)) {
                return false
            }
        }

        return true
    }
}
