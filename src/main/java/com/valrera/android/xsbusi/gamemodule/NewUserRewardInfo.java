/*
 * Holds an activation value and three phase score values.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * 新用户待领取红包信息
 */
public class NewUserRewardInfo {
    public int activeDate;
    public int phase1Score;
    public int phase2Score;
    public int phase3Score;
}
