/*
 * Gson target for a reply whose data list carries a pay_status per entry.
 */
package com.lannezo.tpgszh.bean;

import java.util.List;

public class ChannelBean {
    public List<Data> data;

    public static class Data {
        public String pay_status;
    }
}
