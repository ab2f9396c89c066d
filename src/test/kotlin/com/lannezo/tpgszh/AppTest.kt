package com.lannezo.tpgszh

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.lannezo.tpgszh.utils.SaveUtil
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import standin.ApiServer
import java.io.File

/** The app under Robolectric with the stand-in servers of stubs/servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = standin.StandIns.start()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    // FileProvider keeps its roots in a static cache; each test has a new external storage folder (a device's stays put)
    @Before
    fun freshFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The device sign-in BaseApplication started; the same device is the same user in every test. */
    fun signIn(): String {
        waitFor("the device sign-in") { SaveUtil.token != null }
        return SaveUtil.token!!
    }

    /** Membership for [days] from now (negative: ended). */
    fun member(days: Int = 30) = ApiServer.makeMember(signIn(), days)

    /** The device grants storage (all files) and camera access. */
    fun grant() {
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Opens the screen the app started last, checking that it is [T]. */
    inline fun <reified T : Activity> follow(): T {
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no screen was started")
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    fun started(): String? = shadowOf(app).nextStartedActivity?.component?.className

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    fun storage(name: String): File = File(Environment.getExternalStorageDirectory(), name).apply { parentFile?.mkdirs() }

    fun pdf(name: String, pages: Int): File {
        val file = storage(name)
        PDDocument().use { doc ->
            repeat(pages) { i ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 24f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("Page ${i + 1}")
                    it.endText()
                }
            }
            doc.save(file)
        }
        return file
    }

    /** The device's MediaStore, holding [files]: answers the app's queries, filtered by its LIKE '%.ext' clauses. */
    fun mediaStore(vararg files: File) {
        MediaStoreStandIn.files = files.toList()
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
    }

    class MediaStoreStandIn : ContentProvider() {
        companion object {
            var files = listOf<File>()
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val extensions = Regex("LIKE '%(\\.\\w+)'").findAll(selection ?: "").map { it.groupValues[1] }.toList()
            val columns = projection ?: arrayOf("_data")
            val cursor = MatrixCursor(columns)
            files.filter { f -> extensions.isEmpty() || extensions.any { f.name.endsWith(it) } }.forEachIndexed { i, f ->
                cursor.addRow(columns.map {
                    when (it) {
                        "_id" -> i + 1
                        "_data" -> f.absolutePath
                        "_size" -> f.length()
                        "_display_name" -> f.name
                        else -> null
                    }
                })
            }
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
