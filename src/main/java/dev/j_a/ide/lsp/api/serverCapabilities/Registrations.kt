package dev.j_a.ide.lsp.api.serverCapabilities

import dev.j_a.ide.lsp.api.uri.DocumentUri

/** The registrations of one request; options are null where they could not be read. */
interface Registrations<D> {
    /**
     * True only when there is no registration at all; one with null options still counts.
     */
    val isEmpty: Boolean

    /** The options of all registrations, in the order they were registered. */
    val options: List<D?>

    /** The options of the registrations without document filters or with one that matches. */
    fun findMatching(languageId: String?, documentUri: DocumentUri): List<D?>
}
