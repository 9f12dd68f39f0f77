/*
 * A combine rule: for success counts in times[0]..times[1] (-1 leaves a bound open) a red packet
 * comes every rate combines.
 */
package com.valrera.android.xsbusi.module;

public class CombineRule {
    public int[] times;
    public int rate;
}
