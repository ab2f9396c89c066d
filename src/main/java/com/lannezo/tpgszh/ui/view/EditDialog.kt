/*
 * Wraps a Dialog holding a fixed form with id, phone and code fields, configured through setters
 * that return the same instance so calls can be chained. The constructor inflates the layout and
 * binds every view at once, so setters may be called right away and show() used last. The code
 * button sends an HTTP request for a verification code, stores the msg_id that comes back and
 * starts a 60-second countdown that disables the button. The confirm button hides the keyboard,
 * reads the three fields and passes them, with the stored msg_id and the dialog, to the registered
 * OnClickListener.
 */
package com.lannezo.tpgszh.ui.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.Display
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.base.BaseApplication
import com.lannezo.tpgszh.bean.ValidationResponse
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.utils.APKVersionCodeUtils
import com.lannezo.tpgszh.utils.Logger
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.isNotNull
import com.lannezo.tpgszh.utils.click
import com.google.gson.Gson

import java.util.HashMap

import org.json.JSONObject

class EditDialog(private val activity: BaseActivity) {

    private var display: Display = activity.window.windowManager.defaultDisplay

    private lateinit var dialog: Dialog
    private lateinit var title: TextView
    private lateinit var idTitle: TextView
    private lateinit var phoneTitle: TextView
    private lateinit var codeTitle: TextView
    private lateinit var codeBtn: TextView
    private lateinit var desTv: TextView
    private lateinit var btn: TextView

    private lateinit var idEdit: EditText
    private lateinit var phoneEdit: EditText
    private lateinit var codeEdit: EditText

    private lateinit var idLin: ConstraintLayout
    private lateinit var phoneLin: ConstraintLayout
    private lateinit var codeLin: ConstraintLayout
    private lateinit var titleLin: RelativeLayout
    private lateinit var btLin: LinearLayout

    /**
     * Message id from the last code request whose response passed the msg_id check; it stays empty
     * until then and is passed to the listener as codeKey.
     */
    private var msg_id: String = ""
    /**
     * Optional receiver of the confirm action; while it is null, pressing confirm only hides the
     * keyboard and captures the fields.
     */
    var mOnClickListener: OnClickListener? = null
    /**
     * Last captured field values; the confirm click overwrites them with trimmed text, and the
     * code request also refreshes phoneStr on success.
     */
    private var idStr = ""
    private var phoneStr = ""
    private var codeStr = ""
    private lateinit var contexts: Context;

    /**
     * Receives the three trimmed inputs, the stored msg_id as codeKey, and the Dialog itself so
     * the receiver decides when to dismiss.
     */
    interface OnClickListener {
        fun onClick(id: String, phone: String, code: String, codeKey: String, dialog: Dialog)
    }

    /**
     * Every lateinit view is assigned here, so no setter can reach an uninitialized property once
     * the constructor returns.
     */
    init {
        build(activity)
    }

    @SuppressLint("InflateParams", "CutPasteId")
    private fun build(context: Context): EditDialog {
        this.contexts = context

        dialog = Dialog(context, R.style.AlertDialogStyle)
        dialog.setContentView(R.layout.view_edit_dialog)

        title = dialog.findViewById(com.rain.crow.R.id.title)
        idTitle = dialog.findViewById(R.id.idTitle)
        phoneTitle = dialog.findViewById(R.id.phoneTitle)
        codeTitle = dialog.findViewById(R.id.codeTitle)
        codeBtn = dialog.findViewById(R.id.codeBtn)
        desTv = dialog.findViewById(R.id.desTv)
        btn = dialog.findViewById(R.id.btn)
        idEdit = dialog.findViewById(R.id.idEdit)
        phoneEdit = dialog.findViewById(R.id.phoneEdit)
        codeEdit = dialog.findViewById(R.id.codeEdit)
        idLin = dialog.findViewById(R.id.idLin)
        phoneLin = dialog.findViewById(R.id.phoneLin)
        codeLin = dialog.findViewById(R.id.codeLin)
        titleLin = dialog.findViewById(R.id.titleLin)
        btLin = dialog.findViewById(R.id.btLin)

        // A request is sent only when APKVersionCodeUtils.isPhoneNum accepts the trimmed phone
        // text; otherwise the click does nothing and shows no message.
        codeBtn click {

            val phoneNum = APKVersionCodeUtils.isPhoneNum(phoneEdit.text.toString().trim())
            if (phoneNum) {
                requestValidation()
            }
        }

        // Values are read from the fields at click time rather than taken from the stored strings,
        // so they reflect the current text.
        btn.setOnClickListener {
            hideKeyBoard()
            idStr = idEdit.editableText.toString().trim()
            phoneStr = phoneEdit.editableText.toString().trim()
            codeStr = codeEdit.editableText.toString().trim()

            if (mOnClickListener != null) {
                mOnClickListener?.onClick(idStr, phoneStr, codeStr, msg_id, dialog)
            }
        }

        return this
    }

    fun clickDismiss() {
        dialog.dismiss()
    }

