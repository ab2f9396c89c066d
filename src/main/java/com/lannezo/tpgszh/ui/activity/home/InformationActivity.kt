/*
 * Shows and edits the signed-in user's profile (avatar, nickname, bound phone, ID code and
 * membership status) and links to feedback, agreement pages, account deletion and sign-out.
 * initData calls getUserDetail, and onResume calls start. Both post the stored token to the
 * user-detail endpoint, parse the reply with Gson into UserDetailBean and fill the views. Edits
 * are sent to the edit endpoint by setID, editName and uploadPhoto. After a successful text edit,
 * start runs again to refresh the screen. The userId field links getUserDetail, which writes it,
 * to requestLogout, which sends it.
 */
package com.lannezo.tpgszh.ui.activity.home

import android.annotation.SuppressLint
import android.content.Intent
import com.bumptech.glide.Glide
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity
import com.lannezo.tpgszh.base.BaseApplication
import com.lannezo.tpgszh.bean.UserDetailBean
import com.lannezo.tpgszh.bean.UserEdit
import com.lannezo.tpgszh.constant.ApiConfig
import com.lannezo.tpgszh.ui.activity.FeedbackActivity
import com.lannezo.tpgszh.ui.activity.agreement.ClauseActivity
import com.lannezo.tpgszh.ui.activity.agreement.PrivateActivity
import com.lannezo.tpgszh.ui.view.EditDialog
import com.lannezo.tpgszh.utils.DateUtil.TimeYMDHM
import com.lannezo.tpgszh.utils.Logger.d
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.isNotNull
import com.lannezo.tpgszh.utils.click
import com.google.gson.Gson
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.mumu.dialog.MMAlertDialog
import kotlinx.android.synthetic.main.activity_information.*
import org.json.JSONObject
import java.io.File

class InformationActivity : BaseActivity() {

    /**
     * Holds the server id from the user-detail response. Only getUserDetail sets it, and start
     * does not, so it stays 0 until that first response arrives with data.
     */
    private var userId: Int = 0

    /**
     * getUserDetail here and start from onResume query the same endpoint and both write tvName and
     * tvTime. The response that arrives last decides whether tvName carries the "昵称：" prefix.
     */
    override fun initData() {
        getUserDetail()
    }

    override fun layoutId() = R.layout.activity_information

