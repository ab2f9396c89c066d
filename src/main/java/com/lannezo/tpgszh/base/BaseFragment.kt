/*
 * Base fragment that inflates the layout from layoutId() and then calls initData and initView once
 * the host activity is created. Subclasses supply those methods; start() is declared here but
 * never called. It gives two kinds of progress feedback. Toolbar helpers switch views found in the
 * host activity. A modal loading dialog and toasts are each kept in one field, so a new one
 * replaces the old one.
 */
package com.lannezo.tpgszh.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.utils.ObjectOperateLock
import com.mumu.dialog.MMLoading
import com.mumu.dialog.MMToast

abstract class BaseFragment : Fragment() {
    val TAG: String = this::class.java.simpleName
    private var mmLoading: MMLoading? = null
    private var mmToast: MMToast? = null
    /**
     * lazy creates the lock on first use, and each fragment instance gets its own lock.
     */
    val operateLock by lazy { ObjectOperateLock() }

    abstract fun start()

    // 获取布局 id
    abstract fun layoutId(): Int

    // 初始化数据
    abstract fun initData()

    // 初始化界面
    abstract fun initView()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initData runs before initView, so initView can use data that is already loaded. Both run
        // after onCreateView, so the view already exists.
        initData()
        initView()
    }

    open fun showLoading1() {
        // Hides the toolbar title and shows the loading image. If the fragment is detached or the
        // ids are missing, the ?. calls make this do nothing.
        activity?.findViewById<TextView>(R.id.toolbar_title)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.toolbar_loading)?.visibility = View.VISIBLE

    }

    open fun hideLoading1() {
        activity?.findViewById<TextView>(R.id.toolbar_title)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.toolbar_loading)?.visibility = View.GONE
        // Stops any animation started on the loading image elsewhere, so it does not keep running
        // while hidden.
        activity?.findViewById<ImageView>(R.id.toolbar_loading)?.clearAnimation()
    }

    open fun isLoading(): Boolean {
        // Returns false when detached or when the view is missing, because null is never equal to
        // VISIBLE.
        return activity?.findViewById<ImageView>(R.id.toolbar_loading)?.visibility == View.VISIBLE
    }

    open fun showSearchLoading() {
        activity?.findViewById<ImageView>(R.id.toolbar_subtitle_image)?.visibility = View.GONE
    }

    open fun hideSearchLoading() {
        activity?.findViewById<ImageView>(R.id.toolbar_subtitle_image)?.visibility = View.VISIBLE
    }

    open fun showLoading(context: Context?) {
        // Dismisses any earlier dialog before the field is overwritten, so an old dialog is not
        // left on screen.
        mmLoading?.dismiss()
        mmLoading = MMLoading.Builder(context)
                .setMessage("加载中...")
                .setCancelable(false)
                .setCancelOutside(false)
                .create()
        mmLoading!!.show()
    }

    open fun showLoading(context: Context?, msg: String?) {
        mmLoading?.dismiss()
        mmLoading = MMLoading.Builder(context)
            .setMessage(msg)
            .setCancelable(false)
            .setCancelOutside(false)
            .create()
        mmLoading!!.show()
    }

    open fun hideLoading() {
        // The isShowing check makes hideLoading do nothing if it is called twice or before any
        // showLoading.
        if (mmLoading != null && mmLoading!!.isShowing) {
            mmLoading?.dismiss()
        }
    }

    open fun showToastSuccess(context: Context?, msg: String?) {
        // Cancels the current toast so a quick new message replaces it instead of waiting behind
        // it.
        mmToast?.cancel()
        mmToast = MMToast.Builder(context)
                .setMessage(msg)
                .setSuccess(true)
                .create()
        mmToast?.show()
    }

    open fun showToastFailure(context: Context?, msg: String?) {
        mmToast?.cancel()
        mmToast = MMToast.Builder(context)
                .setMessage(msg)
                .setSuccess(false)
                .create()
        mmToast?.show()
    }
}
