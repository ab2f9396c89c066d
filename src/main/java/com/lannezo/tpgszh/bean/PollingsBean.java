/*
 * Gson target for a polling reply: a code, plus a state number for each file_key.
 */
package com.lannezo.tpgszh.bean;

import java.util.List;

public class PollingsBean {
    public int code;
    public List<Data> data;

    public static class Data {
        public String file_key;
        public int state;
    }
}
