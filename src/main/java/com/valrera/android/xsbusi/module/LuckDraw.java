/*
 * Response wrapper of a lucky draw: the prize and, for cash, the new balance.
 */
package com.valrera.android.xsbusi.module;

public class LuckDraw extends BaseRespBean {
    public Data data;

    public static class Data {
        public int rewardId;
        public int rewardUpId;
        public int rewardType;
        public String rewardValue;
        public String balance;
    }
}
