/*
 * Central list of endpoint URLs. Each one is built once, when the class loads, by appending a
 * fixed path to HOST. Kotlin callers read the fields directly, and the getters return the same
 * fields.
 */
package com.lannezo.tpgszh.constant;

/**
 * The app's own API. Its host is a setting, the system property "api.host" (the real host is unknown).
 */
public class ApiConfig {
    /**
     * The property is read only when the class loads, so setting it later changes no URL. The
     * value must end in a slash because each path is appended without one: a host of "h" would
     * give "hapi/login".
     */
    public static final String HOST = System.getProperty("api.host", "https://api.example.com/");

    /**
     * These fields are public and not final, so a value assigned at runtime is what later requests
     * and the getters see.
     */
    public static String login = HOST + "api/login";
    public static String requestUserDetail = HOST + "api/user/detail";
    public static String requestUserEdit = HOST + "api/user/edit";
    public static String requestValidation = HOST + "api/user/validation";
    public static String requestLogout = HOST + "api/user/logout";
    public static String function = HOST + "api/function";
    public static String download = HOST + "api/download";
    public static String feedback = HOST + "api/feedback";
    public static String RequestVipList = HOST + "api/vip/list";
    public static String RequestVipSet = HOST + "api/vip/set";
    public static String RequestVipData = HOST + "api/vip/data";
    public static String PayVersion = HOST + "api/pay/version";
    public static String RequestChannel = HOST + "api/pay/channel";
    public static String RequestConfig = HOST + "api/pay/config";
    public static String RequestPayType = HOST + "api/pay/type";
    public static String RequestOrder = HOST + "api/pay/order";
    public static String RequestPayItem = HOST + "api/pay/item";

    public static String getRequestUserDetail() { return requestUserDetail; }
    public static String getFunction() { return function; }
    public static String getDownload() { return download; }
    public static String getRequestVipList() { return RequestVipList; }
    public static String getRequestVipSet() { return RequestVipSet; }
    public static String getRequestVipData() { return RequestVipData; }
    public static String getPayVersion() { return PayVersion; }
    public static String getRequestChannel() { return RequestChannel; }
    public static String getRequestConfig() { return RequestConfig; }
    public static String getRequestPayType() { return RequestPayType; }
    public static String getRequestOrder() { return RequestOrder; }
    public static String getRequestPayItem() { return RequestPayItem; }
}
