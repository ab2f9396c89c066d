/*
 * Plain holder for a file's name, path, size, time text and list-selection flag.
 */
package com.lannezo.tpgszh.bean;

public class FileInfo {
    public String fileName;
    public String filePath;
    public long fileSize;
    public String time;
    public boolean isSelected;
}
