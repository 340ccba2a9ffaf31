/*
 * Pins the glob dialect of Globs.isGlobMatching: * and ? stay within one path segment, ** spans
 * any number of segments including none, braces give alternatives, brackets match one
 * non-separator character, and regex characters are literal. The last test adds case folding and
 * the Windows backslash.
 */
package dev.j_a.ide.lsp.glob

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GlobsTest {
    /**
     * Each path is asserted separately, with the pattern and path in the failure message; the
     * separator here is always the forward slash.
     */
    private fun matches(pattern: String, vararg paths: String) =
        paths.forEach { assertTrue(Globs.isGlobMatching(pattern, it, isWindows = false), "$pattern ~ $it") }

    private fun refuses(pattern: String, vararg paths: String) =
        paths.forEach { assertFalse(Globs.isGlobMatching(pattern, it, isWindows = false), "$pattern !~ $it") }

    @Test
    fun `star and question mark stay inside one segment`() {
        matches("*.kt", "a.kt", ".kt")
        refuses("*.kt", "src/a.kt", "a.kts")
        matches("a?c", "abc")
        refuses("a?c", "a/c", "ac")
    }

    @Test
    fun `double star crosses segments, also none`() {
        matches("**", "", "a", "a/b/c")
        matches("**/*.kt", "a.kt", "src/main/a.kt")
        matches("src/**", "src", "src/a", "src/a/b")
        refuses("src/**", "srcx", "lib/a")
        matches("src/**/a.kt", "src/a.kt", "src/x/y/a.kt")
        refuses("src/**/a.kt", "srca.kt", "src/xa.kt")
    }

    @Test
    fun `groups are alternatives, with double star inside`() {
        matches("*.{kt,java}", "a.kt", "a.java")
        refuses("*.{kt,java}", "a.js")
        matches("{**/*.kt,build/**}", "x/a.kt", "build", "build/out/a.class")
        refuses("{**/*.kt,build/**}", "x/a.java")
    }

    @Test
    fun `brackets match one character but never the separator`() {
        matches("[a-c].kt", "b.kt")
        refuses("[a-c].kt", "d.kt")
        matches("[!a].kt", "b.kt")
        refuses("[!a].kt", "a.kt", "/.kt")
        matches("[^a].kt", "b.kt")
        refuses("[^a].kt", "a.kt")
        // A ] right after the opening bracket, and a leading -, are literal members of the set.
        matches("[]x]", "]", "x")
        matches("[-x]", "-", "x")
        refuses("[-/]", "/")
    }

    @Test
    fun `regex-special characters are literal`() {
        matches("a.b+c(1)", "a.b+c(1)")
        refuses("a.b+c(1)", "axbbc1")
    }

    @Test
    fun `ignore case and Windows separator`() {
        assertTrue(Globs.isGlobMatching("*.KT", "a.kt", isWindows = false, ignoreCase = true))
        assertFalse(Globs.isGlobMatching("*.KT", "a.kt", isWindows = false))
        // With isWindows the backslash is a separator, so ** crosses it while * and ? do not.
        assertTrue(Globs.isGlobMatching("**/*.kt", "src\\a.kt", isWindows = true))
        assertFalse(Globs.isGlobMatching("*.kt", "src\\a.kt", isWindows = true))
        assertFalse(Globs.isGlobMatching("a?b", "a\\b", isWindows = true))
    }
}
