/*
 * Sent to the game as "redpacket_got": the outcome of claiming the red packet configId.
 */
package com.valrera.android.xsbusi.gamemodule;

public class RedPacketRewardResult {
    public int code;
    public String msg;
    public String configId;
    public int type;
    public String amount;
    public int realSource;
    /**
     * Neither constructor sets this, so it is false until a caller assigns it.
     */
    public boolean hasExtraRewardv2;

    /**
     * Delegates to the five-argument constructor and then adds realSource. The five-argument form
     * leaves realSource at 0.
     */
    public RedPacketRewardResult(int code, String msg, String configId, int type, String amount, int realSource) {
        this(code, msg, configId, type, amount);
        this.realSource = realSource;
    }

    public RedPacketRewardResult(int code, String msg, String configId, int type, String amount) {
        this.code = code;
        this.msg = msg;
        this.configId = configId;
        this.type = type;
        this.amount = amount;
    }
}
