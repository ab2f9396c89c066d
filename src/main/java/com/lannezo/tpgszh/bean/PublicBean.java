/*
 * Item of the function grid. FunctionAdapter loads id as an image resource and chooses the target
 * screen by matching content. Fields a constructor does not set keep Java defaults.
 */
package com.lannezo.tpgszh.bean;

public class PublicBean {
    public int id;
    public String content;
    public String remark;
    public boolean isSelected;

    public PublicBean(String content, boolean isSelected) {
        this.content = content;
        this.isSelected = isSelected;
    }

    public PublicBean(int id, String content) {
        this.id = id;
        this.content = content;
    }

    public PublicBean(int id) {
        this.id = id;
    }
}
