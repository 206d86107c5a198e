/*
 * Runs CacheManager.syncState as WorkManager work every 15 minutes while the device is connected
 * and charging. Scheduler.schedule, called during app startup, enqueues one uniquely named
 * periodic request. Each run waits 15 seconds, skips the sync if the work was stopped in the
 * meantime, and returns success.
 */
package android.radioparadise.com.core.arch

import android.content.Context
import android.radioparadise.com.core.workers.CacheManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import android.radioparadise.com.core.app.App
import java.util.concurrent.TimeUnit

class PeriodicDownloader(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    /**
     * The main work: waits, then runs the periodic cache sync
     *
     * @return success
     */
    override fun doWork(): Result {
        // Blocks the worker thread for 15000 ms before syncing.
        Thread.sleep(15000)
        // If WorkManager stopped this work during the wait, the run ends without syncing.
        if (isStopped) return Result.success()

        // Any exception from syncState is swallowed, so a failed sync still returns success.
        try {
            CacheManager.syncState()
        } catch (e: Exception) {
        }

        return Result.success()
    }

    /**
     * Scheduler for the periodic work
     */
    companion object Scheduler {

        /**
         * Start the periodic worker
         */
        fun schedule() {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(true)
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work. The
            // backoff grows linearly from 10000 ms.
            val dataUpdateWorkRequest = PeriodicWorkRequest.Builder(PeriodicDownloader::class.java, 15, TimeUnit.MINUTES)
                .addTag("TAG_Automatic_Downloads")
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build()

            // With REPLACE, each schedule call replaces any existing work under this name and
            // restarts its period. The call reads App.instance, so it must run after App.onCreate
            // has assigned it.
            WorkManager.getInstance(App.instance)
                .enqueueUniquePeriodicWork(
                    "SYNC_DATA_WORK_NAME",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    dataUpdateWorkRequest
                )
        }
    }
}
