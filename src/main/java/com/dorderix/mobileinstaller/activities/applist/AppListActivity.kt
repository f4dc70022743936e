/*
 * Shows the client applications supplied by AppListViewModel and turns the view model's LiveData
 * signals into UI: list updates, snackbars, dialogs and system install, uninstall and settings
 * screens. onCreate builds the view model and its observers in initActivity, then runs a
 * permission sequence: location first (API 26+), then the unknown-sources setting. Each launched
 * screen returns through onActivityResult, keyed by the request codes in the companion object, and
 * its outcome is passed back to the view model so the install sequence can continue. Only the
 * permissions-denied flag is kept across recreation, so that the retry snackbar reappears.
 */
package com.dorderix.mobileinstaller.activities.applist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.snackbar.Snackbar
import com.dorderix.mobile.logging.ILog
import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.common.entities.AppInfo
import com.dorderix.mobileinstaller.common.views.AppInfoAdapter
import com.dorderix.mobileinstaller.common.views.DeviceIdDialog
import com.dorderix.mobileinstaller.common.views.IssueTypeDialogFragment
import com.dorderix.mobileinstaller.util.IssueReport
import com.dorderix.mobileinstaller.util.NotificationHelper
import com.dorderix.mobileinstaller.workers.CheckForUpdatesWorker

import kotlinx.android.synthetic.main.activity_app_list.*

/**
 * Displays a list of client applications and handles their installation.
 */
