package dev.j_a.ide.lsp.glob

import com.intellij.openapi.util.SystemInfo
import java.util.regex.Pattern

/**
 * Converts glob patterns of file operation filters into regular expressions.
 */
object Globs {
    private fun Char.isRegexSpecial() =
        "?*+()[]\\.".indexOf(this) != -1

    /**
     * The pattern is compiled again on every call, and the whole path must match because
     * asMatchPredicate uses full-string matching; for example, "*.kt" matches "a.kt" but not
     * "src/a.kt".
     */
    fun isGlobMatching(pattern: String, path: String, isWindows: Boolean = SystemInfo.isWindows, ignoreCase: Boolean = false) =
        compilePattern(pattern, isWindows, ignoreCase).asMatchPredicate().test(path)

    fun compilePattern(pattern: String, isWindows: Boolean, ignoreCase: Boolean = false) =
        Pattern.compile(toRegexPattern(pattern, isWindows), if (ignoreCase) Pattern.CASE_INSENSITIVE else 0)

    internal fun toRegexPattern(globPattern: String, isWindows: Boolean) = buildString {
        // On Windows this is a regex-escaped backslash, so '?', '*' and brackets stop at
        // backslashes there and at '/' elsewhere.
        val sep = if (isWindows) "\\\\" else "/" // as it stands in the regex
        var i = 0
        var groupStart = 0
        var inGroup = false
        var inBracket = false

        append("^")
        while (i < globPattern.length) {
            val c = globPattern[i]
            when {
                inBracket -> when (c) {
                    ']' -> {
                        inBracket = false
                        append("]]")
                    }
                    '[' -> {
                        append("\\")
                        append(c)
                    }
                    else -> append(c)
                }
                else -> when (c) {
                    '[' -> {
                        inBracket = true
                        // This uses Java character-class intersection: the bracket matches only
                        // characters that are in the set and are not a separator, and the matching
                        // ']' closes both classes with "]]".
                        append("[[^$sep]&&") // not a separator character
                        append('[')
                        when {
                            // A leading '!' or '^' negates the set, while a leading '-' or ']' is
                            // taken literally; each is consumed by ++i so the main loop never sees
                            // it again.
                            lookAhead(globPattern, i, 1, '!') || lookAhead(globPattern, i, 1, '^') -> {
                                append('^')
                                ++i
                            }
                            lookAhead(globPattern, i, 1, '-') -> {
                                append("-")
                                ++i
                            }
                            lookAhead(globPattern, i, 1, ']') -> { // empty bracket -> quote
                                append("\\]")
                                ++i
                            }
                        }
                    }
                    ']' -> append(']')
                    '?' -> append("[^$sep]")
                    '/' -> when {
                        // match all successor path elements if followed by '**'
                        // - '/**' at the end of a group
                        lookAheadText(globPattern, i, "**") && nextGroupEnd(inGroup, globPattern, i) == i + 2 ->
                            append("(?:|$sep.*)").also { i += 2 }
                        // - '/**/' anywhere within a pattern
                        lookAheadText(globPattern, i, "**/") -> {
                            do i += 3 while (lookAheadText(globPattern, i, "**/"))
                            append("(?:|$sep.*)$sep") // the last separator stays
                        }
                        else -> append('/')
                    }
                    '*' -> when {
                        // match all successor path elements if followed by a '**' token
                        lookAhead(globPattern, i, 1, '*') -> when {
                            // - '**/' *and* at start of a group -> match successor path elements *if* there are any, but the separator is optional
                            i == groupStart && lookAhead(globPattern, i, 2, '/') -> {
                                i += 2
                                while (lookAheadText(globPattern, i, "**/")) i += 3
                                append("(?:|.*$sep)")
                            }
                            // - '**', else -> match all remaining path elements
                            else -> {
                                // This consumes the second '*', and unlike a single '*' the
                                // emitted ".*" also crosses separators.
                                ++i
                                append(".*")
                            }
                        }
                        else -> append("[^$sep]*")
                    }
                    ',' -> {
                        when {
                            inGroup -> {
                                groupStart = i + 1
                                append(")|(?:")
                            }
                            else -> append(',')
                        }
                    }
                    '{' -> {
                        when {
                            // A '{' inside an open group is emitted literally, so braces do not
                            // nest.
                            inGroup -> append('{')
                            else -> {
                                inGroup = true
                                groupStart = i + 1
                                append("(?:(?:")
                            }
                        }
                    }
                    else -> when {
                        // Only '+', '(', ')', '\' and '.' can reach this check, because '?', '*',
                        // '[' and ']' are handled above.
                        c.isRegexSpecial() -> {
                            append('\\')
                            append(c)
                        }
                        c == '}' -> when {
                            inGroup -> {
                                inGroup = false
                                groupStart = 0
                                // This closes both the last alternative and the enclosing group
                                // that was opened with "(?:(?:".
                                append("))")
                            }
                            else -> append('}')
                        }
                        else -> append(c)
                    }
                }
            }
            ++i
        }
        append("$")
    }

    private fun lookAhead(globPattern: String, index: Int, offset: Int, expected: Char): Boolean {
        assert(offset >= 1)
        // getOrNull yields null past the end, so looking beyond the pattern returns false.
        return globPattern.getOrNull(index + offset) == expected
    }

    private fun lookAheadText(globPattern: String, index: Int, text: String): Boolean {
        // The text is compared against the characters that start right after index, never
        // including index itself.
        if (index + 1 + text.length > globPattern.length) {
            return false
        }
        return globPattern.substring(index + 1, index + 1 + text.length) == text
    }

    private fun nextGroupEnd(inGroup: Boolean, globPattern: String, index: Int): Int = when {
        !inGroup -> globPattern.length - 1
        else -> {
            val commaBeforeIdx = globPattern.indexOf(',', index)
            if (commaBeforeIdx != -1) {
                commaBeforeIdx - 1
            } else {
                globPattern.indexOf('}', index) - 1
            }
        }
    }
}
