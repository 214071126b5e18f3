package com.ixsaria.apscout

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

/**
 * Background update check: fetches update info and, when auto-install is enabled and a silent
 * update is possible, downloads and commits the new APK.
 */
class UpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Prefs is read below for autoInstall, so it must be initialised first.
        Prefs.init(this)
        val job = this
        Thread {
            try {
                val info = Updater.fetch(job)
                if (info != null && Prefs.autoInstall && Updater.canUpdateSilently(job)) {
                    val apk = Updater.download(job, info)
                    Updater.commit(job, apk, true)
                }
            } catch (t: Throwable) { /* failures are ignored */ }
            job.jobFinished(params, false)
        }.start()
        // True means the work continues on the thread until jobFinished is called.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean = true
}
