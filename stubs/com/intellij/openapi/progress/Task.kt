// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlin.concurrent.thread

abstract class Task {
    /** A task that [queue] runs on a background thread named after its [title]. */
    abstract class Backgroundable(project: Project?, val title: String, canBeCancelled: Boolean) {
        abstract fun run(indicator: ProgressIndicator)

        open fun onCancel() {}

        /**
         * Unlike IntelliJ, this queue ignores canBeCancelled.
         */
        fun queue() {
            thread(name = title, isDaemon = true) {
                try {
                    run(ProgressIndicator())
                } catch (e: ProcessCanceledException) {
                    onCancel()
                }
            }
        }
    }
}
