/*
 * Guide bubble text parts: the phase, the amount still missing and the tier it leads to.
 */
package com.valrera.android.xsbusi.module;

public class GuideBean {
    public int phase;
    public String firstValue;
    public String secondValue;
}
