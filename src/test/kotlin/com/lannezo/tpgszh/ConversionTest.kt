package com.lannezo.tpgszh

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.ui.activity.file.Cad2ImgActivity
import com.lannezo.tpgszh.ui.activity.file.CadActivity
import com.lannezo.tpgszh.ui.activity.file.FileActivity
import com.lannezo.tpgszh.ui.activity.file.FileUploadActivity
import com.lannezo.tpgszh.ui.activity.file.FileZipActivity
import com.lannezo.tpgszh.ui.activity.file.IMGCompressActivity
import com.lannezo.tpgszh.ui.activity.file.Img2PdfActivity
import com.lannezo.tpgszh.ui.activity.file.ImgShowActivity
import com.lannezo.tpgszh.ui.activity.file.PDF2CADActivity
import com.lannezo.tpgszh.ui.activity.file.PDFActivity
import com.lannezo.tpgszh.ui.activity.file.PDFCompressActivity
import com.lannezo.tpgszh.ui.activity.file.PDFImgActivity
import com.lannezo.tpgszh.ui.activity.file.PDFRotateActivity
import com.lannezo.tpgszh.ui.activity.file.VideoCompressActivity
import com.lannezo.tpgszh.ui.activity.file.ZipShowActivity
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.SaveUtil
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/**
 * Each test drives one conversion screen against the conversion service and checks the file that
 * the result screen is handed.
 */
class ConversionTest : AppTest() {

    /** Taps the conversion screen's button and waits for the result screen the app opens. */
    private fun convert(screen: Activity): FileZipActivity {
        screen.tap(R.id.download)
        var next: Intent? = null
        // The wait also ends on the failure toast, so a failed conversion fails the assertion
        // below with that toast in its message instead of running out the wait.
        waitFor("the converted file") { next = shadowOf(app).nextStartedActivity; next != null || toast() == "转换失败" }
        assertNotNull("no result screen, toast: ${toast()}", next)
        assertEquals(FileZipActivity::class.java.name, next!!.component!!.className)
        // The result screen is built from the captured intent because nextStartedActivity has
        // already taken it off the queue.
        return org.robolectric.Robolectric.buildActivity(FileZipActivity::class.java, next).setup().get()
    }

    /** A member, and the conversion service's token HomeActivity fetches. */
    private fun memberWithServiceToken() {
        member()
        launch<HomeActivity>()
        // The conversion screens upload with this token, so the tests wait until HomeActivity has
        // stored it before opening one.
        waitFor("the conversion service's token") { SaveUtil.getSdkToken() != null }
    }

