/*
 * Gson target for user details. BaseActivity.requestMember decides membership from member_type,
 * remain_num and member_time, which holds seconds as text.
 */
package com.lannezo.tpgszh.bean;

public class UserDetailBean {
    public int status;
    public Data data;

    public static class Data {
        public int id;
        public String name;
        public String avatar;
        public String mobile;
        public String id_code;
        public int member_type;
        public String member_time;
        public int remain_num;
    }
}
