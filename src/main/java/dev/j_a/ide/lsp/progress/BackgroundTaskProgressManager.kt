package dev.j_a.ide.lsp.progress

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.max

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A [LanguageServerProgressManager] that shows progress as background tasks.
 *
 * @param cancelServerProgress lambda that is called when the client requests
 * to cancel progress. The lambda should tell the server to stop the
 * progress and eventually send a [end] message back.
 */
internal class BackgroundTaskProgressManager(
    val project: Project,
    val cancelServerProgress: (Either<String, Int>) -> Unit
) : LanguageServerProgressManager {
    /**
     * Keyed by the LSP progress token, which may be a string or an integer. An entry lives from
     * create or begin until end, cancel, a user cancel or shutdown removes it.
     */
    private val tasks = ConcurrentHashMap<Either<String, Int>, ClientProgress>()

    /**
     * `true` if this instance has no active tasks.
     *
     * Calling [shutdown] leaves this instance empty.
     */
    val isEmpty
        get() = tasks.isEmpty()

    /**
     * The number of active tasks.
     *
     * Calling [shutdown] leaves this instance empty.
     */
    val size
        get() = tasks.size

    override fun create(token: Either<String, Int>) {
        getOrCreateProgress(token, ProgressSource.ServerInitiated)
    }

    override fun begin(
        token: Either<String, Int>,
        title: String,
        message: String?,
        cancellable: Boolean,
        percentage: Int?
    ) {
        // begin may arrive without a prior create, so it also creates the entry on demand.
        getOrCreateProgress(token, ProgressSource.ClientInitiated).begin(
            project,
            title,
            message,
            cancellable,
            percentage
        )
    }

    override fun update(
        token: Either<String, Int>,
        message: String?,
        cancellable: Boolean,
        percentage: Int?
    ) {
        // Updates for an unknown or already finished token are dropped, not turned into a new
        // task.
        val progress = tasks[token] ?: return
        progress.update(message, percentage)
    }

    override fun end(token: Either<String, Int>, message: String?) {
        remove(token, isCancelled = false)
    }

    override fun cancel(token: Either<String, Int>) {
        remove(token, isCancelled = true)
    }

    /**
     * Stops all running tasks and clears the internal list of active tasks.
     */
    override fun shutdown() {
        // stop with isCancelled = false only releases the latch, so each background thread returns
        // without calling a cancellation callback.
        tasks.values.forEach { task ->
            task.stop(isCancelled = false)
        }
        tasks.clear()
    }

    /**
     * Gets progress for [token], or creates and stores it.
     *
     * If [source] is [ProgressSource.ServerInitiated], the created progress's
     * `cancellationCallback` will call both [remove] and [cancelServerProgress].
     *
     * If [source] is [ProgressSource.ClientInitiated], the created progress's
     * `cancellationCallback` will only call [remove].
     */
    private fun getOrCreateProgress(
        token: Either<String, Int>,
        source: ProgressSource
    ): ClientProgress {
        // computeIfAbsent makes create followed by begin share one entry, so a token only ever
        // gets one background task. The first caller fixes the source, so a token created by the
        // server keeps the server-initiated callback when begin arrives.
        return tasks.computeIfAbsent(token) {
            ClientProgress {
                // Removing first means a later end or cancel for the same token finds nothing and
                // does nothing.
                remove(it, isCancelled = false)
                if (source == ProgressSource.ServerInitiated) {
                    cancelServerProgress(it)
                }
            }
        }
    }

    /**
     * Removes and stops progress with [token]
     *
     * @param isCancelled Indicates whether the progress was cancelled or just
     * ended normally.
     */
    private fun remove(token: Either<String, Int>, isCancelled: Boolean) {
        val progress = tasks.remove(token)
        progress?.stop(isCancelled)
    }

    /**
     * Tracks active tasks.
     *
     * @param cancellationCallback lambda that is called when the task is cancelled.
     */
    private data class ClientProgress(val cancellationCallback: () -> Unit) {
        /**
         * The background thread waits on this latch. Counting it down is the only way the task
         * finishes without being cancelled.
         */
        val taskIsActive = CountDownLatch(1)
        private lateinit var backgroundTask: Task.Backgroundable
        lateinit var taskIndicator: ProgressIndicator

        @Volatile
        private var lastMessage: String? = null

        @Volatile
        private var lastPercentage: Int? = null

        fun begin(
            project: Project,
            title: String,
            message: String?,
            canBeCancelled: Boolean,
            percentage: Int?
        ) {
            backgroundTask =
                object : Task.Backgroundable(project, title, canBeCancelled) {
                    override fun onCancel() {
                        cancellationCallback()
                    }

                    override fun run(
                        indicator: ProgressIndicator
                    ) {
                        indicator.isIndeterminate = percentage == null
                        // taskIndicator is set only once the task runs, so updates before that are
                        // ignored by update.
                        taskIndicator = indicator
                        update(message, percentage)

                        // Pause the thread until taskIsActive is counted down.
                        // Check for cancellations every 25ms while waiting.
                        do {
                            // A cancel from the indicator throws here, which ends the wait loop.
                            // The platform then calls onCancel, which runs cancellationCallback.
                            indicator.checkCanceled()
                        } while (!taskIsActive.await(25, TimeUnit.MILLISECONDS))
                    }
                }
            backgroundTask.queue()
        }

        fun update(message: String?, percentage: Int?) {
            // Both fields must be set, otherwise the task has not started yet.
            if (!::backgroundTask.isInitialized || !::taskIndicator.isInitialized)
                return
            assert(percentage == null || (percentage in (0..100)))

            // Set the indicator text to the current title and message.
            // A stored last message takes precedence over the given message.
            val msg = lastMessage ?: message
            if (!msg.isNullOrEmpty()) {
                taskIndicator.text = "${backgroundTask.title}: $msg"
            }

            // Update the completion indicator to the current percentage if it
            // is higher than the last valid percentage.
            val actualPercentage = percentage?.let {
                // The fraction never moves backwards. With lastPercentage 60 and 40 reported, it
                // stays at 0.6. With 75 reported, it becomes 0.75.
                if (lastPercentage != null) max(lastPercentage!!, percentage)
                else percentage
            }
            if (actualPercentage != null) {
                // An integer from 0 to 100 maps onto the indicator's 0.0 to 1.0 fraction.
                taskIndicator.fraction = actualPercentage / 100.0
                lastPercentage = actualPercentage
            }
        }

        fun stop(isCancelled: Boolean) {
            when (isCancelled) {
                true -> {
                    if (::taskIndicator.isInitialized) {
                        // If the task has already been initialized,
                        // just call ProgressIndicator.cancel().
                        // The task stops at its next cancellation check.
                        taskIndicator.cancel()
                    } else {
                        // Otherwise, count down the countdown latch
                        // and call the cancellationCallback().
                        taskIsActive.countDown()
                        // This branch covers a task that has not run yet. Counting down first
                        // means that if it runs later, run returns after its first check instead
                        // of blocking.
                        cancellationCallback()
                    }
                }
                false -> {
                    taskIsActive.countDown()
                }
            }
        }
    }
}
