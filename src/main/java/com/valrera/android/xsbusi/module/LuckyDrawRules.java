/*
 * A lucky-draw rule: for chance counts in times[0]..times[1] (-1 leaves a bound open) the
 * threshold starts at startScore and grows by scoreRate per chance.
 */
package com.valrera.android.xsbusi.module;

public class LuckyDrawRules {
    public int[] times;
    public int startScore;
    public int scoreRate;
}
