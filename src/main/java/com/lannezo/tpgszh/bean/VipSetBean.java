/*
 * Gson target whose nested data.data holds a single is_head integer.
 */
package com.lannezo.tpgszh.bean;

public class VipSetBean {
    public Data data;

    public static class Data {
        public Set data;
    }

    public static class Set {
        public int is_head;
    }
}