    /**
     * The query carries the trimmed phone text as "mobile" plus a fixed app_id; the phone is read
     * again here, so edits made after the button check are what get sent.
     */
    private fun requestValidation() {
        var map: HashMap<String, String> = HashMap<String, String>()
        map["mobile"] = phoneEdit.text.toString().trim()
        map["app_id"] = "328"

        OkHttpUtils.instance.getJson(ApiConfig.requestValidation, map, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "请求获取验证码 data:${data}")
                // The JSON is re-serialized to a string so Gson can map it onto
                // ValidationResponse.
                val response = Gson().fromJson<ValidationResponse?>(
                    data.toString(),
                    ValidationResponse::class.java)

                // This check and the msg_id check below are independent: a response with status -1
                // that still carries a msg_id shows both toasts and starts the countdown.
                if (response != null && response.status == -1) {
                    Toast.makeText(contexts, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                }

                if (response != null && response.msg_id.isNotNull()) {
                    msg_id = response.msg_id
                    // phoneStr is set to the number the code was requested for, which may differ
                    // from what the field holds when confirm is pressed.
                    phoneStr = phoneEdit.text.toString().trim()
                    countDownTime()

                    Toast.makeText(contexts, "获取验证码", Toast.LENGTH_SHORT).show()
                }


            }

            // On failure only a toast appears; msg_id keeps its previous value and the button
            // stays enabled for another try.
            override fun onError(meg: String?) {
                Logger.d("test", "请求获取验证码meg:$meg")
                Toast.makeText(contexts, "获取验证码失败", Toast.LENGTH_SHORT).show()
            }
        })


    }

    @SuppressLint("SetTextI18n")
    private fun countDownTime() {
        // Runs 60000 ms with a tick every 1000 ms; the label shows whole seconds by integer
        // division, so 59400 ms left reads "59秒后重发".
        object : CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                codeBtn.text = "${millisUntilFinished / 1000}秒后重发"
            }

            /**
             * Re-enabling here is the only way the button becomes usable again after a successful
             * request.
             */
            override fun onFinish() {
                codeBtn.isEnabled = true
                codeBtn.text = "发送验证码"
                cancel()
            }
        }.start()

        // Disabled right after start, so repeated clicks cannot start a second request and timer
        // while one countdown runs.
        codeBtn.isEnabled = false
    }

    fun show() {
        dialog.show()
    }

    fun setTitle(t: String): EditDialog {
        title.text = t
        return this
    }

    fun setUserIdTitle(key: String?, hint: String?): EditDialog {
        idTitle.text = key
        idEdit.hint = hint
        return this
    }

    fun setPhoneTitle(key: String?, hint: String?): EditDialog {
        phoneTitle.text = key
        phoneEdit.hint = hint
        return this
    }

    fun setCodeTitle(key: String?, hint: String?): EditDialog {
        codeTitle.text = key
        codeEdit.hint = hint
        return this
    }

    /**
     * Replaces the button label; a running countdown overwrites it on its next tick.
     */
    fun setCodeBt(key: String?): EditDialog {
        codeBtn.text = key
        return this
    }

    /**
     * An empty string falls back to the placeholder "内容描述" instead of leaving the view blank.
     */
    fun setDes(des: String): EditDialog {
        if ("" == des) {
            desTv.text = "内容描述"
        } else {
            desTv.text = des
        }
        return this
    }

    fun setSaveButton(key: String): EditDialog {
        btn.text = key
        return this
    }

    /**
     * GONE, not INVISIBLE, so a hidden section frees its layout space; the same holds for the
     * other visibility setters.
     */
    fun setIdVisibility(b: Boolean): EditDialog {
        if (b) {
            idLin.visibility = View.VISIBLE
        } else {
            idLin.visibility = View.GONE
        }
        return this
    }

    fun setPhoneVisibility(b: Boolean): EditDialog {
        if (b) {
            phoneLin.visibility = View.VISIBLE
        } else {
            phoneLin.visibility = View.GONE
        }
        return this
    }

    fun setCodeVisibility(b: Boolean): EditDialog {
        if (b) {
            codeLin.visibility = View.VISIBLE
        } else {
            codeLin.visibility = View.GONE
        }
        return this
    }

    fun setDesVisibility(b: Boolean): EditDialog {
        if (b) {
            desTv.visibility = View.VISIBLE
        } else {
            desTv.visibility = View.GONE
        }
        return this
    }

    fun setCodeBtnVisibility(b: Boolean): EditDialog {
        if (b) {
            codeBtn.visibility = View.VISIBLE
        } else {
            codeBtn.visibility = View.GONE
        }
        return this
    }

    fun setBtLinVisibility(b: Boolean): EditDialog {
        if (b) {
            btLin.visibility = View.VISIBLE
        } else {
            btLin.visibility = View.GONE
        }
        return this
    }

    /**
     * Each watcher copies its field's full text, untrimmed, into the matching stored string after
     * every edit.
     */
    private fun addTextInputChangeLister() {
        idEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                idStr = s.toString()
            }
        })

        phoneEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                phoneStr = s.toString()
            }
        })

        codeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                codeStr = s.toString()
            }
        })

    }

    // 设置监听器
    fun setOnClickListener(mOnClickListener: OnClickListener): EditDialog {
        this.mOnClickListener = mOnClickListener
        return this
    }

    /**
     * The service comes from the application context, and the token is taken from the activity's
     * decor view rather than from the dialog's own window.
     */
    private fun hideKeyBoard() {
        // 隐藏软键盘
        val imm =
            BaseApplication.mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
