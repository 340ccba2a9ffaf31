package dev.j_a.ide.lsp.serverCapabilities

import dev.j_a.ide.lsp.api.serverCapabilities.Registrations
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.ExtendedDocumentFilter
import dev.j_a.ide.lsp.util.getMethodValue

/** The options of one registration with its document filters; equal when both are. */
internal data class OptionsWithFilters<D>(val options: D?, val filters: List<ExtendedDocumentFilter>)

internal class DefaultRegistrations<D>(private val registrations: List<OptionsWithFilters<D>>) : Registrations<D> {
    /**
     * Registrations with null options still count here.
     */
    override val isEmpty: Boolean
        get() = registrations.isEmpty()

    override val options: List<D?>
        get() = registrations.map { it.options }

    /**
     * A registration without filters matches every document; the order of registration is kept.
     */
    override fun findMatching(languageId: String?, documentUri: DocumentUri): List<D?> =
        registrations.filter { it.filters.isEmpty() || it.filters.any { filter -> filter.matches(languageId, documentUri) } }
            .map { it.options }
}

/** The String returned by the receiver's `getId()`, null where it has none. */
internal fun Any.callId(): String? = javaClass.getMethodValue<String>(this, "getId")
