/*
 * Runs a single paid use as a non-member. With sdkType set to PDF转Word and a one-page pdf passed
 * as JSON FileInfo, the download tap must show a price dialog quoting 2.9. The pay button must add
 * exactly one order on ApiServer and end on the 订单未支付 toast. After the dialog is dismissed, a
 * second tap must bring up a new dialog, so the unpaid order unlocks nothing.
 */
package com.lannezo.tpgszh

import android.content.Intent
import android.widget.Button
import com.google.gson.Gson
import com.lannezo.tpgszh.ui.activity.file.FileUploadActivity
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import standin.ApiServer

class PayTest : AppTest() {

    @Test
    fun nonMemberIsOfferedASingleUseThatStaysUnpaid() {
        member(-1)
        SaveUtil.setSdkType("PDF转Word")
        val intent = Intent(app, FileUploadActivity::class.java)
            .putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(pdf("a.pdf", 1))))
        val screen = launch<FileUploadActivity>(intent)
        // Counted before the tap, so the order that the pay button creates shows up as one more.
        val orders = ApiServer.orders().size
        screen.tap(R.id.download)
        waitFor("the price of one use") { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.btnPay) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.tvPrice).text.contains("2.9"))
        dialog.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the cashier's answer") { toast()?.startsWith("订单未支付") == true }
        assertEquals(orders + 1, ApiServer.orders().size)
        dialog.dismiss()
        screen.tap(R.id.download)
        waitFor("the price check again") { ShadowDialog.getLatestDialog() !== dialog }
    }
}
