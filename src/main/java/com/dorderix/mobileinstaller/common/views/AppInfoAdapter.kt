/*
 * Shows a list of AppInfo entries as RecyclerView rows, each inflated from view_client_application
 * and held by an AppInfoHolder. The adapter reads appInfos by position and hands every holder the
 * same long-press listener. AppInfoHolder.bind fills one row: icon, name, installed version, a
 * label and color chosen from the item's action, a status line chosen from its status, and a
 * background gradient that is also chosen from the status. A long press reports the AppInfo most
 * recently bound to that holder.
 */
package com.dorderix.mobileinstaller.common.views

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.common.entities.AppInfo

/**
 * appInfos is a var read directly by getItemCount and onBindViewHolder, so replacing it changes
 * what the adapter reports on its next count and bind.
 */
class AppInfoAdapter(var appInfos: List<AppInfo>, private val appInfoActionListener: IAppInfoActionListener) :
    RecyclerView.Adapter<AppInfoAdapter.AppInfoHolder>() {

    /**
     * The returned Boolean becomes the view's long-click result, which on Android tells the view
     * whether the long press was consumed.
     */
    interface IAppInfoActionListener {
        /**
         * Called when an AppInfo item is long-pressed
         * @param appInfo AppInfo item that was long-pressed
         */
        fun onAppInfoLongPressed(appInfo: AppInfo?): Boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppInfoHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_client_application, parent, false)
        return AppInfoHolder(view, appInfoActionListener)
    }

    override fun getItemCount(): Int {
        return appInfos.size
    }

    override fun onBindViewHolder(holder: AppInfoHolder, position: Int) {
        // The position indexes appInfos directly, so it must stay below getItemCount.
        holder.bind(appInfos[position])

    }

    // provide a reference to each view
    class AppInfoHolder(var view: View, val appInfoActionListener: IAppInfoActionListener) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the item currently shown; the long-click lambda reads it when the press happens,
         * so a recycled holder reports its latest item and not the one bound when the listener was
         * set.
         */
        private var mAppInfo: AppInfo? = null

        fun bind(appInfo: AppInfo) {
            // The listener is set again on each bind; it reads mAppInfo, which is assigned on the
            // next line.
            view.setOnLongClickListener {
                appInfoActionListener.onAppInfoLongPressed(mAppInfo)
            }
            mAppInfo = appInfo

            // A null icon falls back to the grayed-out logo; both branches set an image, so a
            // recycled row never keeps the previous item's icon.
            if (appInfo.icon == null) {
                view.findViewById<ImageView>(R.id.client_app_icon).setImageResource(R.drawable.logo_dorderix_grayed_out)
            } else {
                view.findViewById<ImageView>(R.id.client_app_icon).setImageDrawable(appInfo.icon)
            }
            view.findViewById<TextView>(R.id.client_app_name).text = appInfo.name
            view.findViewById<TextView>(R.id.current_version).text = appInfo.installedVersion

            // Every branch sets visibility, text and color, so a recycled row keeps nothing from
            // its previous item. Only Install hides the version row, and INVISIBLE keeps its space
            // in the layout.
            when (appInfo.action) {
                AppInfo.Action.Update -> {
                    // when update available, show the installed version
                    view.findViewById<LinearLayout>(R.id.current_version_layout).setVisibility(View.VISIBLE)
                    view.findViewById<TextView>(R.id.action_status_txt).setText(R.string.update_available)
                    view.findViewById<TextView>(R.id.action_status_txt).setTextColor(Color.WHITE)
                }
                AppInfo.Action.Install -> {
                    // when not installed, hide the installed version
                    view.findViewById<LinearLayout>(R.id.current_version_layout).setVisibility(View.INVISIBLE)
                    view.findViewById<TextView>(R.id.action_status_txt).setText(R.string.not_installed)
                    view.findViewById<TextView>(R.id.action_status_txt).setTextColor(Color.WHITE)

                }
                AppInfo.Action.ReInstall -> {
                    view.findViewById<LinearLayout>(R.id.current_version_layout).setVisibility(View.VISIBLE)
                    view.findViewById<TextView>(R.id.action_status_txt).setText(R.string.installed)
                    view.findViewById<TextView>(R.id.action_status_txt).setTextColor(Color.WHITE)
                }
                // NotLicensed is the only action whose label turns red.
                AppInfo.Action.NotLicensed -> {
                    // when not enabled, show up with red color
                    view.findViewById<LinearLayout>(R.id.current_version_layout).setVisibility(View.VISIBLE)
                    view.findViewById<TextView>(R.id.action_status_txt).setText(R.string.not_enabled)
                    view.findViewById<TextView>(R.id.action_status_txt).setTextColor(Color.RED)
                }
                else -> {
                    // Any action not matched above, including ones added to the enum later, shows
                    // up_to_date.
                    view.findViewById<LinearLayout>(R.id.current_version_layout).setVisibility(View.VISIBLE)
                    view.findViewById<TextView>(R.id.action_status_txt).setText(R.string.up_to_date)
                    view.findViewById<TextView>(R.id.action_status_txt).setTextColor(Color.WHITE)
                }
            }

            var backgroundResId: Int
            // Every branch sets both text and visibility for the same reason as the action block:
            // holders are reused.
            when (appInfo.status) {
                AppInfo.Status.Pending -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_update_pending)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.Downloading -> {
                    // The percentage is formatted at bind time, so the row shows only the value
                    // from the most recent bind.
                    view.findViewById<TextView>(R.id.install_status_txt).text =
                        view.context.getString(R.string.status_downloading_format, appInfo.progressPct)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.Installing -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_installing)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.Uninstalling -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_uninstalling)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.Uninstalled -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_uninstalled)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.Succeeded -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_succeeded)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.DownloadFailed -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_download_failed)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.InstallFailedOrCanceled -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_installation_failed_or_canceled)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                AppInfo.Status.UninstallFailedOrCanceled -> {
                    view.findViewById<TextView>(R.id.install_status_txt).setText(R.string.status_uninstallation_failed_or_canceled)
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.VISIBLE)
                }
                else -> {
                    // Any unmatched status, such as Pending being absent from none, clears the
                    // text and hides it; INVISIBLE keeps the row height steady.
                    view.findViewById<TextView>(R.id.install_status_txt).text = ""
                    view.findViewById<TextView>(R.id.install_status_txt).setVisibility(View.INVISIBLE)
                }
            }

            // Downloading, Installing and Uninstalling get yellow; InstallFailedOrCanceled and
            // DownloadFailed get red; Succeeded and Uninstalled get green; Pending and
            // UninstallFailedOrCanceled get none.
            backgroundResId = if (appInfo.status == AppInfo.Status.Downloading ||
                appInfo.status == AppInfo.Status.Installing ||
                appInfo.status == AppInfo.Status.Uninstalling) {
                R.drawable.gradient_transparent_to_yellow
            } else if (appInfo.status == AppInfo.Status.InstallFailedOrCanceled ||
                appInfo.status == AppInfo.Status.DownloadFailed) {
                R.drawable.gradient_transparent_to_red
            } else if (appInfo.status == AppInfo.Status.Succeeded ||
                appInfo.status == AppInfo.Status.Uninstalled) {
                R.drawable.gradient_transparent_to_green
            } else {
                // Passing 0 to setBackgroundResource removes any background a recycled row had.
                0 // no background
            }

            view.findViewById<RelativeLayout>(R.id.app_info_layout).setBackgroundResource(backgroundResId)
        }
    }
}
