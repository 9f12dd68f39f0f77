/*
 * Sent to the game as "lucky_result": the prize and how far the user is from the next tier.
 */
package com.valrera.android.xsbusi.gamemodule;

public class LuckDrawResult {
    public int code;
    public String msg;
    public int rewardId;
    public int rewardUpId;
    public int rewardType;
    public String rewardValue;
    public int diffSource;
    public boolean showDiffPop;
    public String targetAmount;
    public String diffAmount;

    public LuckDrawResult(int code, String msg, int rewardId) {
        this.code = code;
        this.msg = msg;
        this.rewardId = rewardId;
    }
}