    /** [memberWithServiceToken], then the screen [T] for [function] on [file], as the pickers open it. */
    private inline fun <reified T : Activity> open(function: String, file: File, isPhoto: Boolean = false): T {
        memberWithServiceToken()
        // The function travels through SaveUtil, not the intent. The intent carries only the file
        // as FileInfo JSON and isPhoto.
        SaveUtil.setSdkType(function)
        return launch(Intent(app, T::class.java).putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(file))).putExtra("isPhoto", isPhoto))
    }

    /** The downloaded file the result screen shows. */
    private val FileZipActivity.file get() = File(Gson().fromJson(intent.getStringExtra("file"), FileInfo::class.java).filePath)

    private fun image(name: String, format: Bitmap.CompressFormat): File = storage(name).apply {
        // A 120×80 bitmap in one colour gives the size checks known numbers: width 120, and 120×80
        // after the PNG conversion.
        val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 30)) }
        outputStream().use { bitmap.compress(format, 90, it) }
    }

    private fun pages(file: File) = PDDocument.load(file).use { it.numberOfPages }

    @Test
    fun pdfToImagesFromTheHomeTab() {
        grant()
        // The text file is in the media store too, so a list of exactly one row shows that the
        // picker keeps to PDFs.
        mediaStore(pdf("Download/report.pdf", 3), storage("Download/notes.txt").apply { writeText("x".repeat(2000)) })
        member()
        val home = launch<HomeActivity>()
        home.tap(R.id.home_bt1)
        val files = follow<FileActivity>()
        val list = files.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.item).performClick()
        files.tap(R.id.download)
        val result = convert(follow<PDFImgActivity>())
        assertEquals("report.zip", result.text(R.id.file_name))
        result.tap(R.id.download)
        // peek leaves the intent queued so that follow can still take it.
        waitFor("the unzip") { shadowOf(app).peekNextStartedActivity() != null }
        val shown = follow<ZipShowActivity>()
        val pages = shown.findViewById<RecyclerView>(R.id.recyList).adapter!!.itemCount
        // One entry per page of the 3-page source.
        assertEquals(3, pages)
    }

    @Test
    fun pdfToTextGivesThePdfsText() {
        val result = convert(open<FileUploadActivity>("PDF转TXT", pdf("Download/doc.pdf", 2)))
        assertEquals("doc.txt", result.text(R.id.file_name))
        val text = result.file.readText()
        assertTrue(text, text.contains("Page 1") && text.contains("Page 2"))
    }

    @Test
    fun pdfToCadGivesADwg() {
        val source = pdf("Download/plan.pdf", 1)
        val result = convert(open<PDF2CADActivity>("PDF转CAD", source))
        assertEquals("plan.dwg", result.text(R.id.file_name))
        // The downloaded .dwg must hold exactly the uploaded bytes, byte for byte.
        assertArrayEquals(source.readBytes(), result.file.readBytes())
    }

    @Test
    fun pdfSplitByDefaultGivesOnePdfPerPage() {
        // 逐页拆分 is checked when the screen opens
        val result = convert(open<PDFActivity>("PDF拆分", pdf("Download/book.pdf", 3)))
        assertEquals("book.zip", result.text(R.id.file_name))
        ZipFile(result.file).use { zip ->
            val parts = zip.entries().toList().sortedBy { it.name }
            // Parts are named <name>_<page>.pdf and sorted as text. With 3 pages that matches page
            // order, but from 10 pages on "book_10" would sort before "book_2".
            assertEquals(listOf("book_1.pdf", "book_2.pdf", "book_3.pdf"), parts.map { it.name })
            parts.forEach { e -> assertEquals(1, PDDocument.load(zip.getInputStream(e)).use { it.numberOfPages }) }
        }
    }

    @Test
    fun pdfSplitByTheTypedPages() {
        val screen = open<PDFActivity>("PDF拆分", pdf("Download/book.pdf", 3))
        // Going to tab2, then tab1, then back to tab2 checks that the page field shows again after
        // tab1 has hidden it.
        screen.tap(R.id.tab2)
        screen.tap(R.id.tab1) // hides the page field
        screen.tap(R.id.tab2)
        val pages = screen.findViewById<EditText>(R.id.etContent)
        assertEquals(View.VISIBLE, pages.visibility)
        // "1-2,3" asks for two parts, pages 1–2 and page 3, hence page counts [2, 1] below.
        pages.setText("1-2,3")
        val result = convert(screen)
        ZipFile(result.file).use { zip ->
            assertEquals(listOf(2, 1), zip.entries().toList().sortedBy { it.name }.map { e -> PDDocument.load(zip.getInputStream(e)).use { it.numberOfPages } })
        }
    }

    @Test
    fun pdfRotate180TurnsEveryPage() {
        val screen = open<PDFRotateActivity>("PDF旋转", pdf("Download/scan.pdf", 2))
        screen.tap(R.id.tab3)
        val result = convert(screen)
        assertEquals("scan.pdf", result.text(R.id.file_name))
        // tab3 picks 180 degrees, and every page must carry it, not just the first.
        PDDocument.load(result.file).use { doc -> assertEquals(listOf(180, 180), doc.pages.map { it.rotation }) }
    }

    @Test
    fun pdfCompressAt30KeepsThePages() {
        val screen = open<PDFCompressActivity>("PDF压缩", pdf("Download/big.pdf", 3))
        // Only the page count is checked, since the compressed size depends on the service.
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 30
        val result = convert(screen)
        assertEquals("big.pdf", result.text(R.id.file_name))
        assertEquals(3, pages(result.file))
    }

    @Test
    fun imageToPdfGivesOnePage() {
        val result = convert(open<Img2PdfActivity>("图片转PDF", image("DCIM/photo.jpg", Bitmap.CompressFormat.JPEG), true))
        assertEquals("photo.pdf", result.text(R.id.file_name))
        assertEquals(1, pages(result.file))
    }

    @Test
    fun imageFormatToPngKeepsTheSize() {
        val screen = open<ImgShowActivity>("图片格式转换", image("DCIM/photo.jpg", Bitmap.CompressFormat.JPEG), true)
        screen.tap(R.id.format2)
        val result = convert(screen)
        assertEquals("photo.png", result.text(R.id.file_name))
        val png = ImageIO.read(result.file)
        assertEquals(listOf(120, 80), listOf(png.width, png.height))
        // The encoding is read from the file itself, so a JPEG merely renamed to .png would fail.
        assertEquals("png", ImageIO.getImageReaders(ImageIO.createImageInputStream(result.file)).next().formatName.lowercase())
    }

    @Test
    fun imageCompressGivesAJpeg() {
        val result = convert(open<IMGCompressActivity>("图片压缩", image("DCIM/shot.png", Bitmap.CompressFormat.PNG), true))
        // A PNG source comes back under .jpg, JPEG-encoded, with its width of 120 unchanged.
        assertEquals("shot.jpg", result.text(R.id.file_name))
        assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(result.file)).next().formatName.lowercase())
        assertEquals(120, ImageIO.read(result.file).width)
    }

    @Test
    fun videoCompressGivesAnMp4() {
        // it.toByte() wraps past 127, so the bytes run 0..127, -128..-1 repeatedly (index 200
        // gives -56). A truncated or shifted download shows in the comparison.
        val source = storage("DCIM/clip.mov").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val result = convert(open<VideoCompressActivity>("视频压缩", source, true))
        assertEquals("clip.mp4", result.text(R.id.file_name))
        assertArrayEquals(source.readBytes(), result.file.readBytes())
    }

    @Test
    fun cadToImagesGivesAZipWithTheDrawing() {
        val source = storage("Download/house.dwg").apply { writeText("AC1032 house drawing") }
        val result = convert(open<Cad2ImgActivity>("CAD转图片", source))
        assertEquals("house.zip", result.text(R.id.file_name))
        // A zip result offers to unzip on its main button.
        assertEquals("开始解压", result.text(R.id.download))
        ZipFile(result.file).use { zip -> assertEquals("AC1032 house drawing", zip.getInputStream(zip.getEntry("house.dwg")).reader().readText()) }
    }

    @Test
    fun cadVersionToDxf() {
        val screen = open<CadActivity>("CAD版本转换", storage("Download/house.dwg").apply { writeText("AC1032 house drawing") })
        screen.tap(R.id.format2)
        val result = convert(screen)
        assertEquals("house.dxf", result.text(R.id.file_name))
        assertEquals("AC1032 house drawing", result.file.readText())
    }

    @Test
    fun aRefusedUploadEndsTheSpinnerWithTheServiceMessage() {
        val doc = pdf("Download/doc.pdf", 1)
        val photo = image("DCIM/photo.jpg", Bitmap.CompressFormat.JPEG)
        val drawing = storage("Download/house.dwg").apply { writeText("AC1032 house drawing") }
        val clip = storage("DCIM/clip.mov").apply { writeBytes(ByteArray(4096)) }
        memberWithServiceToken()
        SaveUtil.setSdkToken("expired") // the conversion service no longer knows it
        // Every conversion screen is run with the same unknown token. Each must show the service's
        // message and close its loading dialog.
        for ((screen, function, file) in listOf(
                Triple(FileUploadActivity::class, "PDF转TXT", doc), Triple(PDF2CADActivity::class, "PDF转CAD", doc),
                Triple(PDFActivity::class, "PDF拆分", doc), Triple(PDFRotateActivity::class, "PDF旋转", doc),
                Triple(PDFCompressActivity::class, "PDF压缩", doc), Triple(PDFImgActivity::class, "PDF转图片", doc),
                Triple(Img2PdfActivity::class, "图片转PDF", photo), Triple(ImgShowActivity::class, "图片格式转换", photo),
                Triple(IMGCompressActivity::class, "图片压缩", photo), Triple(CadActivity::class, "CAD版本转换", drawing),
                Triple(Cad2ImgActivity::class, "CAD转图片", drawing), Triple(VideoCompressActivity::class, "视频压缩", clip))) {
            SaveUtil.setSdkType(function)
            ShadowToast.reset()
            val intent = Intent(app, screen.java).putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(file)))
            // Unlike open, no isPhoto extra is passed here.
            Robolectric.buildActivity(screen.java, intent).setup().get().tap(R.id.download)
            waitFor(function) { toast() == "invalid token" }
            // Showing the toast is not enough: the loading dialog must be gone too.
            assertFalse(function, ShadowDialog.getLatestDialog().isShowing)
        }
        // None of the twelve may reach a result screen.
        assertNull(started())
    }

    @Test
    fun unreadablePdfEndsInConversionFailed() {
        // Plain text under a .pdf name, which the conversion cannot read.
        val screen = open<FileUploadActivity>("PDF转TXT", storage("Download/fake.pdf").apply { writeText("not a pdf") })
        screen.tap(R.id.download)
        waitFor("the failure toast") { toast() == "转换失败" }
        assertNull(started())
    }
}
