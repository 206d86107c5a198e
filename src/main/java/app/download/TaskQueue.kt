/*
 * Keeps a persistent queue of server actions (comments, listening history and song ratings) in a
 * Paper book, and sends them on a background runner while the network is up. enqueue stores a task
 * and starts a pass. processPendingTasks reads every key and hands each task to its handler. That
 * handler deletes the entry on success or passes it to retry. Playback reports are sent directly
 * and never stored.
 */
package app.download

import android.radioparadise.com.core.api.payload.PostCommentPayload
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.workers.RpTask
import android.radioparadise.com.core.workers.RpTaskComment
import android.radioparadise.com.core.workers.RpTaskHistory
import android.radioparadise.com.core.workers.RpTaskRateSong
import app.api.ApiClient
import app.calls.TaskResult
import app.calls.awaitResult
import app.session.DeviceSession
import app.worker.BackgroundRunner
import io.paperdb.Book
import io.paperdb.Paper
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object TaskQueue : BackgroundRunner() {
    /**
     * Each entry maps a random UUID key to one RpTask and stays until its handler succeeds or
     * retry drops it.
     */
    private val book: Book = Paper.book("TASK_DATA")

    val instance: TaskQueue get() = this

    private fun handleComment(comment: RpTaskComment, key: String) {
        // runBlocking holds the background thread until the call finishes, so the tasks in one
        // pass are sent one after another.
        val result =
                runBlocking(Dispatchers.IO) {
                    ApiClient.instance.api
                        .postComment(comment.songInfo.song_id, PostCommentPayload(comment.comment))
                        .awaitResult()
                }

        when (result) {
            is TaskResult.Retry -> {
                // Retry and Failure are handled alike: the entry stays under the same key with one
                // more retry counted.
                retry(comment, key)
            }
            is TaskResult.Failure -> {
                retry(comment, key)
            }
            is TaskResult.Done -> {
                book.delete(key)

                // refresh cached song
                SongDataCache.instance.launchSongRefresh(comment.songInfo)
            }
        }
    }

    private fun handleHistory(history: RpTaskHistory, key: String) {
        val result =
                runBlocking(Dispatchers.IO) {
                    // The last argument is history.time minus now in whole seconds; a time 30000
                    // ms in the past gives -30.
                    ApiClient.instance.api
                        .updateHistory(
                            history.song_id,
                            history.chan,
                            "6",
                            DeviceSession.instance.id(),
                            history.event,
                            (history.time - System.currentTimeMillis()) / 1000)
                        .awaitResult()
                }

        when (result) {
            is TaskResult.Retry -> {
                retry(history, key)
            }
            is TaskResult.Failure -> {
                retry(history, key)
            }
            is TaskResult.Done -> {
                book.delete(key)
            }
        }
    }

    private fun handleRateSong(song: RpTaskRateSong, key: String) {
        val result =
                runBlocking(Dispatchers.IO) {
                    ApiClient.instance.api
                        .rateSong(song.songInfo.song_id, song.rating)
                        .awaitResult()
                }

        when (result) {
            is TaskResult.Retry -> {
                retry(song, key)
            }
            is TaskResult.Failure -> {
                retry(song, key)
            }
            is TaskResult.Done -> {
                book.delete(key)

                // refresh cached song
                SongDataCache.instance.launchSongRefresh(song.songInfo)
            }
        }
    }

    fun recordPlayback(songBlock: Songblock) {
        // Without a connection the report is dropped rather than queued.
        if (NetworkStateHolder.isConnected()) {
            execute { runBlocking(Dispatchers.IO) {
            // The position sent is the block position minus the song's elapsed offset, e.g. 90000
            // - 30000 = 60000.
            ApiClient.instance
                .api
                .updatePause(
                    songBlock.positionMillis - songBlock.positionSongInfo.elapsed,
                    DeviceSession.instance.id(),
                    songBlock.positionSongInfo.event,
                    songBlock.rpChannel.chan
                )
                .awaitResult()
            } }
        }
    }

    fun enqueue(rpTask: RpTask) {
        // A fresh random key per call means enqueuing the same task twice stores two entries.
        book.write(UUID.randomUUID().toString(), rpTask)
        processPendingTasks()
    }

    fun retry(task: RpTask, key: String) {
        // drop the task once it has been retried too often
        if (task.retries > 5) {
            book.delete(key)
        } else {
            // Writing under the same key replaces the entry. A task at 5 retries is saved with 6,
            // and its next unsuccessful attempt deletes it since 6 > 5.
            book.write(key, task.copy(retries = task.retries + 1))
        }
    }

    fun processPendingTasks() {
        execute {
            if (!NetworkStateHolder.isConnected()) {
                return@execute
            }

            book.allKeys.forEach { key ->
                if (!NetworkStateHolder.isConnected()) {
                    return@execute
                }
                val task =
                        try {
                            book.read<RpTask?>(key)
                        } catch (e: Exception) {
                            // An entry that cannot be read becomes null and is skipped, so it
                            // stays in the book.
                            null
                        }
                when (task) {
                    is RpTaskHistory -> {
                        handleHistory(task, key)
                    }
                    is RpTaskRateSong -> {
                        handleRateSong(task, key)
                    }
                    is RpTaskComment -> {
                        handleComment(task, key)
                    }
                    null -> {}
                }
            }
        }
    }
}
