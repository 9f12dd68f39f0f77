/*
 * Response wrapper of the init config. Fields the server leaves out keep these defaults.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class InitConfig extends BaseRespBean {
    /**
     * This is null when the reply has no data object, and then none of the defaults below apply.
     */
    public Data data;

    public static class Data {
        public int newRDPH1Score = 1000;
        public int newRDPH2Score = 2000;
        public int newRDPH3Score = 3000;
        /**
         * The rule lists have no default and stay null when absent.
         */
        public List<LuckyDrawRules> luckyDrawRules;
        public List<CombineRule> combineRules;
        public int forceRate = 3;
        public int forceRate2 = 5;
        public int fullVideo = 2;
        public int combineRate = 100;
        public int forceInter = 3;
        /**
         * When absent, the flags below default to false and qqNumber defaults to null.
         */
        public boolean review;
        public boolean hasDelete;
        public boolean coopChannel;
        public boolean hasAttr;
        public String qqNumber;
        public int dailyWithdrawLimit = 3;
    }
}
