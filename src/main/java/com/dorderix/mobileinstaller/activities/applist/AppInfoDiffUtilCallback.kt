/*
 * Lets `DiffUtil` compute minimal list updates between two snapshots of app rows. Items are
 * matched by package name, ignoring case. Matched items count as unchanged only when six displayed
 * fields are equal. `icon`, `installationUrl` and `installationUri` are not compared, so a change
 * to them alone does not rebind a row.
 */
package com.dorderix.mobileinstaller.activities.applist

import androidx.recyclerview.widget.DiffUtil
import com.dorderix.mobileinstaller.common.entities.AppInfo

/**
 * A DiffUtil CallBack implementation for the app list so that when data changes, a more
 * efficient update of the UI can be done.
 */
class AppInfoDiffUtilCallback(
    val oldAppInfos: List<AppInfo>,
    val newAppInfos: List<AppInfo>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldAppInfos.size
    }

    override fun getNewListSize(): Int {
        return newAppInfos.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // For example, `"com.A"` and `"com.a"` count as the same row.
        return oldAppInfos[oldItemPosition].packageName.equals(
            newAppInfos[newItemPosition].packageName,
            ignoreCase = true
        )
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldAppInfo = oldAppInfos[oldItemPosition]
        val newAppInfo = newAppInfos[newItemPosition]

        // `progressPct` is declared in the class body, so the data class `equals` ignores it. This
        // explicit check is what makes a percentage change alone rebind the row.
        return (oldAppInfo.action == newAppInfo.action
                && oldAppInfo.status == newAppInfo.status
                && oldAppInfo.installedVersion == newAppInfo.installedVersion
                && oldAppInfo.name == newAppInfo.name
                && oldAppInfo.progressPct == newAppInfo.progressPct
                && oldAppInfo.serverVersion == newAppInfo.serverVersion
                )
    }
}
