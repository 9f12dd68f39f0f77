/*
 * Response wrapper of a red-packet draw: the amount drawn and the new balance.
 */
package com.valrera.android.xsbusi.module;

public class RedPacketGetResult extends BaseRespBean {
    public Data data;

    public static class Data {
        public String amount;
        public String balance;
    }
}
