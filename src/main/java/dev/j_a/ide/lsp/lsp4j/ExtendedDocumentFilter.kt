package dev.j_a.ide.lsp.lsp4j

import com.intellij.openapi.util.SystemInfo
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.glob.Globs
import org.eclipse.lsp4j.DocumentFilter

/**
 * A [DocumentFilter] with its glob compiled once. Two are equal when their filters are.
 */
data class ExtendedDocumentFilter(val filter: DocumentFilter) {
    /**
     * Compiled once per filter, not per match; null without a pattern, which then matches any
     * path. Declared in the body, it plays no part in equals.
     */
    private val glob = filter.pattern?.let { Globs.compilePattern(it, SystemInfo.isWindows).asMatchPredicate() }

    /** True when the language, scheme and pattern of the filter are each absent or match. */
    fun matches(languageId: String?, documentUri: DocumentUri): Boolean =
        (filter.language == null || filter.language == languageId) &&
            (filter.scheme == null || filter.scheme == documentUri.uriScheme) &&
            (glob == null || glob.test(documentUri.uriPath))

    companion object {
        fun of(filter: DocumentFilter) = ExtendedDocumentFilter(filter)
    }
}
