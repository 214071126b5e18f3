package com.ixsaria.apscout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Resultado del PackageInstaller. Si la instalación falla y no es silenciosa, avisa al
 * técnico. El intent de confirmación de una instalación silenciosa sólo se lanza con la
 * app en primer plano (MainActivity.visible).
 */
class InstallReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    val silent = i.getBooleanExtra("silent", false)
    // A missing status becomes -999 and falls through to the failure branch.
    when (val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
      PackageInstaller.STATUS_SUCCESS -> { /* éxito: nada que hacer */ }
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // A silent install that needs confirmation is dropped while the app is not in the
        // foreground.
        if (silent && !MainActivity.visible) return
        val intent = if (Build.VERSION.SDK_INT >= 33)
          i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
        intent?.let {
          // Starting an activity from a receiver context needs NEW_TASK.
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          try {
            // A failure to launch the confirmation screen is ignored.
            c.startActivity(it)
          } catch (e: Throwable) {
          }
        }
      }
      else -> if (!silent) {
        // Falls back to "cancelled" when the installer gives no message.
        val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "cancelled"
        Toast.makeText(c, "Update not installed: $msg", Toast.LENGTH_LONG).show()
      }
    }
  }
}
