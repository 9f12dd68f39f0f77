/*
 * One withdraw record: its date, amount, status text (msg), detail text (info) and status code.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawRecord {
    public String info;
    public String date;
    public String amount;
    public String msg;
    public int status;
}
