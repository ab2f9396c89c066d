/*
 * Follows a non-member through the VIP centre. VipListActivity lists two levels, and each row
 * starts VipActivity with "level" set to its position plus one. Each level loads its own prices,
 * card names, rights and remarks. A purchase adds one order on ApiServer, ends unpaid and leaves
 * SaveUtil.vipType false. A forced true is then cleared by the home screen's membership check.
 */
package com.lannezo.tpgszh

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.ui.activity.VipActivity
import com.lannezo.tpgszh.ui.activity.VipListActivity
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ApiServer

class VipTest : AppTest() {

    private fun openLevel(list: VipListActivity, pos: Int): VipActivity {
        val rows = list.findViewById<RecyclerView>(R.id.recycler)
        rows.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.rl_main).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VipActivity::class.java.name, intent.component?.className)
        assertEquals("${pos + 1}", intent.getStringExtra("level"))
        // Robolectric only records the start, so the screen is built from the recorded intent and
        // taken through setup here.
        return Robolectric.buildActivity(VipActivity::class.java, intent).setup().get()
    }

    @Test
    fun vipCentreShowsLevelsAndAPurchaseEndsUnpaid() {
        member(-1)
        val list = launch<VipListActivity>()
        assertEquals(2, list.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)

        val week = openLevel(list, 1)
        // "￥--" is the placeholder until the prices arrive. Level 2 has three cards, at 9.9, 49.9
        // and 88.
        waitFor("the level 2 prices") { week.text(R.id.newPrice1) != "￥--" }
        assertEquals(listOf("￥9.9", "￥49.9", "￥88"), listOf(R.id.newPrice1, R.id.newPrice2, R.id.newPrice3).map { week.text(it) })
        assertEquals(listOf("周卡", "半年卡", "年卡"), listOf(R.id.newDay1, R.id.newDay2, R.id.newDay3).map { week.text(it) })

        val vip = openLevel(list, 0)
        waitFor("the level 1 prices") { vip.text(R.id.newPrice1) != "￥--" }
        assertEquals("￥19.9 月卡", vip.text(R.id.newPrice1) + " " + vip.text(R.id.newDay1))
        assertTrue(vip.findViewById<RecyclerView>(R.id.rvRights).adapter!!.itemCount > 0)
        assertTrue(vip.findViewById<RecyclerView>(R.id.rvRemark).adapter!!.itemCount > 0)
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.payWX).visibility)
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.payAlipay).visibility)

        val orders = ApiServer.orders().size
        vip.tap(R.id.btnNewPurchase)
        // The condition first dismisses a question dialog through its cancel button, if one is
        // shown, and then holds once the unpaid toast appears.
        waitFor("the question or the cashier") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvCancel)?.let { if (it.isShown) it.performClick() }
            toast()?.startsWith("订单未支付") == true
        }
        // A purchase attempt adds one order even when it stays unpaid.
        assertEquals(orders + 1, ApiServer.orders().size)

        assertFalse(SaveUtil.vipType)
        SaveUtil.vipType = true // the server's answer to the home screen's membership check must clear it
        launch<HomeActivity>()
        waitFor("the membership check") { !SaveUtil.vipType }
    }
}
