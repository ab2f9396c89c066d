/*
 * Gson target for pay settings per channel. The two flags are Integer, so a flag missing from the
 * reply stays null instead of 0. The pay strings and the discount are text.
 */
package com.lannezo.tpgszh.bean;

import java.util.List;

public class PayDataBean {
    public List<Channel> channel;

    public static class Channel {
        public Integer is_pay_wx;
        public Integer is_pay_ali;
        public String pay_wx;
        public String pay_ali;
        public String discount;
    }
}
