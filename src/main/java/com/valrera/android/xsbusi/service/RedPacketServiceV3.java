/*
 * Tracks red-packet progress in DataCenter counters and turns it into reward configs and server
 * draw requests, reporting every outcome to the game through the bridge callbacks
 * "redpacket_config" and "redpacket_got". syntheticCheck counts combines down to trigger
 * getWinRewardConfig, which builds a RedPacketRewardConfig, stores it in rewardConfigMap by
 * configId and either hands it to the game or, for realSource 7, draws at once. The public
 * getRedPacketReward then claims a stored config by id, optionally after a video ad, and the
 * private overload posts the draw. rewardDoingIds, doingRewardIndex and isGetConfig are in-memory
 * guards shared by these steps, while DataCenter keeps the daily, 2048, new-user and
 * forced-interstitial counters.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.view.RewardToast;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.NewUserRewardInfo;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketGetResult;
import com.valrera.android.xsbusi.module.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.UserLevel;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The config field inherited from BaseService feeds isConfigReady and the full-video play-time
 * check in the ad callback.
 */
public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {
    /**
     * Only the day part is formatted, so two timestamps on the same local day give equal strings,
     * and a string mismatch is how a day change is detected.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
    /**
     * Keys for the lifetime success count, the per-day counters cleared by checkDailyData, the
     * last combine red-packet score and the combine countdown.
     */
    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";
    private static final String KEY_DAILY_SUC_COUNT = "SUC_DAILY_COUNT";
    private static final String KEY_DAILY_TASK = "DAILY_TASK_INDEX";
    private static final String KEY_DAILY_DATE = "SUC_DAILY_DATE";
    private static final String KEY_COMBINE_REDPACKET_SCORE = "COMBINE_REDPAKCET_SCORE";
    private static final String KEY_REMAINING_COUNT = "remainingCount";

    /**
     * Keys for the 2048 totals, the day-scoped 2048 count with its day stamp, the one-time
     * new-user and car2048 flags, and the new-user start time.
     */
    private static final String KEY_2048_COUNT = "2048_count";
    private static final String KEY_2048_DAILY_COUNT = "key_2048_daily_count";
    private static final String KEY_2048_DAILY_DATE = "key_2048_daily_date";
    private static final String KEY_NEWUSERREWARD_HASGOT = "NEWUSERREWARD_HASGOT";
    private static final String KEY_NEWUSERREWARDSTART_TTL = "NEWUSERREWARDSTART_TTL";
    private static final String KEY_CAR2048REWARD_HASGOT = "CAR2048REWARD_HASGOT";

    /**
     * Starts true, so the service reports itself expired until a config update succeeds; nothing
     * in this class sets it back to true.
     */
    private boolean expired = true;

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    @Override
    protected String getRequestAction() {
        return "base/tv/config/v4";
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    /**
     * Overwrites the lifetime success count; getWinRewardConfig advances it one index per issued
     * config.
     */
    public void setSUCCCount(int count) {
        DataCenter.putInt(KEY_SUC_COUNT, count);
    }

    public int getSUCCCount() {
        return DataCenter.getInt(KEY_SUC_COUNT, 0);
    }

    /**
     * Resetting doingRewardIndex and isGetConfig here lets the next syntheticCheck count again and
     * keeps the next getWinRewardConfig from being taken as a duplicate.
     */
    private void sendWinRedPacketConfigCallback(RedPacketConfigResult result) {
        doingRewardIndex = -1;
        isGetConfig = false;
        BridgeHelper.getBridge().XSSdkCallback("redpacket_config", JSON.toJSONString(result));
    }

    /**
     * True while a win config is pending; syntheticCheck returns early while it is set, so
     * combines made during that time do not move the countdown.
     */
    private boolean isGetConfig;
    /**
     * Counts combines down to the next win config. With a rate of 5 and nothing stored, the first
     * call stores 4, later calls store 3, 2 and 1, and the fifth call reaches 0, stores 5 again
     * and requests a config. From then on a config is requested every fifth call.
     */
    public void syntheticCheck(){
        if(isGetConfig)return;
        int remainingCount = DataCenter.getInt(KEY_REMAINING_COUNT,-1);
        // -1 means no countdown is stored yet; starting at rate minus one makes this call count as
        // the first combine.
        if(remainingCount == -1){
            remainingCount = getCombineRate() - 1;
        }else{
            remainingCount--;
        }
        // Using <= 0 also covers a rate of 1 or less, which triggers on every call.
        if(remainingCount <= 0){
            isGetConfig = true;
            DataCenter.putInt(KEY_REMAINING_COUNT,getCombineRate());
            // Before any success has been recorded realSource 7 is used, and that source is drawn
            // immediately; afterwards 1 is used.
            getWinRewardConfig(getSUCCCount() <= 0 ? 7 : 1);
        }else{
            DataCenter.putInt(KEY_REMAINING_COUNT, remainingCount);
        }
    }

    /**
     * Success index currently being handed out, or -1 when idle; both callback senders reset it.
     */
    private int doingRewardIndex = -1;
    public void getWinRewardConfig(int realSource) {
        // Failing through the callback also clears the guards, so the game always gets an answer.
        if(!isConfigReady()){
            isGetConfig = false;
            sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, "红包配置读取失败", null));
            return;
        }
        // The new index is the stored count plus one. If it equals doingRewardIndex, a config for
        // that index is still in flight, so the call is dropped with no callback and no count change.
        int suc = getSUCCCount();
        suc++;
        if(suc == doingRewardIndex){
            return;
        }
        doingRewardIndex = suc;
        // realSource 7 is accepted only when it would be the very first success (index 1); any
        // later request with it gets an error.
        if(suc > 1 && realSource == 7){
            isGetConfig = false;
            sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, "您已领取过新人奖励", null));
            return;
        }
        // Both counts are stored before the config is delivered, so the index is used up even if
        // the later draw fails.
        setSUCCCount(suc);
        addDailySUCCount();
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = realSource;
        config.source = 1001;
        config.type = 3;
        // Example: with a force rate of 3, indices 3, 6 and 9 offer the extra reward; full video
        // is decided only for those.
        config.hasExtraRewardv2 = hasExtraReward(suc);
        if(config.hasExtraRewardv2){
            config.isFullVideo = isFullVideoMode(suc);
        }
        config.times = suc;
        config.index = suc;
        // A coop channel without attribution, and the channel named "EE_DEFAUL", never get the
        // extra reward or the full video.
        if(XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()){
            config.hasExtraRewardv2 = false;
            config.isFullVideo = false;
        }
        if("EE_DEFAUL".equals(ChannelTools.getChannel())){
            config.hasExtraRewardv2 = false;
            config.isFullVideo = false;
        }
        // Stored by configId so the public getRedPacketReward can find it when the game claims it.
        rewardConfigMap.put(config.configId, config);
        // realSource 7 skips the ad and draws right away; its success path sends the filled config
        // back through the config callback instead of a reward result.
        if(realSource == 7){
            getRedPacketReward(config,false);
            return;
        }
        sendWinRedPacketConfigCallback(new RedPacketConfigResult(0, "", config));
    }

    /**
     * Walks the combine rules in order and returns the rate of the first one not skipped; -1 in
     * times marks an open bound, and 5 is used when the list is null, empty or fully skipped.
     * Example: a rule with times [1,10] and rate 3 gives 3 when the success count is 4, but is
     * skipped at 12, giving 5.
     */
    private int getCombineRate(){
        List<CombineRule> rules = ServiceManager.getService(InitConfigService.class).getCombineRules();
        int count = 5;
        if(rules != null && !rules.isEmpty()){
            int suc = getSUCCCount();

            for(CombineRule rule : rules){
                // skip rules whose times range does not cover the current success count
                if((rule.times[0] != -1 && rule.times[0] > suc) || (rule.times[1] != -1
                        && rule.times[1] < suc)){
                    continue;
                }
                return rule.rate;
            }
        }
        return count;
    }

    /**
     * Once any 2048 has been counted the second force rate is used; either way the extra reward
     * falls on multiples of the rate.
     */
    private boolean hasExtraReward(int times) {
        int count = get2048Count();
        if(count > 0){
            return times % ServiceManager.getService(InitConfigService.class).getForceRate2() == 0;
        }
        return times % ServiceManager.getService(InitConfigService.class).getForceRate() == 0;
    }

    /**
     * Example: with a full-video value of 2, indices 1 and 2 play a full video and later indices a
     * reward video.
     */
    private boolean isFullVideoMode(int times) {
        return times <= ServiceManager.getService(InitConfigService.class).getFullVideo();
    }

    /**
     * Configs wait here from creation until a successful delivery removes them; failures leave
     * them so a claim can be retried by id.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();
    /**
     * configIds whose claim is in progress; a second claim for the same id is rejected until an ad
     * or request callback releases it.
     */
    private Set<String> rewardDoingIds = new HashSet<>();

    public void getRedPacketReward(String rewardConfigId, boolean isVideoReward) {
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(rewardConfigId);
        if (rewardConfig == null) {
            isGetConfig = false;
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, "未找到红包配置", rewardConfigId, 1, "0",0));
            return;
        }

        if (rewardDoingIds.contains(rewardConfigId)) {
            isGetConfig = false;
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, "红包正在领取中", rewardConfigId, 1, "0",rewardConfig.realSource));
            return;
        }
        // RP_START_1:1
        onRedPacketEvent("RP_START_" + (rewardConfig.hasExtraRewardv2 ? "1" : "0") + ":" + (isVideoReward ? "1" : "0"),rewardConfig.realSource);
        rewardDoingIds.add(rewardConfigId);

        // For realSource 7 a successful earlier draw filled value and balance, so the reward is
        // applied locally without a second request and the config is dropped from the map. After
        // a failed draw the balance is still unset and the claim draws again below.
        if (rewardConfig.realSource == 7 && rewardConfig.balance != null) {
            ServiceManager.getService(GameDataService.class).onReward(rewardConfig.source, "" + rewardConfig.value, rewardConfig.balance);
            XSBusiSdk.refreshAccount();
            RedPacketRewardResult result = new RedPacketRewardResult(0, "", rewardConfig.configId, 1, Utils.formatFloatValue(rewardConfig.value),rewardConfig.realSource);
            result.hasExtraRewardv2 = rewardConfig.hasExtraRewardv2;
            sendRedPacketRewardCallback(result);
            rewardConfigMap.remove(rewardConfig.configId);
            onRedPacketEvent("RP_OVER_" + (rewardConfig.hasExtraRewardv2 ? "1" : "0") + ":" + (isVideoReward ? "1" : "0"),rewardConfig.realSource);
            return;
        }

        // A plain claim on a config without the extra reward is drawn at once with rewardType 0;
        // anything else plays an ad first.
        if (!isVideoReward && !rewardConfig.hasExtraRewardv2) {
            getRedPacketReward(rewardConfig, false);
        } else {
            RewardToast.showRewardToast();
            AdData adData = new AdData();
            // Both the ad id and the ad source carry the realSource as a string.
            adData.setId("" + rewardConfig.realSource);
            adData.setSource("" + rewardConfig.realSource);
            if (rewardConfig.isFullVideo) {
                adData.setType("full_video");
            } else {
                adData.setType("reward_video");
            }
            adData.setCdIgnor(true);
            adData.setRedPacket(true);
            XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
                // elapsedRealtime is monotonic, so the watch time is not affected by wall-clock
                // changes.
                private long playTime = 0;

                @Override
                public void onAdPlay() {
                    playTime = SystemClock.elapsedRealtime();
                }

                @Override
                public void onAdOver() {
                    // A full video closed before config.data.playTime seconds is drawn as
                    // non-video. Example: playTime 15 and the ad closed after 8 s gives 8000 <
                    // 15000, so rewardType 0. If onAdPlay never fired, playTime stays 0, the
                    // difference is large and the draw counts as video. Reward videos always draw
                    // with rewardType 1.
                    if (rewardConfig.isFullVideo) {
                        if(SystemClock.elapsedRealtime() - playTime < config.data.playTime * 1000){
                            getRedPacketReward(rewardConfig, false);
                            return;
                        }
                    }
                    getRedPacketReward(rewardConfig, true);
                }

                @Override
                public void onAdError() {
                    // Releasing the claim lets the game retry; -2 marks a playback error and -3
                    // the cooldown case.
                    rewardDoingIds.remove(rewardConfigId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-2, "视频播放失败，请重试领取", rewardConfigId, 1, "0",rewardConfig.realSource));
                }

                @Override
                public void onAdCD() {
                    rewardDoingIds.remove(rewardConfigId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", rewardConfigId, 1, "0",rewardConfig.realSource));
                }
            });
        }
    }

    /**
     * Maps the config source to a draw endpoint: 1001 and 1002 share one, 1005 and 1006 each have
     * their own, and any other source is rejected with an error result.
     */
    private void getRedPacketReward(final RedPacketRewardConfig rewardConfig, final boolean isVideoReward){
        // Cleared before the request, so combines count toward the next config again while the
        // draw is in flight.
        isGetConfig = false;
        Map<String, Object> params = new HashMap<>();
        String action;
        if (rewardConfig.source == 1001 || rewardConfig.source == 1002) {
            action = "gcar/hc/draw";
        } else if (rewardConfig.source == 1005) {
            action = "gcar/car/coll/draw";
        } else if (rewardConfig.source == 1006) {
            action = "gcar/newer/rich/draw";
        } else {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, "不支持的红包类型", rewardConfig.configId, 1, "0",rewardConfig.realSource));
            return;
        }

        // Arms the 5-second fallback; every reward callback cancels it, and the realSource 7
        // success path removes it explicitly because it sends a config callback instead.
        mHandler.postDelayed(redPacketFallbackTask,5000);

        // rewardType is the only parameter sent: 1 for a video claim, 0 otherwise.
        params.put("rewardType", isVideoReward ? 1 : 0);

        postRequest(action, params, new BaseService.RequestHandler<RedPacketGetResult>() {
            @Override
            public void onPostRequestSuccess(String rawString, RedPacketGetResult result, String msg) {
                rewardDoingIds.remove(rewardConfig.configId);
                // An empty amount or balance is treated as a failed draw and reported as an event
                // tagged with the source.
                if (TextUtils.isEmpty(result.data.amount) || TextUtils.isEmpty(result.data.balance)) {
                    UnityNative.OnEvent("REDPACKET_SERVER_ERROR_" + rewardConfig.source);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, "网络请求失败，请检查您的网络链接", rewardConfig.configId, 1, "0",rewardConfig.realSource));
                    return;
                }
                // First-win path: the drawn amount and balance are kept on the config and the
                // config goes back to the game, which then claims it by id to apply the reward
                // locally.
                if (rewardConfig.realSource == 7) {
                    rewardConfig.value = Utils.getFloatValue(result.data.amount);
                    rewardConfig.balance = result.data.balance;
                    mHandler.removeCallbacks(redPacketFallbackTask);

                    sendWinRedPacketConfigCallback(new RedPacketConfigResult(0, "", rewardConfig));
                } else {
                    // Other sources finish here: the config leaves the map, a 1005 or 1006 draw
                    // sets its one-time flag, and the reward is applied before the result is sent.
                    rewardConfigMap.remove(rewardConfig.configId);
                    if (rewardConfig.source == 1005) {
                        DataCenter.putInt(KEY_CAR2048REWARD_HASGOT,1);
                    }else if(rewardConfig.source == 1006){
                        DataCenter.putInt(KEY_NEWUSERREWARD_HASGOT,1);
                    }
                    ServiceManager.getService(GameDataService.class).onReward(rewardConfig.source, result.data.amount, result.data.balance);
                    XSBusiSdk.refreshAccount();
                    RedPacketRewardResult rewardResult = new RedPacketRewardResult(0, "", rewardConfig.configId, 1, Utils.formatFloatValue(Utils.getFloatValue(result.data.amount)),rewardConfig.realSource);
                    rewardResult.hasExtraRewardv2 = rewardConfig.hasExtraRewardv2;
                    sendRedPacketRewardCallback(rewardResult);
                    // RP_OVER_1:1
                    onRedPacketEvent("RP_OVER_" + (rewardConfig.hasExtraRewardv2 ? "1" : "0") + ":" + (isVideoReward ? "1" : "0"),rewardConfig.realSource);
                }
            }

            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {
                // The claim is released but the config stays in the map, so the same id can be
                // claimed again.
                rewardDoingIds.remove(rewardConfig.configId);
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, "网络请求失败，请检查您的网络链接", rewardConfig.configId, 1, "0",rewardConfig.realSource));
            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {
                rewardDoingIds.remove(rewardConfig.configId);
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, msg, rewardConfig.configId, 1, "0",rewardConfig.realSource));
            }
        });
    }

    // fallback result sent when the reward request takes too long
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * It is not tied to any config, so a random UUID serves as its id. If it fires first, the real
     * result still follows later as a second redpacket_got.
     */
    private Runnable redPacketFallbackTask = () -> sendRedPacketRewardCallback(new RedPacketRewardResult(-4,"红包正在路上", UUID.randomUUID().toString(),1,"0"));

    /**
     * Every reward result clears doingRewardIndex and cancels a pending fallback, whichever path
     * sends it.
     */
    private void sendRedPacketRewardCallback(RedPacketRewardResult result) {
        doingRewardIndex = -1;
        mHandler.removeCallbacks(redPacketFallbackTask);

        BridgeHelper.getBridge().XSSdkCallback("redpacket_got",JSON.toJSONString(result));
    }

    /**
     * Ready only once the base class has loaded a config and its data.
     */
    public boolean isConfigReady(){
        return config != null && config.data != null;
    }

    /**
     * checkDailyData runs first, so a count stored on an earlier day reads as 0.
     */
    public int getDailySUCCount(){
        checkDailyData();
        return  DataCenter.getInt(KEY_DAILY_SUC_COUNT, 0);
    }

    //daily
    public void addDailySUCCount(){
        // Reads through getDailySUCCount, which drops a stale day, then stores the count plus one
        // and stamps today.
        DataCenter.putInt(KEY_DAILY_SUC_COUNT, getDailySUCCount() + 1);
        DataCenter.putString(KEY_DAILY_DATE,sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * On a day mismatch only the count and the daily task index are removed; the date key stays
     * until addDailySUCCount restamps it.
     */
    synchronized private void checkDailyData() {
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String chkDate = DataCenter.getString(KEY_DAILY_DATE, null);
        if (!today.equals(chkDate)) {
            DataCenter.remove(KEY_DAILY_SUC_COUNT);
            DataCenter.remove(KEY_DAILY_TASK);
        }
    }

    /**
     * Attaches the source and current account, score and withdraw stats to the event; any
     * exception is swallowed so analytics cannot interrupt a reward flow.
     */
    public void onRedPacketEvent(String event,int source){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("source",""+source);
            jsonObject.put("cs_2048num_count",""+get2048Count());
            jsonObject.put("weixin_money",ServiceManager.getService(GameDataService.class).getAmountString());
            jsonObject.put("jifen_all",""+ServiceManager.getService(LuckDrawServiceV4.class).getScore(true));
            jsonObject.put("random_accept",Utils.formatFloatValue(ServiceManager.getService(LuckDrawServiceV4.class).getWithdrawAmount()));
            jsonObject.put("acceptnum_ltv",ServiceManager.getService(WithdrawServiceV8.class).getWithdrawCount());
            UnityNative.OnEventString(event,jsonObject.toString());
        }catch (Exception e){
        }
    }

    /**
     * Goes through get2048DailyCount, so a count from an earlier day restarts at 1.
     */
    private void add2048DailyCount() {
        DataCenter.putInt(KEY_2048_DAILY_COUNT, get2048DailyCount() + 1);
        DataCenter.putString(KEY_2048_DAILY_DATE,sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * On a day change both the count and its day stamp are removed and 0 is returned.
     */
    public int get2048DailyCount() {
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String chkDate = DataCenter.getString(KEY_2048_DAILY_DATE, null);
        if (!today.equals(chkDate)) {
            DataCenter.remove(KEY_2048_DAILY_COUNT);
            DataCenter.remove(KEY_2048_DAILY_DATE);
        }
        return DataCenter.getInt(KEY_2048_DAILY_COUNT,0);
    }

    public int get2048Count(){
        return DataCenter.getInt(KEY_2048_COUNT,0);
    }

    /**
     * Overwrites both 2048 counts with the given values and stamps today, so the daily value
     * counts as current.
     */
    public void update2048Count(int count,int dailyCount){
        DataCenter.putInt(KEY_2048_COUNT,count);
        DataCenter.putInt(KEY_2048_DAILY_COUNT,dailyCount);
        DataCenter.putString(KEY_2048_DAILY_DATE,sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * The game is told through "synthetic_count" after the counts change, and the withdraw service
     * is updated with the new daily count.
     */
    public void add2048Count(){
        DataCenter.putInt(KEY_2048_COUNT,DataCenter.getInt(KEY_2048_COUNT,0) + 1);
        add2048DailyCount();
        BridgeHelper.getBridge().XSSdkCallback("synthetic_count","{}");
        ServiceManager.getService(WithdrawServiceV8.class).updateIfNeed(get2048DailyCount());
    }

    /**
     * Only a successful report increments the 2048 counts; failures are ignored.
     */
    public void report2048(){
        postRequest("gcar/sp/report", new HashMap<>(), new RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String rawString, BaseRespBean result, String msg) {
                on2048Get(false);
            }

            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {

            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {

            }
        });
    }

    /**
     * The luckdraw field is "1" or "0" from useful; red_count comes from XSBusiSdk rather than
     * this class.
     */
    public void on2048Get(boolean useful){
        //2048
        add2048Count();
        Map<String,Object> evp = new HashMap<>();
        evp.put("amount", XSBusiSdk.getUserAmount());
        evp.put("red_count", XSBusiSdk.getSUCCCount());
        evp.put("luckdraw",(useful?1:0)+"");
        XSSdk.onEvent("info_2048", new Gson().toJson(evp));
    }

    /**
     * Phase scores come from InitConfigService; when XSBusiSdk's review check is true, fixed high
     * scores replace them.
     */
    public Object getNewUserRewardInfo(){
        NewUserRewardInfo info = new NewUserRewardInfo();
        info.phase1Score = ServiceManager.getService(InitConfigService.class).getNewRDPH1Score();
        info.phase2Score = ServiceManager.getService(InitConfigService.class).getNewRDPH2Score();
        info.phase3Score = ServiceManager.getService(InitConfigService.class).getNewRDPH3Score();

        if(XSBusiSdk.isOPPOReview()){
            info.phase1Score = 100000;
            info.phase2Score = 110000;
            info.phase3Score = 120000;
        }

        long startTTL = DataCenter.getLong(KEY_NEWUSERREWARDSTART_TTL,0);
        long now = XSSdk.getCurrentTime();
        // activeDate is the day index since the start: the same day gives 1, the previous day 2,
        // and the loop stops once sub passes 5, so it is at most 6. It is left unset when no start
        // is stored or the clock is before the start.
        if(startTTL > 0 && now >= startTTL){
            Calendar nowC = Calendar.getInstance();
            nowC.setTimeInMillis(now);
            Calendar dayC = Calendar.getInstance();
            dayC.setTimeInMillis(startTTL);
            int sub = 1;
            while(!Utils.isSameDay(nowC.getTimeInMillis(),dayC.getTimeInMillis()) && sub <= 5){
                sub++;
                dayC.add(Calendar.DAY_OF_MONTH,1);
            }
            info.activeDate = sub;
        }
        return info;
    }

    /**
     * Records the current time as the start used by getNewUserRewardInfo.
     */
    public void onNewUserRewardStart(){
        DataCenter.putLong(KEY_NEWUSERREWARDSTART_TTL,XSSdk.getCurrentTime());
    }

    /**
     * The flag is set only after a successful 1006 draw.
     */
    public boolean hasGetNewUserReward(){
        return DataCenter.getInt(KEY_NEWUSERREWARD_HASGOT,0) == 1;
    }

    /**
     * The flag is set only after a successful 1005 draw.
     */
    public boolean hasGetCar2048Reward(){
        return DataCenter.getInt(KEY_CAR2048REWARD_HASGOT,0) == 1;
    }

    /**
     * Only non-null data is forwarded as "userlevel"; failures send nothing to the game.
     */
    public void getUserLevel() {
        postRequest("gcar/level/info", new HashMap<>(), new RequestHandler<UserLevel>() {
            @Override
            public void onPostRequestSuccess(String rawString, UserLevel result, String msg) {
                if (result == null || result.data == null)
                    return;
                BridgeHelper.getBridge().XSSdkCallback("userlevel",JSON.toJSONString(result.data));
            }

            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {

            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {

            }
        });
    }

    /**
     * Fires when the score reaches the last recorded score plus the InitConfigService combine
     * rate. Example: last 200 and rate 100 give 300; a score of 320 sends a config, stores 320 and
     * moves the next threshold to 420. A coop channel without attribution never fires.
     */
    public boolean onCombineRedPacket(int score){
        if(XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()){
            return false;
        }

        if(score >= getNextCombineRedPacketScore()){
            RedPacketRewardConfig config = new RedPacketRewardConfig();
            config.realSource = 9;
            config.source = 1002;
            config.type = 3;
            config.showRedUI = true;
            rewardConfigMap.put(config.configId, config);
            BridgeHelper.getBridge().XSSdkCallback("redpacket_config", JSON.toJSONString(new RedPacketConfigResult(0, "", config)));
            // The score is stored only after the config has been sent, so the next threshold is
            // measured from the score that fired.
            DataCenter.putInt(KEY_COMBINE_REDPACKET_SCORE,score);

            checkForceInterShow();
            return true;
        }
        return false;
    }

    public int getNextCombineRedPacketScore(){
        return DataCenter.getInt(KEY_COMBINE_REDPACKET_SCORE,0) + ServiceManager.getService(InitConfigService.class).getCombineRate();
    }

    /**
     * Each close of a combine red packet counts toward the forced interstitial.
     */
    public void onCombineRedPacketClose(){
        addForceInterCount();
    }

    private static final String KEY_FORCE_INTER_COUNT = "force_inter_count";
    public void addForceInterCount(){
        DataCenter.putInt(KEY_FORCE_INTER_COUNT,getForceInterCount() + 1);
    }

    private int getForceInterCount(){
        return DataCenter.getInt(KEY_FORCE_INTER_COUNT,0);
    }

    /**
     * Example: with a force-inter value of 3, after three closes the next combine red packet shows
     * the interstitial and the count returns to 0. A value of 0 shows it every time.
     */
    public void checkForceInterShow(){
        if(getForceInterCount() >= ServiceManager.getService(InitConfigService.class).getForceInter()){
            XSAdSdk.showInterVideo("force_inter");
            DataCenter.putInt(KEY_FORCE_INTER_COUNT,0);
        }
    }

    /**
     * Drawn right away without an ad; a successful draw sets the new-user flag, which this method
     * does not read.
     */
    public void getNewUserReward(){
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 11;
        config.source = 1006;
        rewardConfigMap.put(config.configId,config);
        getRedPacketReward(config,false);
    }

    /**
     * Drawn right away without an ad; a successful draw sets the car2048 flag, which this method
     * does not read.
     */
    public void getCar2048Reward(){
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 10;
        config.source = 1005;
        rewardConfigMap.put(config.configId,config);
        getRedPacketReward(config,false);
    }
}
