/*
 * Gson target for the login reply; AppGlobals reads data.token from it.
 */
package com.lannezo.tpgszh.bean;

public class LoginBean {
    public int status;
    public Data data;

    public static class Data {
        public String token;
    }
}
