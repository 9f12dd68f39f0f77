/*
 * A red packet offered to the game, claimed later by its configId, which is unique from creation.
 */
package com.valrera.android.xsbusi.module;

import java.util.UUID;

public class RedPacketRewardConfig {
    public String configId = UUID.randomUUID().toString();
    public int realSource;
    public int source;
    public int type;
    public boolean hasExtraRewardv2;
    public boolean isFullVideo;
    public int times;
    public int index;
    public boolean showRedUI;
    public float value;
    public String balance;
}
