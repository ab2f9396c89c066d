/*
 * Gson target for a login reply: a code, plus a token under data.
 */
package com.lannezo.tpgszh.bean;

public class SdkLoginBean {
    public int code;
    public Data data;

    public static class Data {
        public String token;
    }
}
