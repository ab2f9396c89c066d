/*
 * Opens the simpler screens one at a time and checks what each shows or sends. These are the
 * agreement pages in their WebView, the customer service texts, feedback through ApiServer, video
 * playback of a given path, and a sign-in that leads to HomeActivity. page() reads the last URL
 * the shadow WebView was given, which is the address requested, not what was rendered.
 */
package com.lannezo.tpgszh

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.VideoView
import com.lannezo.tpgszh.ui.activity.CustomerServiceActivity
import com.lannezo.tpgszh.ui.activity.FeedbackActivity
import com.lannezo.tpgszh.ui.activity.PlayVideoActivity
import com.lannezo.tpgszh.ui.activity.agreement.ClauseActivity
import com.lannezo.tpgszh.ui.activity.agreement.PrivateActivity
import com.lannezo.tpgszh.ui.activity.agreement.VipAgreementActivity
import com.lannezo.tpgszh.ui.activity.agreement.VipExchangeCodeActivity
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.ui.activity.login.LoginActivity
import com.lannezo.tpgszh.utils.AgreementUtil
import com.lannezo.tpgszh.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.ApiServer

class ScreensTest : AppTest() {

    private fun page(screen: Activity): String = shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun agreementPagesLoadTheirAssets() {
        val pages = mapOf(
            launch<ClauseActivity>() to AgreementUtil.getClause(app),
            launch<PrivateActivity>() to AgreementUtil.getPrivate(app),
            launch<VipAgreementActivity>() to AgreementUtil.getVipAgreement(app),
            launch<VipExchangeCodeActivity>() to AgreementUtil.getVipExchangeCode(app))
        // Four distinct URLs, so no two agreement screens share a page.
        assertEquals(4, pages.values.toSet().size)
        pages.forEach { (screen, url) ->
            assertEquals(url, page(screen))
            assertTrue(url, url.startsWith("file:///android_asset/"))
            // Strips the asset prefix and opens the file through AssetManager. A missing asset
            // throws, and an empty one fails the check.
            assertTrue(url, app.assets.open(url.removePrefix("file:///android_asset/")).use { it.readBytes() }.isNotEmpty())
        }
    }

    @Test
    fun customerServiceShowsMailAndHours() {
        val screen = launch<CustomerServiceActivity>()
        assertTrue(screen.text(R.id.tvEmail).contains("support@mail.example"))
        assertTrue(screen.text(R.id.tvTime).contains("9:00-18:00"))
    }

    @Test
    fun feedbackNeedsTextAndReachesTheServer() {
        signIn()
        val screen = launch<FeedbackActivity>()
        screen.tap(R.id.btnSubmit)
        // Empty text must stop at a toast and keep the screen open.
        assertEquals("请输入内容", toast())
        assertFalse(screen.isFinishing)

        // nanoTime makes the text unique, so finding it among ApiServer's feedbacks proves that
        // this submission arrived, not an earlier one.
        val text = "转换后的文件打不开 " + System.nanoTime()
        screen.findViewById<EditText>(R.id.etContent).setText(text)
        screen.tap(R.id.btnSubmit)
        waitFor("the feedback to be sent") { screen.isFinishing }
        assertTrue(ApiServer.feedbacks().contains(text))
    }

    @Test
    fun videoPlayerPlaysTheFile() {
        grant()
        val video = storage("Movies/clip.mp4").apply { writeBytes(ByteArray(64)) }
        val screen = launch<PlayVideoActivity>(Intent(app, PlayVideoActivity::class.java).putExtra("url", video.absolutePath))
        // The path from the "url" extra must reach the VideoView unchanged.
        assertEquals(video.absolutePath, shadowOf(screen.findViewById<VideoView>(R.id.videoView)).videoPath)
    }

    @Test
    fun loginSignsInAndOpensHome() {
        val token = signIn()
        // Clears the token that signIn returned, so the login tap must obtain one again, and it
        // must equal the first.
        SaveUtil.token = null
        val screen = launch<LoginActivity>()
        screen.tap(R.id.btnLogin)
        waitFor("the sign-in") { screen.isFinishing }
        assertEquals(token, SaveUtil.token)
        assertEquals(HomeActivity::class.java.name, started())
    }
}
