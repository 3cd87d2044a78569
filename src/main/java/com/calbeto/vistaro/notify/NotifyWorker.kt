package com.calbeto.vistaro.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.calbeto.vistaro.data.Graph
import retrofit2.HttpException
import java.io.IOException

/**
 * Background checker, run periodically by WorkManager. One light poll call;
 * if something new appeared, show a phone notification.
 */
class NotifyWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // WorkManager may start this worker with no activity running, so Graph is initialized here
        // before anything reads it.
        Graph.init(ctx)
        // Not signed in, or user opted out: nothing to do, but report success
        // so the schedule continues.
        if (!Graph.hasToken() || !PhoneNotifier.enabled(ctx)) return Result.success()
        return try {
            val lastSeen = PhoneNotifier.lastSeen(ctx)
            // First run baselines silently, so old items never burst
            // as notifications the moment someone turns this on.
            val poll = Graph.api.pollNotifications(after = if (lastSeen < 0) 0 else lastSeen)
            if (lastSeen >= 0 && poll.newCount > 0 && !PhoneNotifier.appVisible) {
                PhoneNotifier.show(ctx, poll)
            }
            // maxOf keeps the marker from moving backwards. For example, lastSeen 120 and latestId
            // 0 from an empty poll still saves 120.
            PhoneNotifier.saveSeen(ctx, maxOf(lastSeen, poll.latestId))
            // Keep the in-app unread badge in sync too.
            Graph.unread.value = poll.unread
            Result.success()
        } catch (e: HttpException) {
            // 5xx errors are retried. Other HTTP codes end as success so a failing request isn't
            // retried in a tight loop.
            if (e.code() in 500..599) Result.retry() else Result.success()
        } catch (_: IOException) {
            Result.retry() // no network — try again next window
        } catch (_: Exception) {
            Result.success()
        }
    }
}
