/*
 * Shows a titled list of issue types from report_issue_type_labels and passes the chosen label
 * string to onResult.
 */
package com.dorderix.mobileinstaller.common.views

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorderix.mobileinstaller.R
import android.os.Bundle

class IssueTypeDialogFragment : DialogFragment() {

    /**
     * A null callback makes a selection do nothing. The callback is not restored when the fragment
     * is recreated.
     */
    var onResult: ((String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached.
        val context: Context = activity!!
        // Use the Builder class for convenient dialog construction.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.report_issue_type_label)
            .setItems(R.array.report_issue_type_labels) { _, which ->
                val issueType = resources.getStringArray(R.array.report_issue_type_labels)[which]
                onResult?.invoke(issueType)
            }
        // Create the AlertDialog object and return it.
        return builder.create()
    }
}
