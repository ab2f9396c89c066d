/*
 * Gson target for a list reply: per entry an id, price strings, a day count, a title and an avg
 * string.
 */
package com.lannezo.tpgszh.bean;

import java.util.List;

public class VipListResponse {
    public int status;
    public List<DataBean> data;

    public static class DataBean {
        public int id;
        public String money;
        public String originalMoney;
        public int day_time;
        public String price;
        public String title;
        public String avg;
    }
}
