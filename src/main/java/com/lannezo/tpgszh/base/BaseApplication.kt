/*
 * Sets up app-wide SDKs when the process starts and keeps the application context in a static
 * field for other code. Analytics pre-initialization always runs. The user-account login, full
 * analytics start, X5 web kernel start and share-platform keys only run when SaveUtil.private is
 * false. The X5 callback stores whether the kernel loaded in SaveUtil.qbSdk. The fields below are
 * only valid after onCreate has run.
 */
package com.lannezo.tpgszh.base

import android.app.Application
import android.content.Context
import com.lannezo.tpgszh.utils.SaveUtil
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

class BaseApplication : Application() {
    companion object {
        var TAG = BaseApplication.javaClass.simpleName
        private const val fontPathMedium = "fonts/PingFang-Medium.ttf"
        private const val fontPathRegular = "fonts/PingFang-SC-Regular.otf"
        private const val fontPathBold = "fonts/PingFang Bold.ttf"
        private const val fontPathGlobal = "fonts/PingFang-Medium.ttf"
        lateinit var instance: Application
        lateinit var mContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // mContext is lateinit, so reading it before this line throws
        // UninitializedPropertyAccessException.
        mContext = applicationContext
        initUmengSDK()
    }

    private fun initUmengSDK() {
        UMConfigure.setLogEnabled(false)
        // preInit is outside the SaveUtil.private check. Full init and everything after it depend
        // on that flag being false.
        UMConfigure.preInit(applicationContext, "YOUR_UMENG_APP_KEY", "channel")
        if (!SaveUtil.private) {
            AppGlobals.loginUserAccount()
            UMConfigure.init(
                this,
                "YOUR_UMENG_APP_KEY",
                "channel",
                UMConfigure.DEVICE_TYPE_PHONE,
                ""
            )
            //x5内核初始化接口
            QbSdk.initX5Environment(applicationContext,object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                }
                override fun onViewInitFinished(b: Boolean) {
                    // b is true when the X5 web view kernel loaded. It is saved so other code can
                    // check it later.
                    SaveUtil.qbSdk = b
                }

            })
            //x5内核 设置ClassLoader加载相关参数
            val map: MutableMap<String, Any> = HashMap()
            // Both class-loader options for the X5 kernel are turned on through this one settings
            // map.
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            QbSdk.initTbsSettings(map)

            PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
            // The same file provider authority is given to both share platforms. It must match the
            // provider the app declares.
            PlatformConfig.setWXFileProvider("com.lannezo.tpgszh.fileprovider")
            PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
            PlatformConfig.setQQFileProvider("com.lannezo.tpgszh.fileprovider")
        }
    }
}
