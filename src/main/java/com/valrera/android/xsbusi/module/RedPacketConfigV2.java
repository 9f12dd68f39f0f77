/*
 * Response wrapper of the red-packet config: the seconds a full video must play to count.
 */
package com.valrera.android.xsbusi.module;

public class RedPacketConfigV2 extends BaseRespBean {
    public Data data;

    public static class Data {
        public int playTime;
    }
}
