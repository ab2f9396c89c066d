/*
 * Shows the membership tiers as a vertical list of two image rows and opens VipActivity for the
 * tapped tier. The overridden hooks come from BaseActivity: layoutId supplies the screen, initView
 * wires the toolbar and RecyclerView, initData fills the rows, and start calls getList. mList
 * holds the rows and is handed to mAdapter. The adapter is created with the activity, so the order
 * in which initView and initData run does not affect whether it exists.
 */
package com.lannezo.tpgszh.ui.activity

import android.content.Intent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.bean.PublicBean
import com.lannezo.tpgszh.ui.adapter.VipListAdapter
import com.lannezo.tpgszh.utils.click
import kotlinx.android.synthetic.main.activity_vip_list.*

class VipListActivity : BaseActivity() {
    private var mAdapter = VipListAdapter()
    private val mList =ArrayList<PublicBean>()
    override fun layoutId(): Int {
        return R.layout.activity_vip_list
    }

    override fun initData() {
        initList()
    }

    override fun initView() {
        setTop("会员中心")
        toolbar_left_image_back?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.black_back2))
        toolbar?.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_color))
        toolbar_left_image_back?.setVisibility(View.VISIBLE)
        toolbar_left_image_back.click {
            onBackPressed()
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler!!.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : VipListAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: PublicBean, data: Boolean) {
                // The zero-based row position becomes a one-based string extra, so the first image
                // sends level "1" and the second sends "2".
                startActivity(Intent(this@VipListActivity,VipActivity::class.java).putExtra("level",""+(pos+1)))
            }

        })
    }

    override fun start() {
        getList()
    }


    private fun getList() {


    }

    fun initList(){
        // Clearing first means a repeated call shows two rows, not four.
        mList.clear()
        mList.add(PublicBean(R.drawable.vip_list1))
        mList.add(PublicBean(R.drawable.vip_list2))
        mAdapter.setList(mList)
    }
}
