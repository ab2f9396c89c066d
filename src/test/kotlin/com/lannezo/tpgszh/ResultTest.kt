/*
 * Checks the screens that receive a finished result or an archive: FileZipActivity for a result,
 * ZipActivity for a local zip, ZipShowActivity for the unpacked entries, and WebViewActivity for
 * reading images and pdfs. Inputs are written to storage by the helpers here and passed as
 * FileInfo JSON under "file"; results also carry "type", "path" and "isPhoto". A "zip" result
 * offers unzipping, while the pdf and mp4 results here offer a preview in WebViewActivity or
 * PlayVideoActivity. unzip() is the step shared by both zip screens.
 */
package com.lannezo.tpgszh

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lannezo.tpgszh.ui.activity.PlayVideoActivity
import com.lannezo.tpgszh.ui.activity.file.FileZipActivity
import com.lannezo.tpgszh.ui.activity.file.WebViewActivity
import com.lannezo.tpgszh.ui.activity.file.ZipActivity
import com.lannezo.tpgszh.ui.activity.file.ZipShowActivity
import com.lannezo.tpgszh.utils.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ResultTest : AppTest() {

    /**
     * Writes a real zip with one entry per pair: the name as given, folders included, and the
     * bytes as its content. The content is only zeros, because only names and counts are checked.
     */
    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File {
        val file = storage(name)
        ZipOutputStream(file.outputStream()).use { z ->
            entries.forEach { (n, data) -> z.putNextEntry(ZipEntry(n)); z.write(data); z.closeEntry() }
        }
        return file
    }

    /**
     * An 80 by 20 PNG in solid red. The 4:1 shape and the colour let documentReading check that
     * the reader shows this very bitmap with its ratio kept.
     */
    private fun png(name: String): File = storage(name).apply {
        val red = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun fileExtra(file: File) = Gson().toJson(FileUtil.getFileInfoFromFile(file))

    /**
     * Builds the intent a finished conversion would send to FileZipActivity. isPhoto is false
     * unless asked.
     */
    private fun result(file: File, type: String, isPhoto: Boolean = false) = Intent(app, FileZipActivity::class.java)
        .putExtra("file", fileExtra(file)).putExtra("type", type)
        .putExtra("path", "http://127.0.0.1/result/" + file.name).putExtra("isPhoto", isPhoto)

    private fun rows(list: RecyclerView) = list.adapter!!.itemCount

    private fun tapRow(screen: ZipShowActivity, pos: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.recyList)
        // Unlike the helper in NavigationTest, this does not lay the list out first, so it relies
        // on the activity's own layout having made the holder.
        list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.layoutView).performClick()
    }

    /** Taps 开始解压: the unzip runs off the main thread, behind the loading dialog, which then closes. */
    private fun unzip(screen: Activity) {
        screen.tap(R.id.download)
        // If the unzip finished inside the tap, the dialog would already be closed or the next
        // screen already started, and one of these two checks would fail.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, started())
        waitFor("the unzip") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun zipResultUnzipsIntoTheListAndShares() {
        grant()
        val file = zip("lannezo/down/pages.zip", "p1.jpg" to ByteArray(10), "p2.jpg" to ByteArray(20), "p3.jpg" to ByteArray(30))
        val screen = launch<FileZipActivity>(result(file, "zip"))
        assertEquals("开始解压", screen.text(R.id.download))
        assertEquals("pages.zip", screen.text(R.id.file_name))

        // Share wraps an ACTION_SEND in a chooser. Its stream must be a content uri of the app's
        // FileProvider.
        screen.tap(R.id.share)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.lannezo.tpgszh.fileprovider", uri.authority)
        // With a null projection, FileProvider answers with the _display_name and _size columns of
        // the file behind the uri. These must match the zip's name and exact byte length.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("pages.zip", it.getString(it.getColumnIndexOrThrow("_display_name")))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow("_size")))
        }

        // Unzipping the three-entry archive must lead to ZipShowActivity with one row per entry.
        unzip(screen)
        val shown = follow<ZipShowActivity>()
        assertEquals(3, rows(shown.findViewById(R.id.recyList)))
    }

    @Test
    fun otherResultOpensItsPreview() {
        grant()
        val file = pdf("lannezo/down/report.pdf", 1)
        val screen = launch<FileZipActivity>(result(file, "pdf"))
        assertEquals("点击预览", screen.text(R.id.download))
        screen.tap(R.id.download)
        val preview = follow<WebViewActivity>()
        // The pdf is loaded through the bundled pdf.html asset, with the file's absolute path as
        // the query string after "?".
        assertEquals("file:///android_asset/pdf.html?" + file.absolutePath,
            shadowOf(preview.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        val video = storage("lannezo/down/clip.mp4").apply { writeBytes(ByteArray(64)) }
        launch<FileZipActivity>(result(video, "mp4")).tap(R.id.download)
        assertEquals(PlayVideoActivity::class.java.name, started())
        // An mp4 result starts only the in-app player; null means no second intent, such as a
        // system viewer, was recorded.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun damagedZipIsReportedAsAnError() {
        grant()
        // Plain text under a .zip name cannot be opened as an archive. Both zip screens must then
        // show 解压出错 on the button and start no screen.
        val bad = storage("lannezo/down/broken.zip").apply { writeText("not a zip") }
        val local = launch<ZipActivity>(Intent(app, ZipActivity::class.java).putExtra("file", fileExtra(bad)))
        unzip(local)
        assertEquals("解压出错", local.text(R.id.download))
        assertEquals(null, started())

        // The same broken file, passed as a result, must reach the same error state through
        // FileZipActivity.
        val result = launch<FileZipActivity>(result(bad, "zip"))
        unzip(result)
        assertEquals("解压出错", result.text(R.id.download))
        assertEquals(null, started())
    }

    @Test
    fun localZipUnzipsAndItsFilesOpen() {
        grant()
        // One entry sits inside a folder. Row 0 later opens the pdf reader, so that entry is
        // listed as a file, not as its folder.
        val file = zip("Download/bundle.zip", "doc/a.pdf" to ByteArray(100), "notes.txt" to "hello".toByteArray(), "video.mp4" to ByteArray(64))
        val screen = launch<ZipActivity>(Intent(app, ZipActivity::class.java).putExtra("file", fileExtra(file)).putExtra("isPhoto", false))
        assertEquals("开始解压", screen.text(R.id.download))
        unzip(screen)
        val shown = follow<ZipShowActivity>()
        // ZipActivity must finish itself once it hands over to ZipShowActivity.
        assertTrue(screen.isFinishing)
        assertEquals(3, rows(shown.findViewById(R.id.recyList)))

        // Rows follow the archive order. The pdf opens the in-app reader; the txt goes to the
        // system as ACTION_VIEW with a FileProvider uri typed text/plain; the mp4 goes only to
        // PlayVideoActivity.
        tapRow(shown, 0) // doc/a.pdf
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        tapRow(shown, 1) // notes.txt
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.lannezo.tpgszh.fileprovider", view.data?.authority)
        assertEquals("text/plain", view.type)
        tapRow(shown, 2) // video.mp4: the app's own player only
        assertEquals(PlayVideoActivity::class.java.name, started())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun documentReadingShowsImagesAndPdfs() {
        grant()
        val image = png("Pictures/shot.png")
        val reader = launch<WebViewActivity>(Intent(app, WebViewActivity::class.java).putExtra("file", fileExtra(image)))
        val img = reader.findViewById<ImageView>(R.id.img)
        waitFor("the image") { img.drawable != null }
        val shown = (img.drawable as BitmapDrawable).bitmap
        // The written image is 80 by 20, so width equals 4 times height under any scaling that
        // keeps the ratio. Pixel (1,1) still being red shows it is the same picture.
        assertEquals(4 * shown.height, shown.width)
        assertEquals(Color.RED, shown.getPixel(1, 1))
        assertEquals(View.GONE, reader.findViewById<View>(R.id.webview).visibility)

        val doc = pdf("Download/book.pdf", 2)
        val pdfReader = launch<WebViewActivity>(Intent(app, WebViewActivity::class.java).putExtra("file", fileExtra(doc)))
        val url = shadowOf(pdfReader.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertEquals("file:///android_asset/pdf.html?" + doc.absolutePath, url)
        val settings = pdfReader.findViewById<WebView>(R.id.webview).settings
        // pdf.html, opened from a file URL, may read other file URLs such as the path in its
        // query, but universal access stays off.
        assertFalse(settings.allowUniversalAccessFromFileURLs)
        assertTrue(settings.allowFileAccessFromFileURLs)
        assertEquals(View.GONE, pdfReader.findViewById<View>(R.id.img).visibility)
        // The URL above is compared only as a string, so this checks that the asset exists and is
        // not empty.
        assertTrue(app.assets.open("pdf.html").use { it.readBytes() }.isNotEmpty())
    }
}
