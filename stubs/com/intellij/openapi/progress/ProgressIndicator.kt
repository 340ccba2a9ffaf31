// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.progress

/** Prints each text and fraction it is given as one line: the stand-in for the IDE's status bar. */
class ProgressIndicator {
    @Volatile
    var isIndeterminate = true

    @Volatile
    var text: String? = null
        set(value) {
            field = value
            println("[status bar] text: $value")
        }

    @Volatile
    var fraction = 0.0
        set(value) {
            field = value
            println("[status bar] fraction: $value")
        }

    @Volatile
    private var canceled = false

    fun cancel() {
        canceled = true
    }

    fun checkCanceled() {
        if (canceled) throw ProcessCanceledException()
    }
}
