/*
 * Sent to the game as "redpacket_config": a code, a message and the red-packet config.
 */
package com.valrera.android.xsbusi.module;

public class RedPacketConfigResult {
    public int code;
    public String msg;
    public RedPacketRewardConfig config;

    public RedPacketConfigResult(int code, String msg, RedPacketRewardConfig config) {
        this.code = code;
        this.msg = msg;
        this.config = config;
    }
}
