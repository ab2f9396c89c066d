/*
 * Drives the home screen, the function catalogue and the file picker under Robolectric, and checks
 * which screen each tap starts, what "file" extra it carries and which label it leaves in
 * SaveUtil.sdkType. Started screens are read back from the shadow application's record of started
 * intents. Tests clear that record before the taps they check, so that screens started during
 * setup are not taken for the result. The RecyclerView helpers force a layout at a fixed size
 * before reading rows, because a list that was never measured has no view holders to look up.
 */
package com.lannezo.tpgszh

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lannezo.tpgszh.bean.FileInfo
import com.lannezo.tpgszh.ui.activity.home.InformationActivity
import com.lannezo.tpgszh.ui.activity.VipActivity
import com.lannezo.tpgszh.ui.activity.VipListActivity
import com.lannezo.tpgszh.ui.activity.file.FileActivity
import com.lannezo.tpgszh.ui.activity.file.FunctionActivity
import com.lannezo.tpgszh.ui.activity.file.Img2PdfActivity
import com.lannezo.tpgszh.ui.activity.file.ImgShowActivity
import com.lannezo.tpgszh.ui.activity.file.PDFImgActivity
import com.lannezo.tpgszh.ui.activity.home.Home1Fragment
import com.lannezo.tpgszh.ui.activity.home.Home3Fragment
import com.lannezo.tpgszh.ui.activity.home.HomeActivity
import com.lannezo.tpgszh.utils.SaveUtil
import com.rain.crow.PhotoPickActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class NavigationTest : AppTest() {

    /**
     * Takes and removes the next recorded start, so consecutive calls step through the started
     * screens. A null becomes an AssertionError, so a tap that started nothing fails at once.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no screen was started")

    /**
     * Only intents from a picker carry a FileInfo serialised to JSON under "file". This decodes it
     * and keeps just the path, for comparison with absolutePath. Intents to FileActivity carry a
     * bare type name there instead, and would not decode.
     */
    private fun Intent.file(): String = Gson().fromJson(getStringExtra("file"), FileInfo::class.java).filePath

    /**
     * Looks for a fragment of type F among those the activity's fragment manager holds. first
     * throws NoSuchElementException when none has been added, and requireView throws when it has
     * no view yet.
     */
    private inline fun <reified F : Fragment> HomeActivity.page(): View =
        supportFragmentManager.fragments.first { it is F }.requireView()

    /**
     * Lays the list out at 1080 by 4000 pixels so that rows exist before a holder is looked up. A
     * position that is beyond that height, or outside the adapter (such as -1), gives no holder,
     * and the !! throws.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the text of view id at every adapter position, in adapter order. Each row call lays
     * the list out again, and all positions must fit within the 4000-pixel height.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /**
     * Writes a 40 by 30 PNG, so the file decodes as a real image.
     */
    private fun image(name: String): File = storage(name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Picks the first image in the photo picker the app opened. */
    private fun pickFirst() {
        val picker = follow<PhotoPickActivity>()
        val grid = picker.findViewById<GridView>(android.R.id.list)
        // Clicks position 0 through the adapter's own view, with id 0. The tests that use this
        // store a single image, so which one comes first does not matter.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
    }

    /** Taps a function of the catalogue: category [category] on the left, then [function] on the right. */
    private fun choose(page: View, category: String, function: String) {
        val left = page.findViewById<RecyclerView>(R.id.recyclerView)
        // The category is tapped on its text view, and the right-hand list is read only after that
        // tap. A label that is missing gives indexOf -1, which row() turns into a failure instead
        // of a silent miss.
        left.row(left.texts(R.id.tvContent).indexOf(category)).findViewById<View>(R.id.tvContent).performClick()
        val right = page.findViewById<RecyclerView>(R.id.functionList)
        right.row(right.texts(R.id.tvContent).indexOf(function)).findViewById<View>(R.id.item).performClick()
    }

    @Test
    fun homeQuickActionsLeadToTheirPickers() {
        grant()
        val photo = image("DCIM/photo.png")
        mediaStore(photo)
        val home = launch<HomeActivity>()
        signIn()
        val tab = home.page<Home1Fragment>()
        // Cleared after sign-in, so that next() below sees only the screens these taps start.
        shadowOf(app).clearNextStartedActivities()
        // Each quick button opens FileActivity with a bare type name as "file" and sets the
        // function label. For example, home_bt1 gives "pdf" and "PDF转图片".
        for ((id, type, function) in listOf(
            Triple(R.id.home_bt1, "pdf", "PDF转图片"), Triple(R.id.home_bt2, "pdf", "文档阅读"),
            Triple(R.id.functionLayout1, "cad", "CAD转图片"), Triple(R.id.functionLayout3, "word", "Word转图片"),
            Triple(R.id.functionLayout4, "xls", "Excel转图片"))) {
            tab.findViewById<View>(id).performClick()
            val intent = next()
            assertEquals(FileActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getStringExtra("file"))
            assertEquals(function, SaveUtil.sdkType)
        }
        tab.findViewById<View>(R.id.home_bt3).performClick()
        assertEquals(FunctionActivity::class.java.name, started())
        tab.findViewById<View>(R.id.go_vip).performClick()
        assertEquals(VipListActivity::class.java.name, started())
        tab.findViewById<View>(R.id.set_up).performClick()
        assertEquals(InformationActivity::class.java.name, started())

        // functionLayout2 goes through the photo picker instead. The label is set first; the
        // picked photo then reaches Img2PdfActivity as a JSON FileInfo whose path must be the one
        // stored above.
        tab.findViewById<View>(R.id.functionLayout2).performClick()
        assertEquals("图片转PDF", SaveUtil.sdkType)
        pickFirst()
        val intent = next()
        assertEquals(Img2PdfActivity::class.java.name, intent.component!!.className)
        assertEquals(photo.absolutePath, intent.file())
    }

    @Test
    fun catalogueOpensTheFunctionsPickerForAMember() {
        grant()
        mediaStore(image("DCIM/shot.png"))
        member()
        val home = launch<HomeActivity>()
        // The condition is SaveUtil.vipType, so the taps below run as a member. For comparison, a
        // non-member in libraryTabSendsANonMemberToTheVipOffer ends at VipActivity.
        waitFor("the membership") { SaveUtil.vipType }
        home.tap(R.id.home_bt3)
        // The decor view serves as the page for choose(), which finds both lists by id inside it.
        val catalogue = follow<FunctionActivity>().window.decorView
        choose(catalogue, "CAD转换", "CAD转图片")
        val intent = next()
        assertEquals(FileActivity::class.java.name, intent.component!!.className)
        assertEquals("cad", intent.getStringExtra("file"))
        assertEquals("CAD转图片", SaveUtil.sdkType)

        // next() already took the CAD intent, so this call reads only the TXT choice's start.
        choose(catalogue, "其他转PDF", "TXT转PDF")
        assertEquals("txt", next().getStringExtra("file"))
        // Image format conversion goes through the photo picker and then to ImgShowActivity, not
        // to FileActivity.
        choose(catalogue, "图片转换", "图片格式转换")
        pickFirst()
        assertEquals(ImgShowActivity::class.java.name, started())
    }

    @Test
    fun libraryTabSendsANonMemberToTheVipOffer() {
        member(-1)
        val home = launch<HomeActivity>()
        signIn()
        (home.findViewById<RadioGroup>(R.id.tabs_rg).getChildAt(1) as RadioButton).performClick()
        // Cleared after the tab switch, so the screen counted is only the one the catalogue tap
        // starts.
        shadowOf(app).clearNextStartedActivities()
        choose(home.page<Home3Fragment>(), "PDF转其他", "PDF转Word")
        assertEquals(VipActivity::class.java.name, started())
    }

    @Test
    fun filePickerListsFiltersAndOpensTheConversion() {
        grant()
        val invoice = pdf("Download/invoice.pdf", 3)
        // Only report.pdf, invoice.pdf and notes.txt are handed to mediaStore. The two pdfs
        // written under the wx and qq folders are not, yet they are expected on their own tabs
        // below.
        mediaStore(pdf("Download/report.pdf", 3), invoice, storage("Download/notes.txt").apply { writeText("x".repeat(2000)) })
        pdf("Android/data/com.tencent.mm/MicroMsg/Download/wx-plan.pdf", 1)
        pdf("tencent/QQfile_recv/qq-map.pdf", 1)
        val home = launch<HomeActivity>()
        home.tap(R.id.home_bt1)
        val files = follow<FileActivity>()
        val all = files.findViewById<RecyclerView>(R.id.recycler)
        // For the home_bt1 route, the all list shows only the pdfs, in this order, and leaves out
        // the 2000-byte txt file.
        assertEquals(listOf("report.pdf", "invoice.pdf"), all.texts(R.id.tvTitle))
        files.tap(R.id.wx)
        assertEquals(listOf("wx-plan.pdf"), files.findViewById<RecyclerView>(R.id.wxRV).texts(R.id.tvTitle))
        files.tap(R.id.qq)
        assertEquals(listOf("qq-map.pdf"), files.findViewById<RecyclerView>(R.id.qqRV).texts(R.id.tvTitle))
        // Returns to the all tab, whose list the search and the selection below act on.
        files.tap(R.id.all)

        // Tapped before any row is selected, so this checks the guard for an empty selection.
        files.tap(R.id.download)
        assertEquals("请选择文件", toast())
        // Typing "inv" filters the same RecyclerView by name and leaves invoice.pdf at position 0,
        // which the next line selects.
        files.findViewById<EditText>(R.id.etContent).setText("inv")
        assertEquals(listOf("invoice.pdf"), all.texts(R.id.tvTitle))
        all.row(0).findViewById<View>(R.id.item).performClick()
        files.tap(R.id.download)
        // A pdf chosen on the home_bt1 route goes on to PDFImgActivity, carrying the chosen file
        // as JSON.
        val intent = next()
        assertEquals(PDFImgActivity::class.java.name, intent.component!!.className)
        assertEquals(invoice.absolutePath, intent.file())
    }

    @Test
    fun imagePickerSearchKeepsToTheImages() {
        grant()
        mediaStore(image("DCIM/cat.png"), image("DCIM/dog.png"))
        // Launched directly with the type "img", the picker must list both PNGs, and the search
        // must narrow them by name.
        val files = launch<FileActivity>(Intent(app, FileActivity::class.java).putExtra("file", "img"))
        val all = files.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("cat.png", "dog.png"), all.texts(R.id.tvTitle))
        files.findViewById<EditText>(R.id.etContent).setText("dog")
        assertEquals(listOf("dog.png"), all.texts(R.id.tvTitle))
    }
}
