/*
 * Gson target for a download reply: a status, plus a stored file's URL and name.
 */
package com.lannezo.tpgszh.bean;

public class DownloadBean {
    public int status;
    public Data data;

    public static class Data {
        public String oss_url;
        public String oss_name;
    }
}
