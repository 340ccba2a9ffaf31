// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Hands each message on to the java.util.logging logger of the same category. */
class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun warn(message: String) = logger.warning(message)

    fun warn(message: String, throwable: Throwable) = logger.log(Level.WARNING, message, throwable)

    fun debug(message: String) = logger.fine(message)

    companion object {
        fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
    }
}
