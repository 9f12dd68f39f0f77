/*
 * A withdrawal's outcome: the new balance, today's withdraw count and the amount withdrawn.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawData {
    public String balance;
    public int drawCount;
    public String amount;
}
