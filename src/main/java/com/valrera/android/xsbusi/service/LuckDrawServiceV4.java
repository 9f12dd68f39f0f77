/*
 * Runs the lucky-draw feature: accumulated game score earns draw chances, and each chance is
 * redeemed through a server request whose reward is applied locally. State lives in DataCenter:
 * the cumulative score, a count of chances ever granted, a comma-joined list of chance expiry
 * timestamps, a count of draws done and a withdraw total. onScore feeds checkLuckyDrawChance. The
 * game calls luckDraw with a chance's timestamp, and on success the chance is removed, the count
 * advanced and the reward dispatched. Score thresholds come from getLuckyDrawMaxScoreValue, which
 * both the granting logic and the progress-bar getters share.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.LuckDrawCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDraw;
import com.valrera.android.xsbusi.module.LuckDrawConfig;
import com.valrera.android.xsbusi.module.LuckyDrawRules;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuckDrawServiceV4 extends BaseService<LuckDrawConfig> {

    /**
     * Stored value is a comma-joined list of expiry timestamps in milliseconds, newest first; one
     * entry per unconsumed chance.
     */
    private static final String KEY_LUCKYDRAW_CHANCE = "lucky_draw_chance";
    private static final String KEY_LUCKYDRAW_CHANCE_SPLIT = ",";

    /**
     * Number of chances granted so far; the next threshold is looked up with this value plus one.
     */
    private static final String KEY_LUCKYDRAW_GOTCOUNT = "lucky_draw_get_count";

    /**
     * Cumulative game score added to by onScore.
     */
    public static final String KEY_GAME_SCORE = "key_game_score";

    /**
     * Number of draws completed; the next request sends this plus one as rewardCount.
     */
    private static final String KEY_LUCKY_COUNT = "luck_draw_count";

    private static final String KEY_LUCKDRAW_WITHDRAW_AMOUNT = "KEY_LUCKDRAW_WITHDRAW_AMOUNT";

    private static final String KEY_EXPIRED_CHANCE_COUNT = "EXPIRED_CHANCE_COUNT";

    /**
     * Holds the draw ID of the request in flight, or -1 when idle; every callback path resets it.
     */
    private long doingDrawId = -1;

    /**
     * A repeat call with the same ID while its request is pending is ignored. A different ID
     * starts another request and overwrites the guard.
     */
    public void luckDraw(long drawId,LuckDrawCallback callback){
        if(doingDrawId==drawId){
            return;
        }
        doingDrawId=drawId;
        innerLuckDraw(drawId,callback);
    }

    private void innerLuckDraw(long drawId,LuckDrawCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("rewardCount", getLuckyDrawCount() + 1);
        postRequest("gcar/receive/v1", params, new RequestHandler<LuckDraw>() {
            @Override
            public void onPostRequestSuccess(String rawString, LuckDraw bean, String msg) {
                doingDrawId=-1;
                // A success without data still reports failure to the bridge, and the chance and
                // count stay untouched.
                if (bean.data == null) {
                    BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, "抽奖失败，请重试", -1)));
                } else {
                    //抽奖结果
                    onLuckyDrawConsume(drawId);

                    //抽奖次数++
                    addLuckyDrawCount();

                    //奖励奖品
                    int rewardId = bean.data.rewardId;
                    // The chance is consumed and the count advanced before the reward is applied,
                    // so a later failure in the reward step does not make the chance drawable
                    // again.
                    onLuckyReward(bean);

                    //抽奖消息回调
                    LuckDrawResult result = new LuckDrawResult(0, "恭喜中奖", rewardId);
                    result.rewardUpId = bean.data.rewardUpId;
                    result.rewardType = bean.data.rewardType;
                    result.rewardValue = bean.data.rewardValue;
                    // Real points still needed: the threshold for the next grant minus the
                    // cumulative score.
                    result.diffSource = getNextDrawScore(true) - getScore(true);
                    // Picks the lowest tier above the amount. Example: 320.5 gives a target of 500
                    // and a difference from getFloatDiff(179.5). At 3000 or above, showDiffPop and
                    // the target fields keep their defaults.
                    float myAmount = ServiceManager.getService(GameDataService.class).getAmount();
                    if(myAmount<500f){
                        result.showDiffPop = true;
                        result.targetAmount = "500";
                        result.diffAmount = Utils.getFloatDiff(500f-myAmount);
                    }else if(myAmount<800f){
                        result.showDiffPop = true;
                        result.targetAmount = "800";
                        result.diffAmount = Utils.getFloatDiff(800f-myAmount);
                    }else if(myAmount<1500f){
                        result.showDiffPop = true;
                        result.targetAmount = "1500";
                        result.diffAmount = Utils.getFloatDiff(1500f-myAmount);
                    }else if(myAmount<3000f){
                        result.showDiffPop = true;
                        result.targetAmount = "3000";
                        result.diffAmount = Utils.getFloatDiff(3000f-myAmount);
                    }
                    BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(result));
                    //抽奖成功成功埋点
                    ServiceManager.getService(RedPacketServiceV3.class).onRedPacketEvent("LUCKDRAW_"+result.rewardType, 1003);
                }
            }


            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {
                doingDrawId=-1;
                BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, msg, -1)));
            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {
                doingDrawId=-1;
                BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, msg, -1)));
            }
        });
    }

    /**
     * 抽奖次数+1
     */
    private void addLuckyDrawCount() {
        DataCenter.putInt(KEY_LUCKY_COUNT, getLuckyDrawCount() + 1);
    }

    /**
     * 获取我目前的抽奖次数
     */
    private int getLuckyDrawCount() {
        return DataCenter.getInt(KEY_LUCKY_COUNT, 0);
    }

    public static final int LUCKDRAW_REWARD_TYPE_CASH = 1;
    public static final int LUCKDRAW_REWARD_TYPE_WITHDRAW = 3;
    public static final int LUCKDRAW_REWARD_TYPE_2048 = 4;

    /**
     * 抽奖结果处理
     */
    private void onLuckyReward(LuckDraw draw) {
        // Type 1 credits cash through GameDataService and refreshes the account, type 3 adds to
        // the local withdraw total, and type 4 triggers on2048Get. Every reward type, including
        // unknown ones, records a forced interstitial count.
        if(draw.data.rewardType==LUCKDRAW_REWARD_TYPE_CASH){
            ServiceManager.getService(GameDataService.class).onReward(1003, draw.data.rewardValue, draw.data.balance);
            XSBusiSdk.refreshAccount();
        }else if(draw.data.rewardType==LUCKDRAW_REWARD_TYPE_WITHDRAW){
            addWithdrawAmount(draw.data.rewardValue);
        }else if(draw.data.rewardType==LUCKDRAW_REWARD_TYPE_2048){
            ServiceManager.getService(RedPacketServiceV3.class).on2048Get(true);
        }
        //强插记录
        ServiceManager.getService(RedPacketServiceV3.class).addForceInterCount();
    }

    /**
     * 添加提现金额
     *
     * @param value
     */
    private void addWithdrawAmount(String value) {
        // Parses the reward string with Utils.getFloatValue and adds it to the stored running
        // total.
        DataCenter.putFloat(KEY_LUCKDRAW_WITHDRAW_AMOUNT, getWithdrawAmount() + Utils.getFloatValue(value));
    }

    /**
     * 获取提现金额
     */
    public float getWithdrawAmount() {
        return DataCenter.getFloat(KEY_LUCKDRAW_WITHDRAW_AMOUNT, 0);
    }

    /**
     * 检测奖励
     *
     * @param score
     */
    private boolean checkLuckyDrawChance(int score) {
        // Grants at most one chance per call even if the score already passes several thresholds.
        // Later calls catch up one chance at a time.
        int nextCount = getNextLuckyDrawGotCount();
        int needScore = getLuckyDrawMaxScoreValue(nextCount);
        if (score >= needScore) {
            //添加抽奖次数
            addLuckyDrawChance();
            // The granted count is stored only when a chance is added, so the next threshold
            // advances in step with the grants.
            DataCenter.putInt(KEY_LUCKYDRAW_GOTCOUNT, nextCount);
            //检测强插
            ServiceManager.getService(RedPacketServiceV3.class).checkForceInterShow();
            return true;
        }
        return false;
    }


    private int getNextLuckyDrawGotCount() {
        return DataCenter.getInt(KEY_LUCKYDRAW_GOTCOUNT, 0) + 1;
    }


    /**
     * 添加抽奖机会
     */
    private void addLuckyDrawChance() {
        // Expiry is now plus 600000 ms, which is ten minutes. The new entry is prepended, so the
        // list reads newest first.
        String expireTimer = "" + (10 * 60 * 1000 + ServiceManager.getService(TimeService.class).getCurrentTime());
        String local = getLocalChance();
        if (TextUtils.isEmpty(local)) {
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, expireTimer);
        } else {
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, expireTimer + KEY_LUCKYDRAW_CHANCE_SPLIT + local);
        }
    }

    /**
     * 获取有效的抽奖数据
     */
    public String getLuckyData(){
        return getLocalChance();
    }

    /**
     * 获取本地抽奖机会
     */
    private synchronized String getLocalChance() {
        String v = DataCenter.getString(KEY_LUCKYDRAW_CHANCE, "");
        if (!TextUtils.isEmpty(v)) {
            return v;
        }
        return null;
    }



    private int getExpiredChanceCount(){
        return DataCenter.getInt(KEY_EXPIRED_CHANCE_COUNT,0);
    }


    public String[] getLocalChanceArray() {
        String v = getLocalChance();
        if (!TextUtils.isEmpty(v)) {
            return v.split(KEY_LUCKYDRAW_CHANCE_SPLIT);
        }
        return null;
    }

    /**
     * Removes every entry equal to the timestamp's decimal text and keeps the rest in order. If
     * none match, the list is rewritten unchanged.
     */
    public void onLuckyDrawConsume(long drawTimer) {
        String[] localChance = getLocalChanceArray();
        if (localChance != null && localChance.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String str : localChance) {
                if (!str.equals(drawTimer + "")) {
                    sb.append(str).append(KEY_LUCKYDRAW_CHANCE_SPLIT);
                }
            }
            // Drops the trailing separator added after the last kept entry.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, sb.toString());
        }
    }


    /**
     * 领取分数
     *
     * @param score
     */
    public void onScore(int score) {
        // Adds the new points to the stored total before any checks, so the total grows even if a
        // later step returns early.
        int oldScore = DataCenter.getInt(KEY_GAME_SCORE, 0);
        int nextScore = score + oldScore;
        DataCenter.putInt(KEY_GAME_SCORE, nextScore);
        //领取生产分数
        checkLuckyDrawChance(nextScore);
        int rdpScore = ServiceManager.getService(InitConfigService.class).getNewRDPH1Score();
        // Crossing the new-red-packet score on this call stops further red-packet handling.
        if (oldScore < rdpScore && nextScore >= rdpScore) {//2048逻辑-ONE
            return;
        }
        // While any chance is stored, both virtual values are computed the same way and are equal,
        // so red-packet logic is skipped until the chances are drawn.
        if (getScore(false) == getNextDrawScore(false)) {
            return;
        }
        // Combined-packet handling and syntheticCheck are alternatives; the latter runs only when
        // the former reports false.
        if (ServiceManager.getService(RedPacketServiceV3.class).onCombineRedPacket(nextScore))
            return;

        //其他红包控制逻辑
        ServiceManager.getService(RedPacketServiceV3.class).syntheticCheck();
    }


    /**
     * 分数进度条
     *
     * @param pure true 真实值,false 虚拟值
     */
    public int getScore(boolean pure) {
        // Virtual mode with N stored chances and G granted returns the threshold for G + 1 - N,
        // the oldest pending chance. Example: G = 3 and N = 2 give threshold(2), so the bar shows
        // as full.
        if (!pure) {
            String local = getLocalChance();
            if (local != null) {
                int localCount = local.split(KEY_LUCKYDRAW_CHANCE_SPLIT).length;
                return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount() - localCount);
            }
        }
        return DataCenter.getInt(KEY_GAME_SCORE, 0);
    }

    /**
     * 下次领奖的进度条
     *
     * @param pure true 真实， false 虚拟
     */
    public int getNextDrawScore(boolean pure) {
        // Virtual mode returns the same value as getScore(false) while chances are stored;
        // otherwise both modes give the threshold for the next grant.
        if (!pure) {
            String local = getLocalChance();
            if (local != null) {
                int localCount = local.split(KEY_LUCKYDRAW_CHANCE_SPLIT).length;
                return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount() - localCount);
            }
        }
        return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount());
    }



    /**
     * 根据次数获取分数上限
     *
     * @param count
     * @return
     */
    private int getLuckyDrawMaxScoreValue(int count) {

        // In OPPO review mode thresholds are linear. Example: count 3 needs 1200.
        if (XSBusiSdk.isOPPOReview()) {
            return count * 400;
        }

        List<LuckyDrawRules> rules = ServiceManager.getService(InitConfigService.class).getLuckyDrawRules();
        // With no rules, the threshold is Integer.MAX_VALUE, so no new chance can be granted.
        if (rules == null || rules.isEmpty())
            return Integer.MAX_VALUE;
        // The first rule whose range contains count wins, and -1 leaves a bound open; an open
        // lower bound starts at the first count, 1. Example: times {1,5}, startScore 100 and
        // scoreRate 50 give 100 + (3 - 1) * 50 = 200 for count 3, as times {-1,5} do.
        // A count no rule covers gets Integer.MAX_VALUE.
        for (LuckyDrawRules rule : rules) {
            int[] times = rule.times;
            if (times[0] != -1 && count < times[0]) continue;
            if (times[1] != -1 && count > times[1]) continue;
            return rule.startScore + (count - (times[0] == -1 ? 1 : times[0])) * rule.scoreRate;
        }
        return Integer.MAX_VALUE;
    }


    @Override
    public void checkConfigUpdate() {

    }

}
