/*
 * Checks FileOperationFilters.isMatching for a VirtualFile and for a DocumentUri, over both lists
 * of filters and FileOperationOptions. It covers match kinds, schemes, case folding, filters
 * without a pattern, and the empty list, which never matches.
 */
package dev.j_a.ide.lsp.lsp4j

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPattern
import org.eclipse.lsp4j.FileOperationPatternOptions
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

class FileOperationFiltersTest {
    /**
     * The scheme defaults to file. A pattern is set only for a non-null glob, and pattern options
     * only when ignoreCase is given.
     */
    private fun filter(glob: String?, matches: String? = null, scheme: String? = "file", ignoreCase: Boolean? = null) =
        FileOperationFilter().also { filter ->
            filter.scheme = scheme
            glob?.let { filter.pattern = FileOperationPattern(it).apply { this.matches = matches; options = ignoreCase?.let(::FileOperationPatternOptions) } }
        }

    @Test
    fun `file and folder restrict by kind, and neither restricts when absent`(@TempDir dir: Path) {
        val file = VirtualFile(Files.createFile(dir.resolve("a.kt")))
        val folder = VirtualFile(Files.createDirectory(dir.resolve("src")))

        assertTrue(FileOperationFilters.isMatching(listOf(filter("**/a.kt", "file")), file))
        // The file kind excludes directories; the folder kind, two lines down, excludes plain
        // files.
        assertFalse(FileOperationFilters.isMatching(listOf(filter("**/src", "file")), folder))
        assertTrue(FileOperationFilters.isMatching(listOf(filter("**/src", "folder")), folder))
        assertFalse(FileOperationFilters.isMatching(listOf(filter("**/a.kt", "folder")), file))
        assertTrue(FileOperationFilters.isMatching(FileOperationOptions(listOf(filter("**/*"))), folder))
        assertTrue(FileOperationFilters.isMatching(listOf(filter("**/*")), file))
        assertFalse(FileOperationFilters.isMatching(emptyList(), file))
    }

    @Test
    fun `scheme, ignore case and a filter without pattern on a document URI`() {
        // An opaque URI: its scheme is untitled, and uriPath falls back to the part after the
        // scheme, Notes.KT.
        val uri = DocumentUri(URI("untitled:Notes.KT"))

        // Fails on the scheme alone, since the default file differs from untitled, though the glob
        // fits.
        assertFalse(FileOperationFilters.isMatching(listOf(filter("*.KT")), uri))
        assertTrue(FileOperationFilters.isMatching(listOf(filter("*.KT", scheme = "untitled")), uri))
        // Case matters unless the pattern's ignoreCase option is set, as on the next line.
        assertFalse(FileOperationFilters.isMatching(listOf(filter("*.kt", scheme = "untitled")), uri))
        assertTrue(FileOperationFilters.isMatching(listOf(filter("*.kt", scheme = "untitled", ignoreCase = true)), uri))
        // A filter with no pattern matches any path with its scheme.
        assertTrue(FileOperationFilters.isMatching(FileOperationOptions(listOf(filter(null, scheme = "untitled"))), uri))
        assertFalse(FileOperationFilters.isMatching(emptyList(), uri))
    }
}
