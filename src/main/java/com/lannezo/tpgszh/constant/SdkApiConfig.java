package com.lannezo.tpgszh.constant;

/**
 * The file-conversion service. Its host is a setting, the system property "sdk.host" (the real host is unknown).
 */
public class SdkApiConfig {
    public static final String HOST = System.getProperty("sdk.host", "https://sdk.example.com/");

    public static String loginToken = HOST + "sdk/login";
    public static String upload = HOST + "sdk/upload";
    public static String getPollings = HOST + "sdk/getPollings";
    public static String download = HOST + "sdk/download";

    public static String getUpload() { return upload; }
    public static String getGetPollings() { return getPollings; }
    public static String getDownload() { return download; }
}
