package com.lannezo.tpgszh

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lannezo.tpgszh.base.BaseApplication
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The home screen has three tabs, and the toolbar shows only on the second.
 */
class HomeTest : AppTest() {

    @Test
    fun startsSignedInWithThreeTabs() {
        assertTrue(app is BaseApplication)
        val home = launch<HomeActivity>()
        signIn()
        val pager = home.findViewById<ViewPager>(R.id.vp2_fragment)
        val tabs = home.findViewById<RadioGroup>(R.id.tabs_rg)
        val toolbar = home.findViewById<View>(R.id.toolbar)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(View.GONE, toolbar.visibility)

        (tabs.getChildAt(1) as RadioButton).performClick()
        waitFor("the second tab") { pager.currentItem == 1 }
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("文件库", home.text(R.id.toolbar_title))
        // The library tab's list has 8 rows.
        assertEquals(8, home.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        (tabs.getChildAt(2) as RadioButton).performClick()
        waitFor("the mine tab") { pager.currentItem == 2 }
        assertEquals(View.GONE, toolbar.visibility)
        // The name arrives after a request and differs per user, so only the prefix is awaited.
        waitFor("the user's name") { home.text(R.id.tvName).startsWith("昵称：") }
    }
}
