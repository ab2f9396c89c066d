/*
 * Gson target for a validation reply: a status and a message id.
 */
package com.lannezo.tpgszh.bean;

public class ValidationResponse {
    public int status;
    public String msg_id;
}
