/*
 * Holds the server's init config: red-packet and lucky-draw rules, ad rates, and the flags and
 * numbers that XSBusiSdk hands on. Its update blocks, so the values are there after the start.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.InitConfig;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.List;

/**
 * Serves every value from the last init config fetched from base/init/config.
 */
public class InitConfigService extends BaseService<InitConfig> {

    @Override
    protected String getRequestAction() {
        return "base/init/config";
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    private InitConfig.Data data() {
        // With no config yet, a new InitConfig.Data is returned, so the getters give that class's
        // default values and never fail on a missing config.
        return config != null && config.data != null ? config.data : new InitConfig.Data();
    }

    public int getNewRDPH1Score() {
        return data().newRDPH1Score;
    }

    public int getNewRDPH2Score() {
        return data().newRDPH2Score;
    }

    public int getNewRDPH3Score() {
        return data().newRDPH3Score;
    }

    public List<LuckyDrawRules> getLuckyDrawRules() {
        return data().luckyDrawRules;
    }

    public List<CombineRule> getCombineRules() {
        return data().combineRules;
    }

    public int getForceRate() {
        return data().forceRate;
    }

    public int getForceRate2() {
        return data().forceRate2;
    }

    public int getFullVideo() {
        return data().fullVideo;
    }

    public int getCombineRate() {
        return data().combineRate;
    }

    public int getForceInter() {
        return data().forceInter;
    }

    /**
     * In review mode, the withdrawal screen shows its review texts and the QQ entry.
     */
    public boolean isReview() {
        return data().review;
    }

    public boolean hasDelete() {
        return data().hasDelete;
    }

    public boolean isCoopChannel() {
        return data().coopChannel;
    }

    public boolean hasAttr() {
        return data().hasAttr;
    }

    public String getQQNumber() {
        return data().qqNumber;
    }

    /**
     * The daily withdrawal limit comes as the server sent it, with no check made here.
     */
    public int getDailyWithdrawLimit() {
        return data().dailyWithdrawLimit;
    }
}
