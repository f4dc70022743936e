package com.dorderix.mobileinstaller.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import com.dorderix.mobile.logging.LoggingHelper
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.MobileInstallerFileProvider
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.receivers.AppChooserReceiver
import java.text.DateFormat

/**
 * Sends an email containing information about an issue reported by the user.
 *
 * @param mContext ([Context]) The [Context] used to build and send the report.
 * @param mDescription (*[String]*) A *[String]* describing the reported issue.
 * @param mIssueType (*[String]*) A *[String]* representing the type of issue that was reported.
 */
class IssueReport(private val mContext: Context, private val mDescription: String, private val mIssueType: String) {

    /**
     * Constructor that accepts just an issue type.
     * @param issueType ([String])
     */
    constructor(issueType: String) : this(MobileInstallerApplication.getApplicationInstance(), StringUtils.STRING_EMPTY, issueType)

    /**
     * These fields are shared by every IssueReport instance; mAttachment keeps the attachment last
     * passed to an email client.
     */
    companion object {
        var mAppClientPackageName: String? = null
        const val DEFAULT_EMAIL_RECIPIENT = "issue-reports@support.example"
        const val ACTION_APP_SELECTED = "ACTION_APP_SELECTED"

        var mAttachment: Uri? = null
    }

    // File to be attached to the email.
    private val mFileToAttach = LoggingHelper.getFileLogWriter().getZippedLogsFile(mContext)

