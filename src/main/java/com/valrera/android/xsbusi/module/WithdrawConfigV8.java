/*
 * Response wrapper whose data payload is a WithdrawConfigV8Bean.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawConfigV8 extends BaseRespBean {
    public WithdrawConfigV8Bean data;
}
