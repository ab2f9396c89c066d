/*
 * Gson target for payment request parameters under data: app and partner ids, prepay id, nonce,
 * timestamp, package value and signature.
 */
package com.lannezo.tpgszh.bean;

public class WeChatBean {
    public Data data;

    public static class Data {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String nonceStr;
        public String timeStamp;
        public String packageValue;
        public String sign;
    }
}