    /**
     * Registered in createAppChooser and unregistered in appClientIntent; an ACTION_APP_SELECTED
     * broadcast builds the client intent.
     */
    private var appChooserChildReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            populateAppClient()
        }
    }

    /**
     * Gets the [Intent] used to create the App Choice Screen.
     *
     * @return ([Intent]) that contains all of the necessary data to populate an email app.
     */
    private val appChooserIntent: Intent
        get() {
            // ACTION_SENDTO with a bare mailto: URI restricts matching apps to email clients.
            return Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, recipients)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
                // No stream extra is added when there is no zipped log file.
                attachment?.let {
                    putExtra(Intent.EXTRA_STREAM, it)
                }
            }
        }

    /**
     * Get the [Intent] used to populate the email app.
     *
     * @return ([Intent]) that contains all the necessary data to populate the email app.
     */
    private val appClientIntent: Intent
        get() {
            // Grants read access on the log attachment to the package chosen earlier, so that
            // email client can open the content URI.
            mContext.grantUriPermission(
                    mAppClientPackageName, this.attachment,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            mAttachment = this.attachment
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so this getter only works once after each createAppChooser call.
            mContext.unregisterReceiver(appChooserChildReceiver)
            return appChooserIntent
        }

    /**
     * Get the [IntentSender] used to report the chosen email app.
     *
     * @return ([IntentSender]) that notifies [AppChooserReceiver] after the user chooses an app.
     */
    private val intentSender: IntentSender
    get() {
            val intent = Intent(mContext, AppChooserReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every report reuse one PendingIntent,
            // replacing its extras. Mutable, or the chooser's EXTRA_CHOSEN_COMPONENT is not filled in.
            val pendingIntent = PendingIntent.getBroadcast(
                    mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            return pendingIntent.intentSender
        }

    /**
     * Accesses the recipient email addresses from the shared preferences.
     */
    private val recipients: Array<String?>
    get() {
            // Falls back to DEFAULT_EMAIL_RECIPIENT when the key is absent; the stored string
            // always becomes one array element.
            val sharedPrefs = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
            return arrayOf(sharedPrefs.getString(
                    MobileInstallerApplication.ISSUE_REPORT_EMAIL_ADDRESSES_PREF,
                    DEFAULT_EMAIL_RECIPIENT
            )
            )
        }

    /** Build a subject line for the email based upon the application name. */
    private val subject: String
        get() = mContext.getString(R.string.report_issue_subject,
                mContext.getString(R.string.app_name)
            )

    /**
     * Creates the body for the email.
     */
    private val text: CharSequence
        get() {
            val messageBuilder = SpannableStringBuilder()

            // The customer and device identifiers are reported only when present and not blank.
            MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE).getString(
                    MobileInstallerApplication.CUSTOMER_ID_PREF,
                    null
                )?.let {
                    // Report the customer identifier.
                    if (it.trim().length > 0) {
                        messageBuilder.append(formatLabelAndText(R.string.report_issue_customer_id, it))
                    }
                }

            MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE).getString(
                    MobileInstallerApplication.DEVICE_ID_PREF,
                    null
                )?.let {
                    // Report the device identifier.
                    if (it.trim().length > 0) {
                        messageBuilder.append(formatLabelAndText(R.string.report_issue_device_id, it))
                    }
                }

            messageBuilder.append(formatLabelAndText(R.string.report_issue_type_message, mIssueType))

            // Report the time at which the report was created.
            var timeStamp: String = DateFormat.getInstance().format(Clock.currentGMT())
            // DateFormat.getInstance() formats in the device's default locale and time zone, not
            // GMT.
            messageBuilder.append(formatLabelAndText(R.string.report_issue_timestamp, timeStamp))

            // Report the version of the software.
            messageBuilder.append(formatLabelAndText(R.string.report_issue_software_version,
                            MobileInstallerApplication.getApplicationInstance().getSoftwareVersion()
            ))

            // Report the version of the operating system.
            var osVersion: String = System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")"
            messageBuilder.append(formatLabelAndText(R.string.report_issue_os_version, osVersion))

            // Report the SDK version of the operating system.
            messageBuilder.append(formatLabelAndText(R.string.report_issue_os_api_level, Build.VERSION.SDK_INT.toString()))

            // Report the name that the device was designed with.
            messageBuilder.append(formatLabelAndText(R.string.report_issue_device, Build.DEVICE))

            // Report the model of the device.
            val deviceModel: String = Build.MODEL + " (" + Build.PRODUCT + ")"
            messageBuilder.append(formatLabelAndText(R.string.report_issue_model, deviceModel))

            messageBuilder.append(formatLabelAndText(R.string.report_issue_description, mDescription))
            // toString() drops any spans; the body is sent as plain text.
            return messageBuilder.toString()
        }

    /**
     * The URI to the logs to include in the attachment.
     *
     * @return *[Uri]* that corresponds to the zipped log files.
     */
    private val attachment: Uri?
    get() = mFileToAttach?.let { MobileInstallerFileProvider.getUriForFile(it) }

    /**
     * Formats a label and text for the email body.
     *
     * @param labelId *[Int]* representing the resource identifier of the label which describes the contents of [text]
     * @param text *[CharSequence]* containing the text to display in the body.
     *
     * @return *[CharSequence]* containing the label and text.
     */
    private fun formatLabelAndText(labelId: Int, text: CharSequence?): CharSequence? {
        // Produces one body line, for example "Device: abc\n" for a label of "Device" and text
        // "abc".
        val builder = SpannableStringBuilder()
        builder.append(mContext.getString(labelId))
        builder.append(": ")
        builder.append(text)
        builder.append("\n")
        return builder
    }

    /**
     * Creates an App Chooser with email client filters.
     *
     * @return App Chooser [Intent]
     */
    fun createAppChooser(): Intent {
        // Must be registered before the chooser is shown so the selection broadcast reaches
        // populateAppClient.
        mContext.registerReceiver(appChooserChildReceiver, IntentFilter(ACTION_APP_SELECTED))
        return Intent.createChooser(appChooserIntent, mContext.getString(R.string.report_issue_chooser_title), intentSender)
    }

    /**
     * Populates the Support Email client.
     *
     * @return A support email client [Intent].
     */
    fun populateAppClient(): Intent {
        // This second chooser has no IntentSender, so no further selection callback follows.
        return Intent.createChooser(appClientIntent, mContext.getString(R.string.report_issue_chooser_title))
    }
}
