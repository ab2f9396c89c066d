package com.lannezo.tpgszh

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.ui.activity.file.FileActivity
import com.lannezo.tpgszh.ui.activity.file.FileZipActivity
import com.lannezo.tpgszh.ui.activity.file.PDFImgActivity
import com.lannezo.tpgszh.ui.activity.file.ZipShowActivity
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConversionTest : AppTest() {

    /** Taps the conversion screen's button and waits for the result screen the app opens. */
    private fun convert(screen: Activity): FileZipActivity {
        screen.tap(R.id.download)
        var next: android.content.Intent? = null
        waitFor("the converted file") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(FileZipActivity::class.java.name, next!!.component!!.className)
        return org.robolectric.Robolectric.buildActivity(FileZipActivity::class.java, next).setup().get()
    }

    @Test
    fun pdfToImagesFromTheHomeTab() {
        grant()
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
        val shown = follow<ZipShowActivity>()
        val pages = shown.findViewById<RecyclerView>(R.id.recyList).adapter!!.itemCount
        assertEquals(3, pages)
    }
}
