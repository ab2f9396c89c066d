/*
 * Hosts the app's three main pages in a ViewPager driven by a bottom RadioGroup, and starts a
 * member request and an SDK login during setup. initData sets the title, hides the toolbar and
 * sends the token request. initView builds the title and fragment lists and links the pager to the
 * tab group. The tab listener and the page listener keep each other in step, using one index for
 * the title, the radio child and the page, so all three must stay in the same order. Activity
 * results go only to the first page.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.constant.SdkApiConfig
import com.lannezo.tpgszh.utils.OkHttpUtils
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject

class HomeActivity : BaseActivity() {

    private var permissionFlag = true
    private var pos = 0

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fades the activity in and out instead of using the default window transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun initData() {
        toolbar_title.text = "图片格式转换line大师"
        requestMember()
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // The toolbar starts hidden because the first tab, shown at start, has no toolbar; only
        // tab index 1 makes it visible again.
        toolbar.visibility = View.GONE
        getSdkToken()

    }

    override fun onResume() {
        super.onResume()
        // Repeats the member request each time the activity returns to the foreground, so coming
        // back from another screen refreshes it.
        requestMember()
    }

    private fun getSdkToken(){
        val jsonObject = JSONObject()
        jsonObject.put("email","sdk-user@example.com")
        jsonObject.put("password","YOUR_SDK_PASSWORD")
        // Posts a JSON body with email and password fields to the SDK login endpoint;
        // SdkTokenCallback parses the reply and saves the token through SaveUtil.
        OkHttpUtils.getInstance().postJson(SdkApiConfig.loginToken,jsonObject.toString(),SdkTokenCallback())
    }

    override fun initView() {

        // Matched by index with fragments and radio children: position 1 shows the title 文件库 and
        // the second fragment, and checks the second radio button.
        titleList = ArrayList()
        titleList.add("图片格式转换line大师")
        titleList.add("文件库")
        titleList.add("我的")

        fragments = ArrayList()
        fragments.add(testFragment1)
        fragments.add(testFragment2)
        fragments.add(testFragment4)

        mTabRadioGroup = tabs_rg
        viewPager = vp2_fragment
        mTabRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener)
        vp2_fragment.setNoScroll(true)
        viewPager.adapter = MainPagerAdapter()
        viewPager.offscreenPageLimit = fragments.size /*防止被回收,但是耗内存*/
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {}
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
            override fun onPageSelected(position: Int) {
                // pos records the last selected page; the cast requires the RadioGroup child at
                // this index to be a RadioButton.
                pos = position
                toolbar_title.text =  titleList[position]
                (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
            }
        })

    }

    // 底部 Tab 选择事件
    private val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        val count = group.childCount
        if (count > 0) {
            for (i in 0 until count) {
                // Finds the checked button's index among the group's children and uses it as the
                // page number; the loop stops at the first match.
                if (group.getChildAt(i).id == checkedId) {
                    // When onPageSelected checks a radio button, control comes back here and sets
                    // currentItem to the page already shown.
                    viewPager.currentItem = i
                    when (i) {
                        0 -> toolbar.visibility = View.GONE
                        // Only the file library tab shows the toolbar, with a white background and
                        // its go_vip and set_up views hidden.
                        1 -> {
                            toolbar.visibility = View.VISIBLE
                            go_vip.visibility = View.GONE
                            set_up.visibility = View.GONE
                            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                        }
                        2 -> toolbar.visibility = View.GONE
                    }
                    break
                }
            }
        }
    }


    // 主页面的 Fragment Pager Adapter
    inner class MainPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        /**
         * Returns one of the prebuilt fragments; any position outside 0 to 2 falls back to the
         * first page.
         */
        override fun getItem(position: Int): Fragment {
            /*用position 判断不准确，当改变了数组fragments顺序，会出问题*/
            return when (position) {
                0 -> testFragment1
                1 -> testFragment2
                2 -> testFragment4
                else -> testFragment1
            }
        }
        override fun getCount(): Int {
            // Three, from the list filled in initView before this adapter is attached.
            return fragments.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Pages are kept alive, so nothing is destroyed here
        }
    }

    // Fragment 页面切换监听
    private val mPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(arg0: Int) {}
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
        override fun onPageSelected(position: Int) {
            pos = position
            toolbar_title.text =  titleList[position]
            (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewPager.removeOnPageChangeListener(mPageChangeListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first page receives the forwarded result, after the base handling; the other
        // pages never see it.
        testFragment1.onActivityResult(requestCode, resultCode, data)
    }



    override fun start() {

    }

    override fun layoutId(): Int = R.layout.activity_home

    private var PERMISSION_STATUS = 0
    /**
     * Created once with the activity; the same instances fill the fragments list, and getItem
     * always returns one of them.
     */
    private var testFragment1: Home1Fragment = Home1Fragment.newInstance()
    private var testFragment2: Home3Fragment = Home3Fragment.newInstance()

    private var testFragment4: Home4Fragment = Home4Fragment.newInstance()
    /**
     * Filled in initView, so reading these lateinit fields before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var mTabRadioGroup: RadioGroup
    private lateinit var viewPager: ViewPager
    private lateinit var titleList: MutableList<String>

}
