/*
 * Read-only Gson target with a code, a message and a nested file_key. Its fields are private, so
 * callers go through the getters.
 */
package com.lannezo.tpgszh.bean;

public class SdkBean {
    private int code;
    private String msg;
    private Data data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public Data getData() { return data; }

    public static class Data {
        private String file_key;

        public String getFile_key() { return file_key; }
    }
}
