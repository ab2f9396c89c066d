/*
 * Builds a two-list function menu. initData fills a category list and eight function lists, and
 * initView binds the categories to a ListAdapter and the current function list to one shared
 * FunctionAdapter. Tapping a category moves the single selection flag to that row, tracked through
 * num. It also swaps the FunctionAdapter's data to the list whose label matches the tapped text.
 * The adapters are handed the lists that initData fills, so those lists must be filled before
 * initView binds them.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.os.Environment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseFragment
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.ui.adapter.FunctionAdapter
import com.lannezo.tpgszh.ui.adapter.ListAdapter
import com.lannezo.tpgszh.utils.BooleanUtil

class Home3Fragment : BaseFragment() {

    companion object {
        fun newInstance(): Home3Fragment {
            return Home3Fragment()
        }
    }
    /**
     * Index of the selected row in list. It starts at 0 to match the "我常用" entry that is created
     * with isSelected true, so the first tap on another row clears that entry.
     */
    private var num: Int = 0;
    /**
     * One function list per category. Each PublicBean here pairs a drawable icon with the label
     * that is shown.
     */
    private val recommendList = ArrayList<PublicBean>()
    private val otherList = ArrayList<PublicBean>()
    private val pdfList = ArrayList<PublicBean>()
    private val fileList = ArrayList<PublicBean>()
    private val ImgList = ArrayList<PublicBean>()
    private val CadList = ArrayList<PublicBean>()
    private val bookList = ArrayList<PublicBean>()
    private val compressList = ArrayList<PublicBean>()
    /**
     * Category rows. Their labels double as the keys of the when in initView, so renaming one here
     * needs the same change there.
     */
    private val list = ArrayList<PublicBean>()
    /**
     * A single adapter is reused for every category, and only its data is replaced when a category
     * is tapped.
     */
    private val recommendAdapter = FunctionAdapter()

    override fun layoutId(): Int {
        return R.layout.layout_home_3
    }

    override fun start() {

    }

    override fun initData() {
        // Only the first category starts selected. This matches num = 0 and the recommendList that
        // initView shows first.
        list.add(PublicBean("我常用",true))
        list.add(PublicBean("PDF转其他",false))
        list.add(PublicBean("其他转PDF",false))
        list.add(PublicBean("PDF处理",false))
        list.add(PublicBean("图片转换",false))
        list.add(PublicBean("文件压缩",false))
        list.add(PublicBean("CAD转换",false))
        list.add(PublicBean("电子书转换",false))

        // A label can appear in several lists, such as "PDF压缩" here and in compressList, so
        // entries are not unique across categories.
        recommendList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转CAD"))
        recommendList.add(PublicBean(R.drawable.home_bt_pdf,"PDF压缩"))
        recommendList.add(PublicBean(R.drawable.home_bt_img,"图片格式转换"))
        recommendList.add(PublicBean(R.drawable.home_bt_img,"图片压缩"))
        recommendList.add(PublicBean(R.drawable.home_bt_cad,"CAD转PDF"))

        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转Word"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转图片"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转PPT"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转Excel"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转TXT"))
        otherList.add(PublicBean(R.drawable.home_bt_pdf,"PDF转Html"))

        pdfList.add(PublicBean(R.drawable.home_bt_word,"Word转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_img,"图片转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_ppt,"PPT转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_xls,"Excel转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_txt,"TXT转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_xps,"XPS转PDF"))
        pdfList.add(PublicBean(R.drawable.home_bt_doc,"WPS转PDF"))

        fileList.add(PublicBean(R.drawable.home_bt_pdf,"PDF拆分"))
        fileList.add(PublicBean(R.drawable.home_bt_zip,"文件解压"))
        fileList.add(PublicBean(R.drawable.home_bt_txt,"文档阅读"))
        fileList.add(PublicBean(R.drawable.home_bt_pdf,"PDF图片获取"))
        fileList.add(PublicBean(R.drawable.home_bt_pdf,"PDF旋转"))

        ImgList.add(PublicBean(R.drawable.home_bt_word,"Word转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_xls,"Excel转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_ppt,"PPT转图片"))
        ImgList.add(PublicBean(R.drawable.home_bt_img,"图片格式转换"))

        compressList.add(PublicBean(R.drawable.home_bt_ppt,"PPT压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_video,"视频压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_word,"Word压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_img,"图片压缩"))
        compressList.add(PublicBean(R.drawable.home_bt_pdf,"PDF压缩"))

        CadList.add(PublicBean(R.drawable.home_bt_cad,"CAD转PDF"))
        CadList.add(PublicBean(R.drawable.home_bt_cad,"PDF转CAD"))
        CadList.add(PublicBean(R.drawable.home_bt_cad,"CAD转图片"))
        CadList.add(PublicBean(R.drawable.home_bt_cad,"CAD版本转换"))
        CadList.add(PublicBean(R.drawable.home_bt_cad,"CAD转DWF"))

        bookList.add(PublicBean(R.drawable.home_bt_book,"电子书转TXT"))
        bookList.add(PublicBean(R.drawable.home_bt_book,"电子书转Word"))
        bookList.add(PublicBean(R.drawable.home_bt_book,"电子书转PDF"))

    }

    override fun initView() {
        val oldPdfFilePath = Environment.getExternalStorageDirectory().path+"/Android/data/com.tencent.mm/MicroMsg/Download";
        var MicroPdfFilePath = BooleanUtil.getFilesAllName("/tencent/micromsg/download/","pdf");
        var oldPdfFilePathName = BooleanUtil.getFilesAllName(oldPdfFilePath,"pdf");

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(activity).apply {
                orientation = RecyclerView.VERTICAL
            }
        val mAdapter = ListAdapter()
        // The category adapter works on this same list, so flipping isSelected on its beans below
        // changes what the rows show after a refresh.
        mAdapter.setList(list)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.setOnItemClickListener(object : ListAdapter.OnItemClickListener {
            // pos is the tapped row and data is its label. The selection state is driven by pos,
            // and the function list shown is driven by data.
            override fun onItemClick(pos: Int, item: PublicBean, data: String) {

                // Example: with num 0, a tap on row 2 clears list[0], sets list[2] and makes num
                // 2. Tapping the row that is already selected just keeps it set, so one row stays
                // selected.
                if (num == -1 || num == pos) {
                    list[pos].isSelected = true
                } else {
                    list[num].isSelected = false
                    list[pos].isSelected = true
                }
                num = pos;
                // A full refresh redraws both the row that was cleared and the row that was newly
                // set.
                mAdapter.notifyDataSetChanged()
                // The match is on the label text, not on pos, so the order of list in initData
                // need not follow these branches. A label with no branch leaves the previous
                // function list showing, even though the selection has already moved.
                when (data){
                    "我常用" -> {
                        recommendAdapter.setList(recommendList)
                    }
                    "PDF转其他" ->{
                        recommendAdapter.setList(otherList)
                    }
                    "其他转PDF" ->{
                        recommendAdapter.setList(pdfList)
                    }
                    "PDF处理" ->{
                        recommendAdapter.setList(fileList)
                    }
                    "图片转换" ->{
                        recommendAdapter.setList(ImgList)
                    }
                    "CAD转换" ->{
                        recommendAdapter.setList(CadList)
                    }
                    "电子书转换" ->{
                        recommendAdapter.setList(bookList)
                    }
                    "文件压缩" -> {
                        recommendAdapter.setList(compressList)
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.functionList).layoutManager =
            LinearLayoutManager(activity).apply {
                orientation = RecyclerView.VERTICAL
            }
        // The "我常用" functions are shown at start, matching the category that is preselected.
        recommendAdapter.setList(recommendList)
        requireView().findViewById<RecyclerView>(R.id.functionList).adapter = recommendAdapter
        // activity!! throws if the fragment is not attached when initView runs.
        recommendAdapter.setActivity(activity!!)
    }
}
