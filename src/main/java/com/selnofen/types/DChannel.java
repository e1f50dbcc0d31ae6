package com.selnofen.types;

/**
 * 频道: 宿主应用据此选择要播放的频道.
 */
public class DChannel {
    public int id;
    public String name;
}
