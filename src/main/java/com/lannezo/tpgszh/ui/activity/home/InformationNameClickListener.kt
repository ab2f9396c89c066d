/*
 * Takes a new nickname from the edit dialog, which carries the name in its id field, and passes it
 * to InformationActivity.editName.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.app.Dialog
import com.lannezo.tpgszh.ui.view.EditDialog
import com.lannezo.tpgszh.utils.isNotNull
import com.lannezo.tpgszh.utils.toast

class InformationNameClickListener(private val activity: InformationActivity) : EditDialog.OnClickListener {
    override fun onClick(id: String, phone: String, code: String, codeKey: String, dialog: Dialog) {
        if (!isNotNull(id)) {
            toast(activity, "昵称不能为空")
            return
        }
        // An empty name keeps the dialog open; otherwise editName runs before the dialog closes.
        activity.editName(id)
        dialog.dismiss()
    }
}
