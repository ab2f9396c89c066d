package com.lannezo.tpgszh

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.ui.activity.CustomerServiceActivity
import com.lannezo.tpgszh.ui.activity.VipListActivity
import com.lannezo.tpgszh.ui.activity.agreement.ClauseActivity
import com.lannezo.tpgszh.ui.activity.agreement.PrivateActivity
import com.lannezo.tpgszh.ui.activity.home.Home4Fragment
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.ui.activity.home.InformationActivity
import com.lannezo.tpgszh.utils.SaveUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.ApiServer
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Settings and the mine tab, checked against what the server stores as well as what the screens
 * show.
 */
class MineTest : AppTest() {

    /** The user as the server has it (api/user/detail). */
    private fun detail(token: String): JSONObject {
        // Asks the server directly, past the app, so checks see what was stored rather than what
        // was displayed.
        val http = URL(ApiConfig.requestUserDetail).openConnection() as HttpURLConnection
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
        return JSONObject(http.inputStream.reader().readText())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecyclerView.rows(): List<View> {
        // A RecyclerView in a test has no size until measured. Measuring 1080×4000 lays out every
        // row that fits. A row past 4000 px would have no holder, and the !! below would fail.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun RecyclerView.row(label: String) = rows().first { it.text(R.id.tvContent) == label }

    private fun RecyclerView.labels() = rows().map { it.text(R.id.tvContent) }

    private fun mineTab(): View {
        val home = launch<HomeActivity>()
        (home.findViewById<RadioGroup>(R.id.tabs_rg).getChildAt(2) as RadioButton).performClick()
        return home.supportFragmentManager.fragments.first { it is Home4Fragment }.requireView()
    }

    private fun confirm(button: String) {
        val positive = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(button, positive.text.toString())
        positive.performClick()
    }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()

    /** Asks for a code for [phone] in the dialog and reads it from the stand-in's SMS gateway. */
    private fun Dialog.requestCode(phone: String): String {
        type(R.id.phoneEdit, phone)
        tap(R.id.codeBtn)
        waitFor("the SMS code") { toast() == "获取验证码" }
        return ApiServer.smsCode(phone)!!
    }

    /**
     * "139" plus 8 digits (10_000_000 up to 99_999_998) gives 11 digits, e.g. 13912345678. It is
     * fresh each run, so a number bound by an earlier run is not reused.
     */
    private fun newPhone() = "139" + Random.nextInt(10_000_000, 99_999_999)

    private fun settings(): InformationActivity {
        signIn()
        // The bare prefix shows before the details come back. Any longer text means they have
        // arrived.
        return launch<InformationActivity>().also { s -> waitFor("the user's details") { s.text(R.id.name) != "昵称：" } }
    }

    @Test
    fun mineTabShowsTheMemberAndOpensItsRows() {
        // The expiry is in whole seconds plus 30 days, shown to the minute. Taking it from both
        // before and after member(30) covers a minute boundary crossed during that call.
        val from = System.currentTimeMillis() / 1000
        member(30)
        val ends = listOf(from, System.currentTimeMillis() / 1000)
            .map { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date((it + 30 * 86400L) * 1000)) }
        val name = detail(signIn()).getJSONObject("data").getString("name")
        val tab = mineTab()
        waitFor("the member's name and time") { tab.text(R.id.tvName) == "昵称：$name" && tab.text(R.id.tvTime) in ends }
        val rows = tab.findViewById<RecyclerView>(R.id.rvMine)
        for ((label, screen) in listOf("会员权益" to VipListActivity::class, "个性设置" to InformationActivity::class,
                "隐私协议" to PrivateActivity::class, "用户协议" to ClauseActivity::class, "联系客服" to CustomerServiceActivity::class)) {
            rows.row(label).performClick()
            // started() gives the class name of the started screen. The label names the failing
            // row.
            assertEquals(label, screen.java.name, started())
        }
    }

    @Test
    fun repliesAfterTheMineTabIsGoneChangeNothing() {
        grant()
        signIn()
        val photo = storage("DCIM/me.png").apply { writeBytes(ByteArray(64)) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val mine = home.get().supportFragmentManager.fragments.first { it is Home4Fragment } as Home4Fragment
        waitFor("the user's details") { mine.requireView().text(R.id.tvName).startsWith("昵称：") }
        // Pausing and resuming asks for the user a second time, and the upload a third. The last
        // replies can arrive after destroy.
        home.pause().resume() // asks for the user again
        mine.uploadPhoto(photo.path) // as the photo picker hands it on
        home.pause().stop().destroy()
        // Nothing else is asserted. Handling the three replies after the tab is gone must neither
        // throw nor stop them from being logged.
        waitFor("both replies") { ShadowLog.getLogsForTag("test").count { it.msg.startsWith("用户详情 data:") } == 3 }
    }

    @Test
    fun signsOutByTheRowOrTheIconAndInAgain() {
        signIn()
        val tab = mineTab()
        val rows = tab.findViewById<RecyclerView>(R.id.rvMine)
        waitFor("the exit row") { "退出账户" in rows.labels() }
        rows.row("退出账户").performClick()
        confirm("退出")
        waitFor("signed out") { tab.text(R.id.tvName) == "请先登录" }
        assertNull(SaveUtil.token)
        // The exit row shows only while signed in.
        assertFalse("退出账户" in rows.labels())

        // While signed out, tapping the user area signs in again.
        tab.findViewById<View>(R.id.lvInformation).performClick()
        waitFor("signed in again") { tab.text(R.id.tvName).startsWith("昵称：") }
        tab.findViewById<View>(R.id.logout).performClick()
        confirm("退出")
        waitFor("signed out by the icon") { tab.text(R.id.tvName) == "请先登录" }
    }

    @Test
    fun changesTheNickname() {
        val screen = settings()
        screen.tap(R.id.setName)
        val dialog = ShadowDialog.getLatestDialog()
        // The empty submission must be refused before any request is made.
        dialog.tap(R.id.btn)
        assertEquals("昵称不能为空", toast())
        // The random suffix makes the new name differ from the one left by earlier runs.
        val name = "小明" + Random.nextInt(1000)
        dialog.type(R.id.idEdit, name)
        dialog.tap(R.id.btn)
        waitFor("the new name") { screen.text(R.id.name) == "昵称：$name" }
        assertEquals(name, detail(SaveUtil.token!!).getJSONObject("data").getString("name"))
    }

    @Test
    fun bindsAPhoneWithTheSmsCode() {
        val screen = settings()
        screen.tap(R.id.setPhone)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.tap(R.id.btn)
        assertEquals("手机号不能为空", toast())
        val phone = newPhone()
        dialog.type(R.id.phoneEdit, phone)
        dialog.tap(R.id.btn)
        // Submitting a phone before a code has been requested is refused with its own toast.
        assertEquals("请先获取验证码", toast())
        dialog.type(R.id.codeEdit, dialog.requestCode(phone))
        dialog.tap(R.id.btn)
        waitFor("the bound phone") { screen.text(R.id.tvPhone) == phone }
        assertEquals(phone, detail(SaveUtil.token!!).getJSONObject("data").getString("mobile"))
    }

    @Test
    fun changesTheUserIdWithTheSmsCode() {
        val screen = settings()
        screen.tap(R.id.setId)
        val dialog = ShadowDialog.getLatestDialog()
        val id = "id" + Random.nextInt(1_000_000)
        dialog.type(R.id.idEdit, id)
        dialog.type(R.id.codeEdit, dialog.requestCode(newPhone()))
        dialog.tap(R.id.btn)
        waitFor("the new ID") { screen.text(R.id.tvId) == id }
    }

    @Test
    fun cancelsTheAccount() {
        val screen = settings()
        val token = SaveUtil.token!!
        screen.tap(R.id.cancellation)
        confirm("确定")
        waitFor("the screen to close") { screen.isFinishing }
        assertNull(SaveUtil.token)
        // The old token no longer finds the user: status 0.
        assertEquals(0, detail(token).getInt("status"))
    }
}
