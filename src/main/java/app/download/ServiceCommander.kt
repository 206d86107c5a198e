/*
 * Routes playback commands. The first start launches AudioService as a foreground service with the
 * command attached, and later starts go straight to ExoWorker while a process-wide flag marks it
 * running. A stop forwards the command and shuts the service down on the main thread.
 */
package app.download

import android.content.Intent
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.service.AudioService
import android.radioparadise.com.core.workers.ExoWorker
import androidx.core.content.ContextCompat
import app.worker.MediaWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object ServiceCommander : MediaWorker<ServiceState>(ServiceState()) {
    private var isAudioServiceRunning: Boolean = false

    @JvmStatic
    fun setRunning(isRunning: Boolean) {
        isAudioServiceRunning = isRunning
    }

    @JvmStatic
    fun isRunning(): Boolean = isAudioServiceRunning

    fun dispatch(command: PlaybackCommand) {
        if (command.isStopped) {
            // A stopped command named "Start Call" still goes to startStream; every other stopped
            // command stops the stream.
            if (command.name == "Start Call") {
                startStream(command)
            } else {
                stopStream(command)
            }
        } else {
            startStream(command)
        }
    }

    fun startStream(command: PlaybackCommand) {
        runOnBackground {
            if (!isRunning()) {
                // The flag is set before launching, so later starts skip relaunching and go to
                // ExoWorker.
                setRunning(true)
                val intent = Intent(App.instance, AudioService::class.java)
                intent.action = "Start Stream"
                intent.putExtra("CommandState", command)
                ContextCompat.startForegroundService(App.instance, intent)
            } else {
                ExoWorker.dispatchCommand(command)
            }
        }
    }

    fun stopStream(command: PlaybackCommand) {
        runOnBackground {
            // The command reaches ExoWorker even when the service is not marked running.
            ExoWorker.dispatchCommand(command)
            if (isRunning()) {
                setRunning(false)
                // Blocks the background thread until the main thread has stopped the service; if
                // no service instance is held, the stop is skipped but the flag stays cleared.
                runBlocking(Dispatchers.Main) {
                    val audioService = AudioService.service.get()
                    if (audioService != null) {
                        if (command.name == "Stop Stream clear notifications") {
                            audioService.stopAndManageNotifications(true)
                        } else {
                            audioService.stopAndManageNotifications(false)
                        }
                    }
                }
            }
        }
    }
}
