/*
 * Checks the ID-binding dialog's fields. If all are filled, it closes the dialog and passes
 * InformationActivity.setID a JSON request holding the saved token, phone, code, message id and ID
 * code.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.app.Dialog
import com.lannezo.tpgszh.ui.view.EditDialog
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.isNotNull
import com.lannezo.tpgszh.utils.toast
import org.json.JSONObject

class InformationIdClickListener(private val activity: InformationActivity) : EditDialog.OnClickListener {
    override fun onClick(id: String, phone: String, code: String, codeKey: String, dialog: Dialog) {
        // Checks run in field order and stop at the first empty field, so only one toast appears;
        // the dialog closes only after every check passes.
        if (!isNotNull(id)) {
            toast(activity, "ID不能为空")
            return
        }
        if (!isNotNull(phone)) {
            toast(activity, "手机号不能为空")
            return
        }
        if (!isNotNull(codeKey)) {
            toast(activity, "请先获取验证码")
            return
        }
        if (!isNotNull(code)) {
            toast(activity, "验证码不能为空")
            return
        }
        dialog.dismiss()
        val json = JSONObject()
        // Keys are the request's field names: codeKey is sent as msg_id and id as id_code.
        json.put("token", SaveUtil.getToken())
        json.put("mobile", phone)
        json.put("code", code)
        json.put("msg_id", codeKey)
        json.put("id_code", id)
        activity.setID(json)
    }
}
