/*
 * Gson target for a function reply: a status, a money string and a level id.
 */
package com.lannezo.tpgszh.bean;

public class FunctionBean {
    public int status;
    public String money;
    public int level_id;
}
