/*
 * Reads resultStatus and result from a raw map; a null map or a missing key gives null.
 */
package com.lannezo.tpgszh.ui.activity

// Alipay's answer to payV2
class PayResult(rawResult: Map<String?, String?>?) {
    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
}
