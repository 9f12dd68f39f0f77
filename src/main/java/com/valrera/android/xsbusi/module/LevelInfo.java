/*
 * Level number plus a progress value kept as a string.
 */
package com.valrera.android.xsbusi.module;

public class LevelInfo {
    public int lv;
    public String procPer;
}
