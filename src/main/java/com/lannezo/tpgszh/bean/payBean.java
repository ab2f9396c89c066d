/*
 * Gson target that carries only a pay_version number under data.
 */
package com.lannezo.tpgszh.bean;

public class payBean {
    public Data data;

    public static class Data {
        public int pay_version;
    }
}
