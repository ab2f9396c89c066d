/*
 * Handles a press in the VIP dialog for Cad2ImgActivity. It copies the level id and price into the
 * activity and sets the time to 1. When pay_version is 2 it shows the pop list; otherwise it
 * requests the channel and config. It then dismisses the dialog.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.app.Dialog

import com.lannezo.tpgszh.bean.FunctionBean
import com.lannezo.tpgszh.ui.view.VipDialog

class Cad2ImgVipClickListener(private val activity: Cad2ImgActivity,
    private val bean: FunctionBean) : VipDialog.OnClickListener {
    override fun onClick(id: String, dialog: Dialog) {
        activity.mId = bean.level_id
        activity.mMoney = bean.money
        activity.mTime = 1
        if (activity.pay_version==2){
            activity.showPopListView()
        }else{
            activity.requestChannel()
            activity.requestConfig(0,
                "sand"
            )
        }
        dialog.dismiss()
    }

}
