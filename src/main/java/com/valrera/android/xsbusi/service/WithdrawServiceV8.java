/*
 * Runs a withdrawal flow against a remote service and keeps a cached withdrawal config alongside
 * per-day and lifetime withdrawal counters. getGameConfig and updateIfNeed mark the config expired
 * and trigger a fetch through the base class. withdraw checks binding, a FMAgent blackBox and the
 * item id, then posts the request. Every outcome goes through sendWithdrawResult, which may
 * refresh the config before onWithdrawComplete clears the in-flight state and calls the caller's
 * callback once. The phase and guide helpers read the cached config together with balances from
 * GameDataService and RedPacketServiceV3 to decide which withdrawal gate the player is at.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.GuideBean;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV8;
import com.valrera.android.xsbusi.module.WithdrawConfigV8Bean;
import com.valrera.android.xsbusi.module.WithdrawData;
import com.valrera.android.xsbusi.module.WithdrawItemV8;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV8 extends BaseService<WithdrawConfigV8> {

    /**
     * Result codes placed in WithdrawResult; the two string codes are compared against the server
     * error code in the withdraw request's server-error branch.
     */
    private static final int CODE_WITHDRAW_SUCCESS = 0;
    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    public static final int CODE_WXBIND_ERROR = 1007;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final String RESPCODE_HASDRAW = "100008";
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";

    /**
     * Phases returned by getWithdrawPhase, checked in ascending order so the first unmet gate
     * wins.
     */
    public static final int WITHDRAW_PHASE_AMOUNT = 1;
    public static final int WITHDRAW_PHASE_2048 = 2;
    public static final int WITHDRAW_PHASE_LOGIN = 3;
    public static final int WITHDRAW_PHASE_LEVEL = 4;
    /**
     * Minimum gap between FMAgent.init calls, in milliseconds (ten minutes).
     */
    private static final int FMAGENT_INIT_INTERVAL = 10 * 60 * 1000;

    private static final SimpleDateFormat sdf  = new SimpleDateFormat("yy-MM-dd");
    public static final String KEY_WITHDRAW_COUNT = "WITHDRAW_COUNT";
    public static final String KEY_WITHDRAW_COUNT_DATE = "WITHDRAW_COUNT_DATE";
    private static final String KEY_WITHDRAW_SUCC_COUNT = "KEY_WITHDRAW_SUCC_COUNT";
    private WithdrawNewConfigCallback withdrawConfigCallback;
    private WithdrawCallback withdrawCallback;
    /**
     * Starts true so the first checkConfigUpdate fetches; it is set back to false only after a
     * successful update.
     */
    private volatile boolean expired = true;
    /**
     * Keeps overlapping getGameConfig calls down to one fetch in flight; it is cleared on both
     * success and final failure.
     */
    private volatile boolean getConfigDoing;
    /**
     * With withdrawTTL (an elapsedRealtime stamp) this marks a withdrawal as busy;
     * onWithdrawComplete resets both.
     */
    private volatile boolean withdrawDoing;
    private volatile long withdrawTTL;
    private WithdrawItemV8 withdrawItem;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero makes the first getGameConfig call always initialise FMAgent.
     */
    private long lastFMAgentInit = 0;

    @Override
    protected String getRequestAction() {
        return "gcar/rewardExplain/v1";
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        // Clearing both flags before notifying lets a callback start another fetch immediately.
        expired = false;
        getConfigDoing = false;
        onWithdrawConfigUpdate();
        if (withdrawConfigCallback != null) {
            // The pending callback fires once and is dropped. handleWithdrawConfig4OPPO returns
            // its argument unchanged, so the caller gets config.data as is.
            withdrawConfigCallback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
            withdrawConfigCallback = null;
        }
    }

    /**
     * Passes the config's total and daily counts to RedPacketServiceV3 so that getWithdrawPhase
     * later reads matching numbers.
     */
    private void onWithdrawConfigUpdate() {
        if (config != null && config.data != null) {
            ServiceManager.getService(RedPacketServiceV3.class).update2048Count(config.data.totalCount, config.data.dayCount);
        }
    }

    @Override
    protected void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        // On final failure the pending callback gets null, so callers must treat null as "no
        // config".
        getConfigDoing = false;
        if (withdrawConfigCallback != null) {
            withdrawConfigCallback.onWithdrawConfigGet(null);
            withdrawConfigCallback = null;
        }
    }

    /**
     * 获取提现配置
     * @param callback
     */
    public void getGameConfig(WithdrawNewConfigCallback callback) {
        // Re-initialises FMAgent at most once per FMAGENT_INIT_INTERVAL, so withdraw can later get
        // a blackBox from onEvent.
        if (System.currentTimeMillis() - lastFMAgentInit > FMAGENT_INIT_INTERVAL) {
            FMAgent.init(XSBusi.context, FMAgent.ENV_PRODUCTION);//同盾初始化
            lastFMAgentInit = System.currentTimeMillis();
        }
        // Forces a fresh fetch even if a config is cached. Only the latest callback is kept, so an
        // earlier caller whose fetch is still running is never answered.
        expired = true;
        withdrawConfigCallback = callback;
        // If a fetch is already running, the new callback is simply attached to it.
        if (!getConfigDoing) {
            getConfigDoing = true;
            checkConfigUpdate();
        }
    }

    /**
     * 提现
     * @param itemId
     * @param callback
     */
    public void withdraw(int itemId, WithdrawCallback callback) {

        // A second call within 90 seconds of the last start is refused with a toast. After 90
        // seconds the old attempt is treated as stale: the error is logged and a new attempt
        // replaces it.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawTTL < 90 * 1000) {
            mHandler.post(() -> SafeToast.show(XSBusi.context, "提现正在进行中，请耐心等待", Toast.LENGTH_SHORT));
            return;
        }
        if (withdrawDoing) {
            XSSDKDebug.onError("ERROR_WITHDRAW_1008");
        }

        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();
        withdrawCallback = callback;
        // Each early exit still goes through sendWithdrawResult, so withdrawDoing is always reset.
        // The binding error uses refresh=false and completes immediately.
        if (!UnityNative.hasRegister()) {
            sendWithdrawResult(new WithdrawResult(CODE_WXBIND_ERROR, "请先绑定微信", false, null));
            return;
        }

        // An empty blackBox usually means FMAgent is not ready yet, so the user is asked to retry
        // instead of sending a request.
        String blackBox = FMAgent.onEvent(XSBusi.context);
        if (TextUtils.isEmpty(blackBox)) {
            sendWithdrawResult(new WithdrawResult(CODE_BLACKBOX_ERROR, "正在检测支付环境，请稍后重试。", false, null));
            XSSDKDebug.onError("ERROR_WITHDRAW_1001");
            return;
        }

        // Before the config has loaded no item is found. The item-error result uses refresh=true
        // so the caller receives a re-fetched config.
        withdrawItem = getWithdrawItemById(itemId);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, "提现额度未开启", true, null));
            XSSDKDebug.onError("ERROR_WITHDRAW_1002");
            return;
        }

        try {
            //提现请求
            Map<String, Object> map = new HashMap<>();
            map.put("blackBox", blackBox);
            map.put("n", itemId);
            map.put("types", 47);
            postRequest("withdraw", map, new RequestHandler<WithdrawBeanV3>() {
                // The order matters: balance and daily count are stored first, then the result is
                // sent. Because refresh is true, the callback runs only after the config refresh,
                // and the success counter is bumped after that.
                @Override
                public void onPostRequestSuccess(String rawString, WithdrawBeanV3 data, String msg) {
                    //更新余额
                    ServiceManager.getService(GameDataService.class).onWithdraw(data.data.balance);
                    //更新提现次数
                    setWithdrawCount(data.data.drawCount);
                    //提现成功
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, ""+data.msg, true, data.data));
                    //增加成功提现次数
                    addWithdrawSuccCount();
                }

                @Override
                public void onPostRequestFail(String rawString, int code, String msg) {
                    onWithdrawRequestError(""+msg, false, null);
                }

                @Override
                public void onPostRequestServerError(String rawString, String code, String msg) {
                    // Every server-error branch refreshes the config before answering. Only the
                    // waiting code carries data, and it also updates balance and count.
                    if (RESPCODE_HASDRAW.equals(code)) {
                        onWithdrawRequestError(""+msg, true, null);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(code)) {
                        // On this code the raw body still holds a full WithdrawBeanV3, so it is
                        // parsed again to read balance and drawCount.
                        WithdrawBeanV3 data = JSON.parseObject(rawString, WithdrawBeanV3.class);
                        ServiceManager.getService(GameDataService.class).onWithdraw(data.data.balance);
                        setWithdrawCount(data.data.drawCount);
                        onWithdrawRequestError(""+msg, true, data.data);
                    } else {
                        onWithdrawRequestError(""+msg, true, null);
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or posting the request. It completes without
            // a refresh.
            onWithdrawRequestError("提现异常", false, null);
        }
    }

    /**
     * 提现请求失败
     * @param msg
     * @param refresh
     * @param data
     */
    public void onWithdrawRequestError(String msg, boolean refresh, WithdrawData data) {
        // All request failures share CODE_WITHDRAW_ERROR; callers tell them apart by msg, refresh
        // and data.
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, refresh, data));
    }

    /**
     * Results with refresh=true are held back until the config is re-fetched or the retries run
     * out, so the callback sees an up-to-date config.
     */
    private void sendWithdrawResult(WithdrawResult withdrawResult) {
        if (withdrawResult.refresh) {
            //请求api更新游戏配置
            refreshWithdrawConfig(withdrawResult, 3);
        } else {
            //直接回调
            onWithdrawComplete(withdrawResult);
        }
    }

    /**
     * Retries every 2 seconds on the main thread. With maxTry 3, failures pass 2 and then 1, and
     * the third failure (0 is not > 0) completes the withdrawal with the original result, so there
     * are three attempts in all.
     */
    private void refreshWithdrawConfig(WithdrawResult withdrawResult, int maxTry) {
        postRequest(getRequestAction(), getRequestParams(), new RequestHandler<WithdrawConfigV8>() {
            @Override
            public void onPostRequestSuccess(String rawString, WithdrawConfigV8 data, String msg) {
                // Writes the fetched config straight into the shared field and persists it with
                // restoreConfig. The expired and getConfigDoing flags are left untouched.
                config = data;
                restoreConfig();
                onWithdrawConfigUpdate();
                onWithdrawComplete(withdrawResult);
            }

            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {
                if (maxTry - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, maxTry - 1);
                        }
                    }, 2 * 1000);
                } else {
                    // Once retries are used up, the result is still delivered so the withdrawal
                    // never stays stuck as in progress.
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH");
                }
            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {
                if (maxTry - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, maxTry - 1);
                        }
                    }, 2 * 1000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH_SV");
                }
            }
        });
    }

    /**
     * 提现操作结束
     * @param withdrawResult
     */
    private void onWithdrawComplete(WithdrawResult withdrawResult) {
        // This is the only place the in-flight state is cleared. The callback is taken once and
        // then nulled, so a late duplicate completion reaches no one.
        withdrawDoing = false;
        withdrawTTL = 0;
        if (withdrawCallback != null) {
            withdrawCallback.onWithdrawResult(withdrawResult);
        }
        withdrawCallback = null;
        withdrawItem = null;
    }

    /**
     * Searches the common list before the special list, so if an id appears in both, the common
     * item wins.
     */
    private WithdrawItemV8 getWithdrawItemById(int itemId) {
        if (config == null || config.data == null) {
            return null;
        }
        for (WithdrawItemV8 item : config.data.commonWithdrawList) {
            if (item.id == itemId){
                return item;
            }
        }
        for (WithdrawItemV8 item : config.data.specialWithdrawList) {
            if (item.id == itemId){
                return item;
            }
        }
        return null;
    }

    /**
     * 请求提现记录
     * @param maxId
     * @param callback
     */
    public void getWithdrawRecord(int maxId, WithdrawRecordCallback callback) {
        Map<String,Object> map = new HashMap<>();
        map.put("maxId", maxId);
        // Each path calls the callback exactly once. On failure an empty list carries the code (an
        // int code is turned into a string) and the message.
        postRequest("/withdraw/list", map, new RequestHandler<WithdrawRecordList>() {

            @Override
            public void onPostRequestSuccess(String rawString, WithdrawRecordList data, String msg) {
                setRecordStatus(data);
                callback.onWithdrawRecordResult(data);
            }

            @Override
            public void onPostRequestFail(String rawString, int code, String msg) {
                WithdrawRecordList data = new WithdrawRecordList();
                data.code = ""+code;
                data.msg = msg;
                callback.onWithdrawRecordResult(data);
            }

            @Override
            public void onPostRequestServerError(String rawString, String code, String msg) {
                WithdrawRecordList data = new WithdrawRecordList();
                data.code = code;
                data.msg = msg;
                callback.onWithdrawRecordResult(data);
            }
        });
    }

    /**
     * Rewrites server statuses in place before the callback sees them: 4, 5, 10 and 11 become 2; 0
     * and 3 become 6; all others are left alone.
     */
    private void setRecordStatus(WithdrawRecordList data) {
        if (data == null || data.data == null) {
            return;
        }
        for (WithdrawRecord record : data.data) {
            if (record.status == 4 || record.status == 5 || record.status == 10 || record.status == 11) {
                record.status = 2;
            } else if (record.status == 0 || record.status == 3) {
                record.status = 6;
            }
        }
    }

    /**
     * For example, in the amount phase with a balance of 320, firstValue is
     * Utils.getFloatDiff(180) and secondValue is "500". Phases past the 2048 gate, or balances
     * already above the threshold, return an empty GuideBean.
     */
    public String getGuideBubblesText() {
        int phase = getWithdrawPhase();
        float curBalance =  ServiceManager.getService(GameDataService.class).getAmount();
        if (phase == WITHDRAW_PHASE_AMOUNT && curBalance < 500) {
            GuideBean bean = new GuideBean();
            bean.phase = 1;
            bean.firstValue = Utils.getFloatDiff(500 - curBalance);
            bean.secondValue = "500";
            return JSON.toJSONString(bean);
        } else if (phase == WITHDRAW_PHASE_2048 && curBalance < 800) {
            GuideBean bean = new GuideBean();
            bean.phase = 1;
            bean.firstValue = Utils.getFloatDiff(800 - curBalance);
            bean.secondValue = "800";
            return JSON.toJSONString(bean);
        }
        return JSON.toJSONString(new GuideBean());
    }

    /**
     * Without a config, or without an item whose balance is exactly "500", the method falls
     * through to the last phase.
     */
    public int getWithdrawPhase() {
        if (config == null || config.data == null || config.data.commonWithdrawList == null) {
            return WITHDRAW_PHASE_LEVEL;
        }

        WithdrawItemV8 withdrawItemV8 = null;

        for (WithdrawItemV8 item : config.data.commonWithdrawList) {
            if ("500".equals(item.balance)) {
                withdrawItemV8 = item;
                break;
            }
        }

        if (withdrawItemV8 != null) {
            float curBalance =  ServiceManager.getService(GameDataService.class).getAmount();
            int total2048Count =  ServiceManager.getService(RedPacketServiceV3.class).get2048Count();
            // Gates are checked in order. With balance 650 it is PHASE_2048. With balance 900, a
            // 2048 count of at least spTotalGates, and daysLogin 2 against totalDdays 3, it is
            // PHASE_LOGIN.
            if (curBalance < 500) {
                return WITHDRAW_PHASE_AMOUNT;
            } else if (curBalance < 800 || total2048Count < withdrawItemV8.spTotalGates) {
                return WITHDRAW_PHASE_2048;
            } else if (config.data.daysLogin < withdrawItemV8.totalDdays) {
                return WITHDRAW_PHASE_LOGIN;
            } else {
                return WITHDRAW_PHASE_LEVEL;
            }
        }
        return WITHDRAW_PHASE_LEVEL;
    }

    private void setWithdrawCount(int newCount) {
        // This call runs for its side effect: it clears a stale previous day's entry before the
        // new count and today's date are written.
        getWithdrawCount();
        DataCenter.putInt(KEY_WITHDRAW_COUNT, newCount);
        DataCenter.putString(KEY_WITHDRAW_COUNT_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * 获取当前提现次数
     * @return
     */
    public int getWithdrawCount() {
        // The count is per day: the date is formatted "yy-MM-dd" from TimeService time. If the
        // stored date differs, or is missing, the count is reset to 0 and the date cleared.
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        if (!today.equals(DataCenter.getString(KEY_WITHDRAW_COUNT_DATE, null))) {
            DataCenter.putInt(KEY_WITHDRAW_COUNT, 0);
            DataCenter.putString(KEY_WITHDRAW_COUNT_DATE, null);
            return 0;
        }
        return DataCenter.getInt(KEY_WITHDRAW_COUNT, 0);
    }

    /**
     * 剩余提现次数
     * @return
     */
    public int getWithdrawRemain() {
        // There is no lower bound, so the result goes negative if the stored count exceeds the
        // daily limit.
        return XSBusiSdk.getDailyWithdrawLimit() - getWithdrawCount();
    }

    public void updateIfNeed(int titleCount) {
        if (config == null || config.data == null || config.data.commonWithdrawList == null) {
            return;
        }

        WithdrawItemV8 withdrawItemV8 = null;

        for (WithdrawItemV8 item : config.data.commonWithdrawList) {
            if ("500".equals(item.balance)) {
                withdrawItemV8 = item;
                break;
            }
        }

        // Forces a config re-fetch only while the login-days gate is still open and titleCount
        // equals the configured titleCountConfig. The fetch skips getConfigDoing and any callback.
        if (withdrawItemV8 != null && config.data.daysLogin < withdrawItemV8.totalDdays && titleCount == config.data.titleCountConfig) {
            expired = true;
            checkConfigUpdate();
        }
    }

    /**
     * Lifetime success total. Unlike the daily count, it is never reset by date.
     */
    private void addWithdrawSuccCount() {
        int count = getWithdrawSuccCount();
        count++;
        DataCenter.putInt(KEY_WITHDRAW_SUCC_COUNT, count);
    }

    public int getWithdrawSuccCount() {
        return DataCenter.getInt(KEY_WITHDRAW_SUCC_COUNT, 0);
    }

    private WithdrawConfigV8Bean handleWithdrawConfig4OPPO(WithdrawConfigV8Bean data) {
        return data;
    }
}
