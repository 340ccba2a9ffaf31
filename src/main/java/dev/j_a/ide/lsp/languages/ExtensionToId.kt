package dev.j_a.ide.lsp.languages

// Maps both language ids and file extensions to their language id
internal object ExtensionToId : () -> Map<String, String> {
    /**
     * On duplicate keys toMap keeps the last pair, so extensions override ids.
     */
    override fun invoke(): Map<String, String> =
        (LanguageIds.entries.map { it.id to it.id } + LanguageIds.entries.flatMap { ids ->
            ids.extensions.map { ext -> ext to ids.id }
        }).toMap()
}
