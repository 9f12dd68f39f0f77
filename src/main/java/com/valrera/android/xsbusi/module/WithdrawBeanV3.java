/*
 * Response wrapper whose data payload is a WithdrawData.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawBeanV3 extends BaseRespBean {
    public WithdrawData data;
}
