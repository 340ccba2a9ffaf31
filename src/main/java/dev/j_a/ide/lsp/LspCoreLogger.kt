package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger

/** The library's logger. */
internal val lspCoreLogger: Logger = Logger.getInstance("dev.j_a.ide.lsp")