    override fun initView() {
        // The avatar row reacts only when a token is stored. It requests MANAGE_EXTERNAL_STORAGE
        // and leaves the outcome to InformationAvatarPermissionCallback, which holds this
        // activity.
        lvInformation.click {
            if (SaveUtil.getToken().isNotNull()) {
                XXPermissions.with(this).permission(
                    Permission.MANAGE_EXTERNAL_STORAGE
                ).request(InformationAvatarPermissionCallback(this))
            }

        }
        toolbar_back.click { finish() }
        // The examine flag only changes the label. The click below opens FeedbackActivity in both
        // cases.
        if (SaveUtil.getExamine()) {
            feedBackTv.text = "意见反馈"
        } else {
            feedBackTv.text = "申诉退款"
        }
        feedBack.click {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        setId.click {
            // The ID-change dialog keeps its ID field and also asks for phone and code. The phone
            // dialog below hides the ID field, and the nickname dialog hides phone, code and the
            // code button.
            EditDialog(this)
                .setTitle("用户ID修改")
                .setPhoneTitle("手机号码:", "请输入绑定的手机号码")
                .setCodeTitle("验证码:", "请输入验证码")
                .setCodeBt("获取验证码")
                .setDes("提示:该手机号码为您在以前设备中app-我的页面: 绑定手机号码窗口创建")
                .setOnClickListener(InformationIdClickListener(this@InformationActivity))
                .show()
        }
        setPhone.click {
            EditDialog(this)
                .setTitle("绑定手机号码")
                .setDes("提示:绑定手机号可以用于更改您的用户ID,请谨慎修改您的手机号码!")
                .setPhoneTitle("手机号码:", "请输入绑定的手机号码")
                .setCodeTitle("验证码:", "请输入验证码")
                .setCodeBt("获取验证码")
                .setIdVisibility(false)
                .setOnClickListener(InformationPhoneClickListener(this@InformationActivity))
                .show()
        }
        setName.click {
            EditDialog(this)
                .setTitle("用户昵称修改")
                .setUserIdTitle("昵称:", "请输入昵称")
                .setPhoneVisibility(false)
                .setCodeVisibility(false)
                .setCodeBtnVisibility(false)
                .setOnClickListener(InformationNameClickListener(this@InformationActivity))
                .show()
        }
        privacy.click {
            startActivity(Intent(this, PrivateActivity::class.java))
        }
        findViewById<android.view.View>(R.id.user).click {
            startActivity(Intent(this, ClauseActivity::class.java))
        }
        cancellation.click {
            // Confirming starts requestLogout and closes the dialog at once. The activity finishes
            // only later, when the server replies with status 1.
            MMAlertDialog.showDialog(
                this,
                "提示",
                "是否要注销当前账号？",
                "取消",
                "确定",
                false,
                { dialog, _ -> dialog.dismiss() },
                { dialog, _ ->
                    requestLogout()
                    dialog.dismiss()
                })
        }
        sign_out.click {
            MMAlertDialog.showDialog(
                this,
                "提示",
                "是否要退出当前账号？",
                "取消",
                "退出",
                false,
                { dialog, _ ->

                    dialog.dismiss()
                },
                { dialog, _ ->
                    SaveUtil.setToken(null)
                    finish()
                    dialog.dismiss()
                }
            )
        }
    }

    // Copy of the request body with the token hidden, for logging
    private fun maskToken(json: JSONObject): JSONObject {
        // Rebuilding from the string gives an independent object, so masking never changes the
        // body that is sent. For example, {"token":"abc","id":5} is logged as
        // {"token":"***","id":5}.
        val copy = JSONObject(json.toString())
        if (copy.has("token")) copy.put("token", "***")
        return copy
    }

    //    注销账户
    private fun requestLogout() {
        // Without a token nothing is sent and the user sees no response. The body carries the
        // token and the current userId.
        if (isNotNull(SaveUtil.getToken())) {
            val json = JSONObject()
            json.put("token", SaveUtil.getToken())
            json.put("id", userId)
            d("test", "注销账户 json:${maskToken(json)}")
            OkHttpUtils.getInstance().postJson(ApiConfig.requestLogout, json.toString(), object :
                OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    d("test", "注销账户 data:$data")
                    val mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                    // Any status other than 1 leaves the token and the screen unchanged. Status 1
                    // clears the token and closes the activity.
                    if (mUserEditBean.status != 1) {
                        return
                    }
                    SaveUtil.setToken(null)
                    finish()
                }

                override fun onError(meg: String?) {
                    d("test", "注销账户 meg:$meg")
                }
            })
        }
    }

    fun getUserDetail() {
        // When a token is stored, the profile is fetched. Otherwise the else branch shows the
        // default avatar, a login prompt and the VIP upgrade text.
        if (isNotNull(SaveUtil.getToken())) {
            val json = JSONObject()
            json.put("token", SaveUtil.getToken())
            d("test", "用户详情 json:${maskToken(json)}")
            OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object :
                OkHttpUtils.HttpCallBack {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: JSONObject) {
                    d("test", "用户详情 data:$data")
                    val mUserDetailBean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                    // A reply without data returns early and leaves every view as it was.
                    if (mUserDetailBean.data == null) return
                    Glide.with(BaseApplication.mContext).load(mUserDetailBean.data.avatar).into(
                        head_view
                    )
                    tvName?.text = "昵称：" + mUserDetailBean.data.name
                    userId = mUserDetailBean.data.id
                    // Type 7 shows the remaining use count, and types 13 and 6 show lifetime
                    // membership. Otherwise, a present member_time is read as seconds and
                    // multiplied by 1000L into milliseconds for TimeYMDHM, so 60 becomes "60000".
                    // The Long multiplier keeps the product from overflowing Int.
                    if (mUserDetailBean.data.member_type == 7) {
                        tvTime?.text = "还剩" + mUserDetailBean.data.remain_num + "次使用次数"
                    } else if (mUserDetailBean.data.member_type == 13 || mUserDetailBean.data.member_type == 6) {
                        tvTime?.text = "终身会员"
                    } else if (mUserDetailBean.data.member_time != null) {
                        tvTime?.text = TimeYMDHM((mUserDetailBean.data.member_time!!.toInt() * 1000L).toString())
                    } else {
                        tvTime?.text = "升级VIP，享受更多专属特权"
                    }
                }

                override fun onError(meg: String?) {
                    d("test", "用户详情 meg:$meg")
                }
            })
        } else {
            Glide.with(BaseApplication.mContext).load(R.drawable.img_headview_default).into(
                head_view
            )
            tvName?.text = "请先登录"
            tvTime?.text = "升级VIP，享受更多专属特权"
        }

    }

    //修改用户信息
    internal fun setID(json: JSONObject) {
        // The caller supplies the whole body, token included. The body is logged with the token
        // masked and sent unchanged.
        d("test", "用户详情 json:${maskToken(json)}")
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserEdit, json.toString(), object :
            OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                d("test", "用户详情 data:$data")
                val mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                if (mUserEditBean.status != 1) {
                    return
                }
                showToastSuccess("修改成功")

                // Refetches the profile so tvId, tvPhone and the name views show the saved values.
                start()
            }

            override fun onError(meg: String?) {
                d("test", "用户详情 meg:$meg")
            }
        })
    }

    //修改用户信息
    internal fun editName(content: String) {
        // The nickname is sent exactly as given. No trimming or empty check happens here.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("name", content)
        d("test", "用户详情 json:${maskToken(json)}")
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserEdit, json.toString(), object :
            OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                d("test", "用户详情 data:$data")
                // A status other than 1 is dropped silently, with no toast and no refresh.
                val mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                if (mUserEditBean.status != 1) {
                    return
                }
                showToastSuccess("修改成功")

                start()
            }

            override fun onError(meg: String?) {
                d("test", "用户详情 meg:$meg")
            }
        })
    }

    //上传头像
    fun uploadPhoto(path: String) {
        // Sends the file at path to the same edit endpoint through uploadAvatar. No token is added
        // in this method.
        OkHttpUtils.getInstance().uploadAvatar(ApiConfig.requestUserEdit, File(path), object :
            OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                d("test", "用户详情 data:$data")
                val mUserEditBean = Gson().fromJson(data.toString(), UserEdit::class.java)
                if (mUserEditBean.status != 1) {
                    return
                }
                // On success the local file is loaded into head_view directly instead of
                // refetching, and only while a token is still stored.
                if (SaveUtil.getToken().isNotNull()) {
                    Glide.with(this@InformationActivity).load(path).into(
                        head_view
                    )

                }

            }

            override fun onError(meg: String?) {
                d("test", "用户详情 meg:$meg")
            }
        })
    }

    /**
     * Every return to this screen refetches the profile, so changes made in other activities
     * appear.
     */
    override fun onResume() {
        super.onResume()
        start()
    }

    override fun start() {
        // Unlike getUserDetail, this puts whatever getToken returns into the body without checking
        // it first.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        d("test", "用户详情 json:${maskToken(json)}")
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object :
            OkHttpUtils.HttpCallBack {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: JSONObject) {
                d("test", "用户详情 data:$data")
                val mUserDetailBean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                if (mUserDetailBean.data == null) return
                Glide.with(BaseApplication.mContext)
                    .load(mUserDetailBean.data.avatar)
                    .into(head_view)
                // name gets the prefixed nickname and tvName gets the bare one.
                name?.text = "昵称：" + mUserDetailBean.data.name
                tvName?.text = mUserDetailBean.data.name
                // An empty mobile shows the bind prompt instead, and an empty id_code below shows
                // the ID-change prompt.
                if (mUserDetailBean.data.mobile.isNotNull()) {
                    tvPhone.text = mUserDetailBean.data.mobile
                } else {
                    tvPhone.text = "绑定手机号"
                }
                if (mUserDetailBean.data.id_code.isNotNull()) {
                    tvId.text = mUserDetailBean.data.id_code
                } else {
                    tvId.text = "修改用户ID"
                }

                // Uses the same membership rules as getUserDetail, so type 7, types 13 and 6, a
                // present member_time and the fallback produce the same texts on both paths.
                if (mUserDetailBean.data.member_type == 7) {
                    tvTime?.text = "还剩" + mUserDetailBean.data.remain_num + "次使用次数"
                } else if (mUserDetailBean.data.member_type == 13 || mUserDetailBean.data.member_type == 6) {
                    tvTime?.text = "终身会员"
                } else if (mUserDetailBean.data.member_time != null) {
                    tvTime?.text = TimeYMDHM((mUserDetailBean.data.member_time!!.toInt() * 1000L).toString())
                } else {
                    tvTime?.text = "升级VIP，享受更多专属特权"
                }
            }

            // Errors are only logged, so the views keep their previous values.
            override fun onError(meg: String?) {
                d("test", "用户详情 meg:$meg")
            }
        })
    }
}
