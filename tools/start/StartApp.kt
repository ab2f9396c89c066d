package com.lannezo.tpgszh

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.utils.SaveUtil
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): the stand-in servers of stubs/servers on 127.0.0.1 (api.host, sdk.host), then
 * BaseApplication and the launcher activity under Robolectric; writes target/screenshots/home.png and prints
 * the texts on the screen. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            // StandIns is found by name through the system class loader and start is invoked as a
            // static method, so this class needs no compile-time reference to it.
            ClassLoader.getSystemClassLoader().loadClass("standin.StandIns").getMethod("start").invoke(null)
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass runs the tasks queued on the main looper, then sleeps so background work can
        // post more; past the deadline the test still goes on and prints signed in: false.
        while (SaveUtil.token == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // A decor view still sized 0x0 would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/home.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("signed in: " + (SaveUtil.token != null))
        println("screenshot: " + out.absolutePath)
        println("texts on the screen:")
        texts(decor).forEach { println("  $it") }
    }

    /**
     * Walks depth-first in child order: a hidden or off-screen view drops its whole subtree and
     * empty texts are skipped, so a visible Button labelled OK beside a GONE TextView gives [OK],
     * since Button is a TextView.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
