/*
 * Checks the ExtensionToId lookup: an id such as typescriptreact maps to itself, and the
 * extensions rs and tex map to rust and latex.
 */
package dev.j_a.ide.lsp.languages

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExtensionToIdTest {
    @Test
    fun `ids map to themselves and extensions to their language, extensions first`() {
        val ids = ExtensionToId()
        assertEquals("typescriptreact", ids["typescriptreact"])
        assertEquals("rust", ids["rs"])
        assertEquals("latex", ids["tex"])
    }
}