class AppListActivity : AppCompatActivity(),
    AppInfoAdapter.IAppInfoActionListener {

    // Assigned in initActivity; observers, menu handlers and onActivityResult all read it, so it
    // must be set before any of them run.
    lateinit var vm: AppListViewModel
    // Set once a permission request is refused; saved in onSaveInstanceState so a recreated
    // activity shows the retry snackbar instead of asking again.
    private var mAppPermissionsDenied : Boolean = false
    // Recomputed before each retry so only the permissions still outstanding are requested.
    private lateinit var mPermissionsNeeded: Array<String>
    // initSnackBar replaces it with a new Snackbar every time one is shown; dismissErrorSnackBar
    // creates one first if none exists yet, so reading this lateinit never throws.
    private lateinit var errorSnackbar : Snackbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)

        // Pull-to-refresh stays off until initActivity has attached its listener and turns it back
        // on.
        swipe_refresh_container.isEnabled = false
        (app_info_list.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false

        // Taken before initActivity so the branch below sees the grant state at creation time.
        mPermissionsNeeded = getPermissionsNotGranted().toTypedArray()
        mLogger.info("onCreate() needs permissions=${mPermissionsNeeded.isNotEmpty()}, savedState=${savedInstanceState != null}")

        initActivity()

        if (savedInstanceState == null) { // first time; initiate permissions request
            // With location already granted, go straight to the unknown-sources step; otherwise
            // onRequestPermissionsResult reaches that step after a grant.
            if (mPermissionsNeeded.isEmpty()) {
                if (requiresInstallPackagesPermission())
                    requestInstallPackagesPermission()
            } else {
                requestAppPermissions(mPermissionsNeeded)
            }
        } else if (savedInstanceState.getBoolean(APP_PERMISSIONS_DENIED)) { // permissions were denied; show retry snack bar
            // Keep the flag set so it is saved again if the activity is recreated once more.
            mAppPermissionsDenied = true
            updateErrorSnackBar(R.string.generic_permissions_not_granted, R.string.try_again) {
                mPermissionsNeeded = getPermissionsNotGranted().toTypedArray()
                requestAppPermissions(mPermissionsNeeded)
            }
        }
    }

    private fun initActivity() {
        // The provider scopes the view model to this activity, so it survives configuration
        // changes and each observer below receives the current value when attached.
        vm = ViewModelProviders.of(this).get(AppListViewModel::class.java)
        vm.setupLogging()

        toolbar.setTitle(R.string.dorderix_apps)
        setSupportActionBar(toolbar)

        // The channel is created before the update check is scheduled; on API 26+ a notification
        // posted to a missing channel is not shown.
        NotificationHelper.createUpdateNotificationChannel()
        CheckForUpdatesWorker.enqueueWork(this)

        app_info_list.layoutManager = LinearLayoutManager(this)
        val separatorDecoration =
            DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        // getDrawable can return null, in which case the divider keeps its default drawable.
        val separatorDrawable = ContextCompat.getDrawable(this, R.drawable.list_item_spacer)
        if (separatorDrawable != null)
            separatorDecoration.setDrawable(separatorDrawable)
        app_info_list.addItemDecoration(separatorDecoration)
        // A manual install first asks for confirmation and then calls installAllAvailable(false);
        // the reinstall-all menu item passes true instead.
        install_btn.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(R.string.update_logout_warning)
            dialogBuilder.setCancelable(true)
            dialogBuilder.setPositiveButton(R.string.continue_installation) { _, _ ->
                vm.installAllAvailable(false)
            }
            dialogBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            dialogBuilder.show()
        }

        swipe_refresh_container.isEnabled = true
        // Refresh reloads the list and clears any error snackbar; the pull spinner is hidden at
        // once because loading progress is shown through isLoadingLiveData.
        swipe_refresh_container.setOnRefreshListener {
            vm.loadClientApplications()
            dismissErrorSnackBar()
            swipe_refresh_container.isRefreshing = false
        }

        val deviceIdListener = object : DeviceIdDialog.IDeviceIdListener {
            override fun onDeviceIdEntered(deviceId: String) {
                vm.setDeviceId(deviceId)
            }
        }

        // A dialog is shown each time the view model emits true; the entered id goes back through
        // setDeviceId, and deviceRegistrationError is passed so the dialog can show the last
        // error.
        vm.deviceIdRequiredLiveData.observe(this, Observer { requiresDeviceId ->
            if (requiresDeviceId) {
                DeviceIdDialog(this, R.style.full_screen_dialog, deviceIdListener, vm.deviceRegistrationError).show()
            }
        })
        // A null list means loading failed and leads to the retry branch below; an empty list just
        // shows the empty-state text.
        vm.clientApplicationLiveData.observe(this, Observer { clientApps ->
            app_info_list_empty_text.visibility = View.GONE
            if (clientApps != null) {
                var adapter = app_info_list.adapter as AppInfoAdapter?
                if (adapter == null || adapter.itemCount == 0) {
                    app_info_list.adapter = AppInfoAdapter(ArrayList(clientApps), this)
                } else {
                    val diffResult = DiffUtil.calculateDiff(AppInfoDiffUtilCallback(adapter.appInfos, clientApps))
                    diffResult.dispatchUpdatesTo(adapter)
                    // The copy is assigned after dispatching; the notified rows are rebound on the
                    // next layout pass, which reads this new list.
                    adapter.appInfos = ArrayList(clientApps)
                }
                // Hidden by default and shown only if some app has an action other than None; the
                // loop stops at the first such app, so the auto-install check below runs at most
                // once per emission.
                install_btn.visibility = View.GONE
                for (clientApp in clientApps) {
                    if (clientApp.action !== AppInfo.Action.None) {
                        install_btn.visibility = View.VISIBLE
                        // if the installer app has been updated, and was started during the last 3 minutes, then
                        // begin our update process
                        if (install_btn.isEnabled) {
                            // Reached only while the button is enabled, that is, while
                            // isInstallingLiveData is not true.
                            val sharedPrefs = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
                            val isAppUpdated = sharedPrefs.getBoolean(MobileInstallerApplication.IS_APP_UPDATED, false)
                            if (isAppUpdated) {
                                val updateTimestamp = sharedPrefs.getLong(MobileInstallerApplication.APP_UPDATE_TIMESTAMP, 0)
                                val currTime = System.currentTimeMillis()
                                val diffTime = currTime - updateTimestamp

                                // All three keys are cleared whether or not the time window has
                                // passed, so a later emission of the list does not trigger a
                                // second automatic install.
                                val editor = sharedPrefs.edit()
                                editor.remove(MobileInstallerApplication.IS_INSTALLER_APP_DOWNLOADED)
                                editor.remove(MobileInstallerApplication.IS_APP_UPDATED)
                                editor.remove(MobileInstallerApplication.APP_UPDATE_TIMESTAMP)
                                editor.apply()

                                // APP_UPDATE_TIMEOUT is three minutes. A missing timestamp
                                // defaults to 0, which makes diffTime huge, so no automatic
                                // install happens.
                                if (diffTime < MobileInstallerApplication.APP_UPDATE_TIMEOUT) {
                                    // Example: with the timestamp stored at T and the list
                                    // arriving at T + 90,000 ms, diffTime is 90,000 and the
                                    // install starts if that is under APP_UPDATE_TIMEOUT.
                                    vm.installAllAvailable(false)
                                }
                            }
                        }
                        break
                    }
                }
                if (clientApps.isEmpty()) {
                    app_info_list_empty_text.visibility = View.VISIBLE
                }

            } else {
                // On failure the list is emptied and a retry snackbar is shown;
                // updateErrorSnackBar also hides the install button.
                app_info_list.adapter = AppInfoAdapter(ArrayList(), this)
                updateErrorSnackBar(R.string.error_retrieving_applications, R.string.try_again) {
                    vm.loadClientApplications()
                }
            }
        })
        vm.isLoadingLiveData.observe(this, Observer { isLoading ->
            loading_indicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        })

        // installationUri is asserted non-null; a null appInfo means there is nothing to show.
        vm.installerAppReplacementRequiredLiveData.observe(this, Observer { appInfo ->
            if (appInfo != null)
                updateReinstallWarningSnackBar(appInfo.installationUri!!)
        })

        // Disabling the button also blocks the automatic install path above, which checks
        // isEnabled.
        vm.isInstallingLiveData.observe(this, Observer { isInstalling ->
            install_btn.isEnabled = !isInstalling
            install_btn.text = if (isInstalling) getString(R.string.status_installing) else getString(R.string.install_update)
        })

        vm.installerAppRequestInstallLiveData.observe(this, Observer { appInfo ->
            if (appInfo != null) {
                // Other packages go to the system installer with EXTRA_RETURN_RESULT, so
                // onActivityResult receives the outcome under REQUEST_CODE_INSTALL; this
                // installer's own package is offered through the self-update snackbar instead.
                if (appInfo.packageName != packageName) {
                    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(appInfo.installationUri, INSTALL_PACKAGE_TYPE)
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivityForResult(intent, REQUEST_CODE_INSTALL)
                } else {
                    updateReinstallWarningSnackBar(appInfo.installationUri!!)
                }
            }
        })

        // The uninstall intent is built by the view model; its result is handled under
        // REQUEST_CODE_UNINSTALL.
        vm.installerAppRequestUninstallLiveData.observe(this, Observer { intent ->
            if (intent != null)
                startActivityForResult(intent, REQUEST_CODE_UNINSTALL)
        })

        // The value is message text, acted on only when non-empty. The dialog cannot be cancelled,
        // and its OK button resumes the sequence through beginInstallation.
        vm.installerAppUninstallFailedMessageLiveData.observe(this, Observer { msgResId ->
            if (msgResId != null && msgResId.isNotEmpty()) {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(msgResId)
                dialogBuilder.setCancelable(false)
                dialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
                    vm.beginInstallation()
                    dialog?.dismiss()
                }
                dialogBuilder.show()
            }
        })

        vm.networkTypeDownloadFailureLiveData.observe(this, Observer { msgResId ->
            if (msgResId != null && msgResId.isNotEmpty()) {
                // The list is reloaded before the download-failure message is shown, and the
                // dialog only dismisses.
                vm.loadClientApplications()
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(msgResId)
                dialogBuilder.setCancelable(true)
                dialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog?.dismiss()
                }
                dialogBuilder.show()
            }
        })

        // A separate request code routes this result to continueUpdateAfterUninstall rather than
        // to the install path.
        vm.installerAppRequestUninstallNotLicensedLiveData.observe(this, Observer { intent ->
            if (intent != null)
                startActivityForResult(intent, REQUEST_CODE_UNINSTALL_NOT_LICENSED)
        })
        // Called after every observer is registered, so all of them are in place when the view
        // model begins its work.
        vm.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including configuration changes, and removes the download-update
        // notification.
        NotificationHelper.cancelNotification(NotificationHelper.DOWNLOAD_UPDATE_ID)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate to decide whether to show the retry snackbar.
        outState.putBoolean(APP_PERMISSIONS_DENIED, mAppPermissionsDenied)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_app_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.report_issue_menu_item -> {
                val fragment = IssueTypeDialogFragment()
                // The fragment passes the chosen issue type back, which opens an email chooser.
                fragment.onResult = { issueType -> shareViaEmail(issueType) }
                fragment.show(supportFragmentManager, null)
                true
            } item.itemId == R.id.menu_reinstall_all -> {
                // A null value (nothing emitted yet) counts as not installing.
                if (vm.isInstallingLiveData.value == true) {
                    Toast.makeText(this, R.string.installation_in_progress, Toast.LENGTH_SHORT).show()
                    return true
                }
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.reinstall_all_warning_message)
                builder.setPositiveButton(R.string.ok) { dialog, _ ->
                    vm.installAllAvailable(true)
                    dialog?.dismiss()
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog?.dismiss()
                }
                builder.show()
                true
            } else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // The result comes back under REQUEST_CODE_SHARE_VIA_EMAIL, where read access to
    // IssueReport.mAttachment is revoked and both static fields are cleared.
    private fun shareViaEmail(issueType: String) {
        val chooserIntent = IssueReport(issueType).createAppChooser()
        startActivityForResult(chooserIntent, REQUEST_CODE_SHARE_VIA_EMAIL)
    }

    // Reinstall is offered only for installed apps with a non-blank installedVersion, never for
    // this installer itself or NotLicensed apps, and not during an install. Returning true
    // consumes the long press only when the menu is shown.
    override fun onAppInfoLongPressed(appInfo: AppInfo?): Boolean {
        if (appInfo != null && appInfo.installedVersion != null && appInfo.installedVersion!!.isNotBlank() && appInfo.packageName != packageName && appInfo.action != AppInfo.Action.NotLicensed) {
            if (vm.isInstallingLiveData.value != true) {
                val options = arrayOf<CharSequence>(getString(R.string.reinstall))
                AlertDialog.Builder(this)
                    .setTitle(R.string.choose_action).setCancelable(true)
                    .setItems(options) { dialog, item ->
                        when (item) {
                            // Index 0 is the only option, reinstall.
                            0 -> vm.reinstallApp(appInfo)
                        }
                        dialog.dismiss()
                    }.show()
                return true
            }
        }
        return false
    }

    private fun requiresInstallPackagesPermission(): Boolean {
        // Before API 26 installing from unknown sources is not a per-app permission, so nothing
        // needs to be requested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()
    }

    private fun requestInstallPackagesPermission() {
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        // The package: URI opens the settings page for this app; the return is checked under
        // REQUEST_CODE_INSTALL_UNKNOWN_APP_SETTINGS.
        intent.data = Uri.parse(String.format("package:%s", packageName))
        startActivityForResult(intent, REQUEST_CODE_INSTALL_UNKNOWN_APP_SETTINGS)
    }

    private fun requestAppPermissions(permissionsToRequest: Array<String>) {
        ActivityCompat.requestPermissions(this, permissionsToRequest, REQUEST_CODE_APP_PERMISSIONS)
    }

    // get a list of permissions that haven't been granted
    private fun getPermissionsNotGranted() : List<String> {
        // Only fine location is checked, and only on API 26+, so below that the list is always
        // empty.
        val permissionsNotGranted = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        return permissionsNotGranted
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        var permissionsGranted = false
        var permissionsDeniedMessageId : Int? = null
        if (requestCode == REQUEST_CODE_APP_PERMISSIONS) {
            permissionsGranted = true
            // Example: if only location is denied, the message is location_permission_not_granted;
            // if two permissions are denied, the second finds an id already set and switches to
            // the generic message.
            for (idx in grantResults.indices) {
                if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false
                    // differentiate so that the denied message resource applies to how many permissions were denied
                    permissionsDeniedMessageId = if (permissionsDeniedMessageId != null) {
                        R.string.generic_permissions_not_granted
                    } else if (permissions[idx] == android.Manifest.permission.ACCESS_FINE_LOCATION) {
                        R.string.location_permission_not_granted
                    } else {
                        R.string.generic_permissions_not_granted
                    }
                }
            }
        }
        mLogger.info("onRequestPermissionsResult() needs permissionsGranted=$permissionsGranted, requestCode=$requestCode")
        // A grant moves on to the unknown-sources step; a denial records the flag and shows a
        // retry that re-checks which permissions are still missing.
        if (permissionsGranted) {
            if (requiresInstallPackagesPermission())
                requestInstallPackagesPermission()
        } else {
            mAppPermissionsDenied = true
            updateErrorSnackBar(permissionsDeniedMessageId!!, R.string.try_again) {
                mPermissionsNeeded = getPermissionsNotGranted().toTypedArray()
                requestAppPermissions(mPermissionsNeeded)
            }
        }
    }

    private fun initSnackBar() {
        // An indefinite snackbar stays until its action is used or it is dismissed; the empty text
        // is replaced by setText in each caller.
        errorSnackbar = Snackbar.make(coordinator_layout, "", Snackbar.LENGTH_INDEFINITE)
    }

    // Used for this installer's own package. OK opens the APK with ACTION_VIEW and read access to
    // the URI, and the result is routed to REQUEST_CODE_INSTALL.
    private fun updateReinstallWarningSnackBar(installationUri: Uri) {
        initSnackBar()
        errorSnackbar.setText(R.string.self_update_notice)
        errorSnackbar.setAction(R.string.ok) {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(installationUri, INSTALL_PACKAGE_TYPE)
            getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CODE_INSTALL)
        }
        errorSnackbar.show()
    }

    // Hides the install button; an action is attached only when both a title and a listener are
    // given.
    private fun updateErrorSnackBar(snackbarTextResId: Int, actionTitleResId: Int? = null, actionClickListener: ((View) -> Unit)? = null) {
        install_btn.visibility = View.GONE
        initSnackBar()
        errorSnackbar.setText(snackbarTextResId)
        if (actionTitleResId != null && actionClickListener != null) {
            errorSnackbar.setAction(actionTitleResId) {
                actionClickListener(it)
            }
        }
        errorSnackbar.show()
    }

    private fun dismissErrorSnackBar() {
        // On the first refresh no snackbar exists yet, so one is created to keep the lateinit
        // access from throwing.
        if (!::errorSnackbar.isInitialized) initSnackBar()
        errorSnackbar.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mLogger.info("onActivityResult() requestCode=$requestCode, resultCode=$resultCode")
        when (requestCode) {
            REQUEST_CODE_INSTALL -> {
                // Success needs RESULT_OK plus the EXTRA_INSTALL_RESULT extra, which the installer
                // adds because EXTRA_RETURN_RESULT was requested.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(Intent.EXTRA_INSTALL_RESULT)) {
                    mLogger.info("onActivityResult() install success for ${vm.currentlyActive?.name} ${vm.currentlyActive?.serverVersion}")
                    vm.continueUpdateAfterInstallation(AppInfo.Status.Succeeded)
                } else {
                    mLogger.info("${vm.currentlyActive?.name} ${vm.currentlyActive?.serverVersion} install failed or was canceled.")
                    vm.continueUpdateAfterInstallation(AppInfo.Status.InstallFailedOrCanceled)
                }
            }
            REQUEST_CODE_UNINSTALL -> {
                if (resultCode == Activity.RESULT_OK) {
                    mLogger.info("onActivityResult() uninstall success for ${vm.currentlyActive?.name} ${vm.currentlyActive?.installedVersion}")
                    // After a successful uninstall, the active app is marked Installing with
                    // action Install and the installation is restarted.
                    vm.setAppInfoStatus(AppInfo.Status.Installing)
                    vm.setAppInfoAction(AppInfo.Action.Install)
                    vm.beginInstallation()
                } else {
                    mLogger.info("${vm.currentlyActive?.name} ${vm.currentlyActive?.serverVersion} uninstall failed or was canceled.")
                    vm.setAppInfoStatus(AppInfo.Status.UninstallFailedOrCanceled)
                    // Setting this value triggers the non-cancellable dialog observer, whose OK
                    // button calls beginInstallation.
                    vm.installerAppUninstallFailedMessageLiveData.value = vm.currentlyActiveCancelMessage
                }
            }
            REQUEST_CODE_INSTALL_UNKNOWN_APP_SETTINGS -> {
                // After returning from settings, the grant is checked again; if it is still
                // missing, a snackbar offers to reopen the settings page.
                if (requiresInstallPackagesPermission()) {
                    updateErrorSnackBar(R.string.install_permission_not_granted, R.string.try_again) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            requestInstallPackagesPermission()
                        }
                    }
                }
            }
            REQUEST_CODE_SHARE_VIA_EMAIL -> {
                // revokeUriPermission with a target package exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    revokeUriPermission(
                        IssueReport.mAppClientPackageName,
                        IssueReport.mAttachment,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                IssueReport.mAppClientPackageName = null
                IssueReport.mAttachment = null
            }
            REQUEST_CODE_UNINSTALL_NOT_LICENSED -> {
                if (resultCode == Activity.RESULT_OK) {
                    mLogger.info("onActivityResult() uninstall not licensed success")
                    // Both outcomes are passed to the view model, which continues the sequence
                    // with the status given.
                    vm.continueUpdateAfterUninstall(AppInfo.Status.Uninstalled)
                } else {
                    mLogger.info("${vm.currentlyUninstalling?.name} ${vm.currentlyUninstalling?.serverVersion} uninstall failed or was canceled.")
                    vm.continueUpdateAfterUninstall(AppInfo.Status.UninstallFailedOrCanceled)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances of the activity.
         */
        val mLogger: ILog = LogManager.getLogger("AppListActivity")
        /**
         * Each request code must be distinct, since onActivityResult and
         * onRequestPermissionsResult route results only by these values.
         */
        const val REQUEST_CODE_APP_PERMISSIONS = 4
        const val REQUEST_CODE_INSTALL = 1
        const val REQUEST_CODE_UNINSTALL = 2
        const val REQUEST_CODE_INSTALL_UNKNOWN_APP_SETTINGS = 3
        const val REQUEST_CODE_SHARE_VIA_EMAIL = 5
        const val REQUEST_CODE_UNINSTALL_NOT_LICENSED = 6
        /**
         * Standard MIME type for an APK, used with both the install and the view intents.
         */
        const val INSTALL_PACKAGE_TYPE = "application/vnd.android.package-archive"
        const val APP_PERMISSIONS_DENIED = "APP_PERMISSIONS_DENIED"
    }
}
