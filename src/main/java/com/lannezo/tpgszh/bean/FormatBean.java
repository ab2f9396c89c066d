/*
 * Holds one format label, which FormatAdapter shows as a row.
 */
package com.lannezo.tpgszh.bean;

public class FormatBean {
    public String format;

    public FormatBean(String format) {
        this.format = format;
    }
}
