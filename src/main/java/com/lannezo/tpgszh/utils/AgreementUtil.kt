package com.lannezo.tpgszh.utils

import android.content.Context

// the agreement pages shipped as assets
object AgreementUtil {
    fun getClause(context: Context) = "file:///android_asset/clause.html"
    fun getPrivate(context: Context) = "file:///android_asset/private.html"
    fun getVipAgreement(context: Context) = "file:///android_asset/vip_agreement.html"
    fun getVipExchangeCode(context: Context) = "file:///android_asset/vip_exchange_code.html"
}
