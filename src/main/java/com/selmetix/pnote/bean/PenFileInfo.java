package com.selmetix.pnote.bean;

/**
 * 录音笔上的一个录音文件（文件列表 0x02 0x01 的一项）
 */
public class PenFileInfo {
    /**文件名*/
    public String name;
    /**文件时间*/
    public int time;
    /**文件大小*/
    public int storage;
}
