package com.dorderix.mobileinstaller.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dorderix.mobileinstaller.util.IssueReport

/**
 * Learns which app was chosen for the issue report's email and hands it on to [IssueReport].
 */
class AppChooserReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val chosen: ComponentName? = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        IssueReport.mAppClientPackageName = chosen?.packageName
        context.sendBroadcast(Intent(IssueReport.ACTION_APP_SELECTED).setPackage(context.packageName))
    }
}
