/*
 * Gson target for a reply that carries only a status and a message.
 */
package com.lannezo.tpgszh.bean;

public class UserEdit {
    public int status;
    public String msg;
}
