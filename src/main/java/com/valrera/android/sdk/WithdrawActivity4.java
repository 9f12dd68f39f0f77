/*
 * Shows a withdrawal screen where the user picks either a cash tier or a 2048-count tier, sees
 * what that tier still requires, and submits the withdrawal through XSBusiSdk. initView binds two
 * three-column grids, a record list and three overlay panels (result, Wx login, records). initData
 * shows the balances at once, while the withdraw config arrives asynchronously, and only then are
 * the grids filled and the first cash item selected. The current selection is shared state:
 * itemAmount/itemBall and their positions, where picking on one side clears the other. The
 * withdraw button, the Wx-bind success callback and the condition panel all read that state. Each
 * withdraw result is handled on the UI thread and may open the success overlay, reopen the login
 * panel, or refetch the config.
 */
package com.valrera.android.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.adapter.WithdrawAmountAdapter;
import com.valrera.android.sdk.adapter.WithdrawBallAdapter;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.MusicClicker;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.ScaleClicker;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.module.WithdrawConfigV8Bean;
import com.valrera.android.xsbusi.module.WithdrawItemV8;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.service.WithdrawServiceV8;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both adapter callbacks, so a tap in the cash grid lands in onAmountItem and a tap in
 * the 2048 grid lands in onBallItem, both on this activity.
 */
public class WithdrawActivity4 extends BaseActivity implements  WithdrawAmountAdapter.OnWithdrawAmountCallback, WithdrawBallAdapter.OnWithdrawBallCallback {

    /**
     * Selects which condition panel updateConditions fills; the other panel is always hidden.
     */
    private static final int CONDITIONS_AMOUNT = 0;
    private static final int CONDITIONS_BALL = 1;
    private LinearLayout llAmountConditions, llBallConditions;
    private TextView tvAmount, tvCount2048, tvAmountCTitle, tvAmountCInfo,tvBallCTitle, tvBallCInfo;
    private TextView pbCashWithdrawText, pb2048WithdrawText;
    private ProgressBar pbCashWithdraw, pb2048Withdraw;
    private View pbAmountSpan, pb2048Span, withdrawSucTip, withdrawDetail;
    private View wxLoginBtn;
    private CheckBox wxLoginCb;
    private TextView withdrawResultTitle, withdrawAmount, wxName, withdrawDate, withdrawChance, withdrawTips;
    private View wxLoginSpan, withdrawRecordSpan;

    /**
     * Backing list that RecordAdapter reads directly. It is cleared before each record fetch and
     * refilled only when a fetch succeeds with non-empty data.
     */
    private List<WithdrawRecord> curRecords = new ArrayList<>();
    private RecordAdapter recordAdapter;
    /**
     * Null until the first config callback arrives. initListData, updateConditions and the
     * onAmountItem/onBallItem handlers dereference it without a check.
     */
    private WithdrawConfigV8Bean withdrawConfig;
    private WithdrawAmountAdapter withdrawAmountAdapter;
    private WithdrawBallAdapter withdrawBallAdapter;

    /**
     * After any selection at most one of these is non-null, because each selection handler nulls
     * the other. The withdraw button and tryBindWx test itemAmount first.
     */
    private WithdrawItemV8 itemAmount, itemBall;
    /**
     * An index into the filtered list the adapter holds; -1 marks the grid that is not selected
     * and is passed to the adapter as its current position.
     */
    private int amountPosition, ballPosition;
    @Override
    protected void initView() {
        super.initView();
        RecyclerView rvAmountList = findViewById(R.id.rv_amount_list);
        // Overrides vertical scrolling to false, so the grid itself never scrolls; all of its rows
        // are laid out in place.
        rvAmountList.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        withdrawAmountAdapter = new WithdrawAmountAdapter(this, R.layout.qdp_item_withdraw_new);
        rvAmountList.setAdapter(withdrawAmountAdapter);
        withdrawAmountAdapter.setOnWithdrawAmountCallback(this);

        RecyclerView rvBallList = findViewById(R.id.rv_ball_list);
        rvBallList.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        withdrawBallAdapter = new WithdrawBallAdapter(this, R.layout.qdp_item_withdraw_new);
        rvBallList.setAdapter(withdrawBallAdapter);
        withdrawBallAdapter.setOnWithdrawBallCallback(this);

        tvAmount = findViewById(R.id.tv_amount);
        tvCount2048 = findViewById(R.id.tv_count_2048);
        llAmountConditions = findViewById(R.id.ll_amount_conditions);
        llBallConditions = findViewById(R.id.ll_ball_conditions);
        tvAmountCTitle = findViewById(R.id.tv_amount_condition_title);
        tvAmountCInfo = findViewById(R.id.tv_amount_condition_info);
        tvBallCTitle = findViewById(R.id.tv_ball_condition_title);
        tvBallCInfo = findViewById(R.id.tv_ball_condition_info);
        pbCashWithdraw = findViewById(R.id.pbCashWithdraw);
        pbCashWithdrawText = findViewById(R.id.pbCashWithdrawText);
        pb2048Withdraw = findViewById(R.id.pb2048Withdraw);
        pb2048WithdrawText = findViewById(R.id.pb2048WithdrawText);
        pbAmountSpan = findViewById(R.id.pbAmountSpan);
        pb2048Span = findViewById(R.id.pb2048Span);
        withdrawRecordSpan = findViewById(R.id.withdrawRecordSpan);
        ListView recordList = findViewById(R.id.recordList);
        recordList.setAdapter(recordAdapter = new RecordAdapter());
        // The list position indexes curRecords, which is the same list RecordAdapter renders, so
        // the toast shows the tapped row's info text.
        recordList.setOnItemClickListener((parent, view, position, id) -> {
            showToast(curRecords.get(position).info);
        });

        MusicClicker.setView(findViewById(R.id.withdrawRecordClose), view -> dismissWithdrawRecord());
        MusicClicker.setView(findViewById(R.id.iv_record), view -> showWithdrawRecord());
        // Cash selection wins over 2048 selection. If neither is selected the click does nothing,
        // so the null-item toasts in withdrawAmount and withdrawBall are not reached from here.
        ScaleClicker.setView(findViewById(R.id.withdraw), view -> {
            if (itemAmount != null) {
                withdrawAmount(itemAmount);
            } else if (itemBall != null) {
                withdrawBall(itemBall);
            }
        });
        TextView tvUserId = findViewById(R.id.userId);
        // The id text is replaced only when the SDK returns a non-empty value; otherwise the
        // layout's own text stays.
        if(!TextUtils.isEmpty(UnityNative.getTdid()))
            tvUserId.setText(UnityNative.getTdid());
        initWithdrawSucTipView();
        initWxLoginView();

        View qqSpan = findViewById(R.id.QQSpan);
        TextView tvWithdrawInfoOppo = findViewById(R.id.tv_withdraw_info_oppo);

        // With the review flag set, the extra info line and the feedback entry are shown and the
        // entry opens the SDK's QQ action; otherwise both are removed from layout.
        if (XSBusiSdk.isOPPOReview()) {
            tvWithdrawInfoOppo.setVisibility(View.VISIBLE);
            qqSpan.setVisibility(View.VISIBLE);
            ScaleClicker.setView(qqSpan, view -> XSBusiSdk.openQQ());
            TextView tvQqNumber = findViewById(R.id.QQNumber);
            tvQqNumber.setText("反馈QQ群：" + XSBusiSdk.getQQNumber());
        } else {
            tvWithdrawInfoOppo.setVisibility(View.GONE);
            qqSpan.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        // Balances come from the SDK synchronously, so they show before the config request below
        // finishes.
        tvAmount.setText(XSBusiSdk.getUserAmount() + "");
        tvCount2048.setText(XSBusiSdk.get2048Count() + "");

        updateWithdrawConfig();

    }

    /**
     * Called on start and again after any withdraw result with refresh set. Each successful
     * response replaces withdrawConfig and rebuilds both grids, which resets the selection to the
     * first cash item.
     */
    private void updateWithdrawConfig() {
        showLoading();
        XSBusiSdk.getWithdrawConfig(bean -> {
            // The finishing check runs before posting to the UI thread, so a closed screen gets no
            // view updates. A null bean keeps the previous config and only shows a toast.
            if (isFinishing()) return;
            runOnUiThread(() -> {
                hideLoading();
                if (bean != null) {
                    withdrawConfig = bean;
                    initListData();
                } else {
                    showToast("获取提现配置失败");
                }
            });
        });
    }

    private void initListData() {

        // 加载现金
        List<WithdrawItemV8> listCash = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.commonWithdrawList.size(); i++) {
            WithdrawItemV8 item = withdrawConfig.commonWithdrawList.get(i);
            // Type 1 items are dropped when they have no residue left or when hasDelete() is true;
            // every other type is kept. For example, type 1 with residue 0 is dropped, type 1 with
            // residue 2 is kept unless hasDelete() is true, and type 2 with residue 0 is kept.
            if (item.type == 1 && (item.residue <= 0 || XSBusiSdk.hasDelete())) {
                continue;
            }
            listCash.add(item);
        }
        withdrawAmountAdapter.setData(listCash);


        // 加载2048
        withdrawBallAdapter.setWithdrawConfigV8(withdrawConfig);
        // The 2048 grid's adapter also receives the whole config before its list is set.
        List<WithdrawItemV8> listBall = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.specialWithdrawList.size(); i++) {
            WithdrawItemV8 item = withdrawConfig.specialWithdrawList.get(i);
            // Keeps positive residues and exactly -1. Residue 3 is kept, 0 is dropped, -1 is kept
            // and -2 is dropped.
            if (item.residue <= 0 && item.residue != -1) {
                continue;
            }
            listBall.add(item);
        }
        withdrawBallAdapter.setData(listBall);


        // Requires at least one cash item to survive the filter, since onAmountItem reads index 0
        // of the same filtered list. onAmountItem already fills the amount panel, so the next call
        // repeats that work.
        onAmountItem(0);
        updateConditions(CONDITIONS_AMOUNT);
    }

    /**
     * Fills the condition panel for the current selection: it hides the other side's panel, shows
     * fixed text in review mode, and otherwise picks one requirement to show as text and a
     * progress bar. It reads itemAmount or itemBall, so the matching one must already be set.
     */
    private void updateConditions(int type) {
        if (type == CONDITIONS_AMOUNT) {
            llBallConditions.setVisibility(View.GONE);

            if (XSBusiSdk.isOPPOReview()) {
                showAmountOPPOConditions();
                return;
            }

            pbAmountSpan.setVisibility(View.VISIBLE);
            // Type 1 and type 4 cash items show no requirement text. The progress span above stays
            // visible for them.
            if (itemAmount.type == 1 || itemAmount.type == 4) {
                llAmountConditions.setVisibility(View.GONE);
                return;
            }

            // The SDK phase chooses which requirement is shown. Phase 1 hides the panel. Phases
            // other than 1 to 4 leave the panel visible with only the title updated and the
            // previous info text unchanged.
            int phase = XSBusiSdk.getWithdrawPhase();
            if (phase == WithdrawServiceV8.WITHDRAW_PHASE_AMOUNT) {
                llAmountConditions.setVisibility(View.GONE);
                return;
            }
            llAmountConditions.setVisibility(View.VISIBLE);
            tvAmountCTitle.setText(itemAmount.balance + "元提现说明：");

            if (phase == WithdrawServiceV8.WITHDRAW_PHASE_2048) {
                // Compared as a string, so only a balance written exactly as "800" matches here.
                if ("800".equals(itemAmount.balance)) {
                    llAmountConditions.setVisibility(View.GONE);
                    return;
                }
                // Phase 2 shows the gate count until it is reached, then switches to level. With
                // spTotalGates 10 and a count of 7, the text ends in a remainder of 3 and the bar
                // shows 7/10.
                if (XSBusiSdk.get2048Count() < itemAmount.spTotalGates) {
                    tvAmountCInfo.setText(Html.fromHtml("解锁<font color=#E73232>" + itemAmount.spTotalGates + "辆</font>豪车即可提现"));
                    if (XSBusiSdk.get2048Count() < itemAmount.spTotalGates) {
                        tvAmountCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemAmount.spTotalGates - XSBusiSdk.get2048Count()) + "辆</font>"));
                    }
                    pbCashWithdraw.setMax(itemAmount.spTotalGates);
                    pbCashWithdraw.setProgress(XSBusiSdk.get2048Count());
                    pbCashWithdrawText.setText(XSBusiSdk.get2048Count() + "/" + itemAmount.spTotalGates);
                } else {
                    tvAmountCInfo.setText(Html.fromHtml("等级达到<font color=#E73232>" + itemAmount.totalLevel + "级</font>即可提现"));
                    // The remainder is appended only while the level is below target. With
                    // totalLevel 25 and lv 22, it shows 3 levels short and 22/25. At or above
                    // target there is no remainder and the bar is full.
                    if (withdrawConfig.levelShow.lv < itemAmount.totalLevel) {
                        tvAmountCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemAmount.totalLevel - withdrawConfig.levelShow.lv) + "级</font>"));
                    }
                    pbCashWithdraw.setMax(itemAmount.totalLevel);
                    pbCashWithdraw.setProgress(withdrawConfig.levelShow.lv);
                    pbCashWithdrawText.setText(withdrawConfig.levelShow.lv + "/" + itemAmount.totalLevel);
                }
            } else if (phase == WithdrawServiceV8.WITHDRAW_PHASE_LOGIN) {
                // Phase 3 shows consecutive login days until reached, then level. With totalDdays
                // 7 and daysLogin 5, it says 2 days short and adds the daily 2048 target from
                // titleCountConfig.
                if (withdrawConfig.daysLogin < itemAmount.totalDdays) {
                    tvAmountCInfo.setText(Html.fromHtml("连续登录<font color=#E73232>" + itemAmount.totalDdays + "天</font>即可提现"));
                    if (withdrawConfig.daysLogin < itemAmount.totalDdays) {
                        tvAmountCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemAmount.totalDdays - withdrawConfig.daysLogin) + "天</font>，每天合成" + withdrawConfig.titleCountConfig + "个2048"));
                    }
                    pbCashWithdraw.setMax(itemAmount.totalDdays);
                    pbCashWithdraw.setProgress(withdrawConfig.daysLogin);
                    pbCashWithdrawText.setText(withdrawConfig.daysLogin + "/" + itemAmount.totalDdays);
                } else {
                    tvAmountCInfo.setText(Html.fromHtml("等级达到<font color=#E73232>" + itemAmount.totalLevel + "级</font>即可提现"));
                    if (withdrawConfig.levelShow.lv < itemAmount.totalLevel) {
                        tvAmountCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemAmount.totalLevel - withdrawConfig.levelShow.lv) + "级</font>"));
                    }
                    pbCashWithdraw.setMax(itemAmount.totalLevel);
                    pbCashWithdraw.setProgress(withdrawConfig.levelShow.lv);
                    pbCashWithdrawText.setText(withdrawConfig.levelShow.lv + "/" + itemAmount.totalLevel);
                }
            } else if (phase == WithdrawServiceV8.WITHDRAW_PHASE_LEVEL) {
                // Phase 4 shows only the level requirement, whatever the gate count or login days
                // are.
                tvAmountCInfo.setText(Html.fromHtml("等级达到<font color=#E73232>" + itemAmount.totalLevel + "级</font>即可提现"));
                if (withdrawConfig.levelShow.lv < itemAmount.totalLevel) {
                    tvAmountCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemAmount.totalLevel - withdrawConfig.levelShow.lv) + "级</font>"));
                }
                pbCashWithdraw.setMax(itemAmount.totalLevel);
                pbCashWithdraw.setProgress(withdrawConfig.levelShow.lv);
                pbCashWithdrawText.setText(withdrawConfig.levelShow.lv + "/" + itemAmount.totalLevel);
            }

        } else if (type == CONDITIONS_BALL) {
            // The 2048 side needs no phase. Its condition order is fixed: gates, then login days,
            // then level.
            llAmountConditions.setVisibility(View.GONE);
            if (XSBusiSdk.isOPPOReview()) {
                showBallOPPOConditions();
                return;
            }

            llBallConditions.setVisibility(View.VISIBLE);
            pb2048Span.setVisibility(View.VISIBLE);
            tvBallCTitle.setText(itemBall.balance + "元提现说明：");
            // The panel leaves the gate stage only when gates are met and residue is exactly -1.
            // An item with residue 2 and enough gates keeps the gate text with no remainder. Its
            // bar reads, for example, 30/25, which ProgressBar clamps to full.
            if (XSBusiSdk.get2048Count() >= itemBall.spTotalGates && itemBall.residue == -1) {
                if (withdrawConfig.daysLogin < itemBall.totalDdays) {
                    tvBallCInfo.setText(Html.fromHtml("连续登录<font color=#E73232>" + itemBall.totalDdays + "天</font>即可提现"));
                    if (withdrawConfig.daysLogin < itemBall.totalDdays) {
                        tvBallCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemBall.totalDdays - withdrawConfig.daysLogin) + "天</font>，每天合成" + withdrawConfig.titleCountConfig + "个2048"));
                    }
                    pb2048Withdraw.setMax(itemBall.totalDdays);
                    pb2048Withdraw.setProgress(withdrawConfig.daysLogin);
                    pb2048WithdrawText.setText(withdrawConfig.daysLogin + "/" + itemBall.totalDdays);
                } else {
                    tvBallCInfo.setText(Html.fromHtml("等级达到<font color=#E73232>" + itemBall.totalLevel + "级</font>即可提现"));
                    if (withdrawConfig.levelShow.lv < itemBall.totalLevel) {
                        tvBallCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemBall.totalLevel - withdrawConfig.levelShow.lv) + "级</font>"));
                    }
                    pb2048Withdraw.setMax(itemBall.totalLevel);
                    pb2048Withdraw.setProgress(withdrawConfig.levelShow.lv);
                    pb2048WithdrawText.setText(withdrawConfig.levelShow.lv + "/" + itemBall.totalLevel);
                }
            } else {
                tvBallCInfo.setText(Html.fromHtml("解锁<font color=#E73232>" + itemBall.spTotalGates + "辆</font>豪车即可提现"));
                if (XSBusiSdk.get2048Count() < itemBall.spTotalGates) {
                    tvBallCInfo.append(Html.fromHtml("，还差<font color=#E73232>" + (itemBall.spTotalGates - XSBusiSdk.get2048Count()) + "辆</font>"));
                }
                pb2048Withdraw.setMax(itemBall.spTotalGates);
                pb2048Withdraw.setProgress(XSBusiSdk.get2048Count());
                pb2048WithdrawText.setText(XSBusiSdk.get2048Count() + "/" + itemBall.spTotalGates);
            }
        }
    }

    /**
     * OPPO审核现金提现
     */
    private void showAmountOPPOConditions() {
        // Review-mode cash text is fixed per balance string, with the progress span hidden. It
        // uses the same title format as the normal panel.
        llAmountConditions.setVisibility(View.VISIBLE);
        pbAmountSpan.setVisibility(View.GONE);
        tvAmountCTitle.setText(itemAmount.balance + "元提现说明：");
        // Only the "0.3" item shows its residue as a count. Type 2 items get a fixed requirement
        // line by balance plus live status lines from the config. Items of other types leave the
        // info text as it was.
        if ("0.3".equals(itemAmount.balance)) {
            tvAmountCInfo.setText("账户余额满足0.3元即可提现");
            tvAmountCInfo.append("\n【可提现次数】：" + itemAmount.residue + "次");
            tvAmountCInfo.append("\n【提现比例】：100%提现");
        } else {
            if (itemAmount.type == 2) {
                if ("500".equals(itemAmount.balance)) {
                    tvAmountCInfo.setText("账户余额满足500元\n累计登录10天，并每天合成5个2048\n用户等级达到25级即可提现");
                } else if ("800".equals(itemAmount.balance)) {
                    tvAmountCInfo.setText("账户余额满足800元\n累计登录12天，并每天合成5个2048\n用户等级达到30级即可提现");
                } else if ("1500".equals(itemAmount.balance)) {
                    tvAmountCInfo.setText("账户余额满足1500元\n累计登录15天，并每天合成5个2048\n用户等级达到32级即可提现");
                } else if ("3000".equals(itemAmount.balance)) {
                    tvAmountCInfo.setText("账户余额满足3000元\n累计登录20天，并每天合成5个2048\n用户等级达到34级即可提现");
                }
                tvAmountCInfo.append("\n【已累计登录天数】：" + withdrawConfig.daysLogin + "天");
                tvAmountCInfo.append("\n【今日合成2048数】：" + withdrawConfig.dayCount + "个");
                tvAmountCInfo.append("\n【当前等级】：" + withdrawConfig.levelShow.lv + "级");
                tvAmountCInfo.append("\n【可提现次数】：不限");
                tvAmountCInfo.append("\n【提现比例】：100%提现");
            }
        }
    }

    /**
     * OPPO审核2048提现
     */
    private void showBallOPPOConditions() {
        // Review-mode 2048 text is keyed by balance string like the cash version. "0.3" and "0.5"
        // show residue counts; the other balances show fixed multi-line requirements.
        llBallConditions.setVisibility(View.VISIBLE);
        pb2048Span.setVisibility(View.GONE);
        tvBallCTitle.setText(itemBall.balance + "元提现说明：");
        if ("0.3".equals(itemBall.balance)) {
            tvBallCInfo.setText("累计合成3个豪车即可提现");
            tvBallCInfo.append("\n【可提现次数】：" + itemBall.residue + "次");
            tvBallCInfo.append("\n【提现比例】：100%提现");
        } else if ("0.5".equals(itemBall.balance)) {
            tvBallCInfo.setText("累计合成8个豪车即可提现");
            tvBallCInfo.append("\n【可提现次数】：" + itemBall.residue + "次");
            tvBallCInfo.append("\n【提现比例】：100%提现");
        } else {
            if ("30".equals(itemBall.balance)) {
                tvBallCInfo.setText("累计合成25个豪车\n累计登陆10天，并每天合成5个2048\n用户等级到达25级即可提现");
            } else if ("80".equals(itemBall.balance)) {
                tvBallCInfo.setText("累计合成50个豪车\n累计登陆12天，并每天合成5个2048\n用户等级到达30级即可提现");
            } else if ("200".equals(itemBall.balance)) {
                tvBallCInfo.setText("累计合成100个豪车\n累计登陆15天，并每天合成5个2048\n用户等级到达32级即可提现");
            } else if ("500".equals(itemBall.balance)) {
                tvBallCInfo.setText("累计合成200个豪车\n累计登陆20天，并每天合成5个2048\n用户等级到达34级即可提现");
            }
            // These status lines are appended for every balance not handled above, using the
            // current config values for login days, today's 2048 count and level.
            tvBallCInfo.append("\n【已累计登录天数】：" + withdrawConfig.daysLogin + "天");
            tvBallCInfo.append("\n【今日合成2048数】：" + withdrawConfig.dayCount + "个");
            tvBallCInfo.append("\n【当前等级】：" + withdrawConfig.levelShow.lv + "级");
            tvBallCInfo.append("\n【可提现次数】：不限");
            tvBallCInfo.append("\n【提现比例】：100%提现");
        }
    }

    /**
     * Pushes both positions so each grid redraws its highlight. The unselected grid receives -1.
     */
    private void updateListData() {
        withdrawAmountAdapter.setCurrentPosition(amountPosition);
        withdrawAmountAdapter.notifyDataSetChanged();
        withdrawBallAdapter.setCurrentPosition(ballPosition);
        withdrawBallAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAmountItem(int position) {
        List<WithdrawItemV8> listCash = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.commonWithdrawList.size(); i++) {
            WithdrawItemV8 item = withdrawConfig.commonWithdrawList.get(i);
            if (item.type == 1 && (item.residue <= 0 || XSBusiSdk.hasDelete())) {
                continue;
            }
            listCash.add(item);
        }
        itemAmount = listCash.get(position);

        amountPosition = position;
        // Clearing the 2048 selection keeps the rule that only one side is selected, which the
        // withdraw button depends on.
        itemBall = null;
        ballPosition = -1;
        updateConditions(CONDITIONS_AMOUNT);
        updateListData();
    }

    @Override
    public void onBallItem(int position) {
        itemAmount = null;
        amountPosition = -1;
        List<WithdrawItemV8> listBall = new ArrayList<>();
        for (int i = 0; i < withdrawConfig.specialWithdrawList.size(); i++) {
            WithdrawItemV8 item = withdrawConfig.specialWithdrawList.get(i);
            if (item.residue <= 0 && item.residue != -1) {
                continue;
            }
            listBall.add(item);
        }
        itemBall = listBall.get(position);
        ballPosition = position;
        updateConditions(CONDITIONS_BALL);
        updateListData();
    }

    /**
     * Checks run in this order: Wx bind, then selection, then config. An unbound user therefore
     * gets the login panel first, and tryBindWx re-enters this method after a successful bind.
     */
    private void withdrawAmount(WithdrawItemV8 item) {
        if (!XSBusiSdk.isWXBind()) {
            showWXLoginView();
            return;
        }
        if (item == null) {
            showToast("请选择您要提现的额度");
            return;
        }
        if (withdrawConfig == null) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }

        // Type 1 and type 4 submit directly while residue is positive; at zero or below only a
        // toast is shown and nothing is sent.
        if (item.type == 1 || item.type == 4) {
            if (item.residue > 0) {
                showLoading();
                // hideLoading runs inside the callback before the finishing check. All view work
                // after that is posted to the UI thread.
                XSBusiSdk.withdraw(item.id, result -> {
                    hideLoading();
                    if (isFinishing()) return;
                    runOnUiThread(() -> {
                        tvAmount.setText(XSBusiSdk.getCashAmount() + "");
                        showToast(result.msg);
                        if (result.code.equals("1007")) { // 1007 展示登录微信界面
                            showWXLoginView();
                        } else {
                            // Code "0" opens the success overlay with the amount and today's draw
                            // count. A refresh flag refetches the config, which resets the grids
                            // and the selection.
                            if (result.code.equals("0"))
                                showWithdrawResult(result.withdrawData.amount, result.withdrawData.drawCount);
                            if (result.refresh)
                                updateWithdrawConfig();
                        }
                    });
                });
            } else {
                showToast("您已领取该额度");
            }
        } else if (item.type == 2) {
            // Type 2 never calls withdraw here. The string balances are compared as floats, and
            // when the balance is enough the toast names the unmet requirement for the current
            // phase.
            if (Utils.getFloatValue(item.balance) > Utils.getFloatValue(XSBusiSdk.getCashAmount())) {
                showToast("账户余额不足，观看视频领取红包可获得更多现金奖励");
                return;
            }
            int phase = XSBusiSdk.getWithdrawPhase();
            if (phase == WithdrawServiceV8.WITHDRAW_PHASE_2048) {
                showToast("解锁" + item.spTotalGates + "辆豪车即可提现，还差" + (item.spTotalGates - XSBusiSdk.get2048Count()) + "辆");
            } else if (phase == WithdrawServiceV8.WITHDRAW_PHASE_LOGIN) {
                // For example, totalDdays 7 and daysLogin 5 give a toast saying 2 days short.
                // Phases other than 2 and 3 fall through to the level message.
                showToast("连续登录" + item.totalDdays + "天即可提现，还差" + (item.totalDdays - withdrawConfig.daysLogin) + "天");
            } else {
                showToast("等级达到" + item.totalLevel + "级即可提现，还差" + (item.totalLevel - withdrawConfig.levelShow.lv) + "级");
            }
        } else {
            // All other cash types are submitted without local checks, and the result is handled
            // the same way as for type 1 and 4.
            showLoading();
            XSBusiSdk.withdraw(item.id, result -> {
                hideLoading();
                if (isFinishing()) return;
                runOnUiThread(() -> {
                    tvAmount.setText(XSBusiSdk.getCashAmount() + "");
                    showToast(result.msg);
                    if (result.code.equals("1007")) { // 1007 展示登录微信界面
                        showWXLoginView();
                    } else {
                        if (result.code.equals("0"))
                            showWithdrawResult(result.withdrawData.amount, result.withdrawData.drawCount);
                        if (result.refresh)
                            updateWithdrawConfig();
                    }
                });
            });
        }

    }

    /**
     * Uses the same bind, selection and config checks as withdrawAmount, then checks requirements
     * locally. Only residue exactly 0 is refused, so a residue of -1 passes on to the requirement
     * checks.
     */
    private void withdrawBall(WithdrawItemV8 item) {
        if (!XSBusiSdk.isWXBind()) {
            showWXLoginView();
            return;
        }
        if (item == null) {
            showToast("请选择您要提现的额度");
            return;
        }
        if (withdrawConfig == null) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }

        if (item.residue == 0) {
            showToast("您已领取该额度");
            return;
        }

        int spTotalGates = item.spTotalGates;
        int curGates = XSBusiSdk.get2048Count();
        // The first unmet requirement stops the flow with a toast. With spTotalGates 25 and a
        // count of 20, the toast says 5 short, and login days and level are not checked.
        if (spTotalGates > curGates) {
            showToast("解锁" + spTotalGates + "辆豪车即可提现，还差" + (spTotalGates - curGates) + "辆");
            return;
        }

        if (withdrawConfig.daysLogin < item.totalDdays) {
            showToast("连续登录" + item.totalDdays + "天即可提现，还差" + (item.totalDdays - withdrawConfig.daysLogin) + "天");
            return;
        }

        if (withdrawConfig.levelShow.lv < item.totalLevel) {
            showToast("等级达到" + item.totalLevel + "级即可提现，还差" + (item.totalLevel - withdrawConfig.levelShow.lv) + "级");
            return;
        }

        showLoading();
        XSBusiSdk.withdraw(item.id, result -> {
            hideLoading();
            if (isFinishing()) return;
            runOnUiThread(() -> {
                tvAmount.setText(XSBusiSdk.getCashAmount() + "");
                // Unlike the cash path, this also refreshes the 2048 counter from the SDK after
                // the result.
                tvCount2048.setText(XSBusiSdk.get2048Count() + "");
                showToast(result.msg);
                if (result.code.equals("1007")) { // 1007 展示登录微信界面
                    showWXLoginView();
                } else {
                    if (result.code.equals("0"))
                        showWithdrawResult(result.withdrawData.amount, result.withdrawData.drawCount);
                    if (result.refresh)
                        updateWithdrawConfig();
                }
            });
        });
    }

    /**
     * Fills and shows the success overlay. It is called only for result code "0", with the amount
     * and the draw count the server returned.
     */
    private void showWithdrawResult(String amount, int drawCount) {
        withdrawSucTip.setVisibility(View.VISIBLE);
        withdrawResultTitle.setText("今日第" + drawCount + "次提现成功");
        withdrawAmount.setText(amount + "");
        wxName.setText(XSBusiSdk.getUserName());
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        // The SDK time is passed to Date as epoch milliseconds and formatted as a year-month-day
        // string.
        withdrawDate.setText(format.format(new Date(XSSdk.getCurrentTime())));
        
        // INVISIBLE rather than GONE keeps the overlay's layout size the same in review mode.
        if (XSBusiSdk.isOPPOReview()) {
            withdrawDetail.setVisibility(View.INVISIBLE);
            withdrawChance.setVisibility(View.INVISIBLE);
        } else {
            withdrawDetail.setVisibility(View.VISIBLE);
            withdrawChance.setVisibility(View.VISIBLE);
        }
        // Remaining chances are the daily limit minus the draw count, floored at 0. A limit of 3
        // with drawCount 1 gives 2; drawCount 3 or more gives 0.
        if (drawCount < XSBusiSdk.getDailyWithdrawLimit()) {
            withdrawChance.setText("今日还有" + (XSBusiSdk.getDailyWithdrawLimit() - drawCount) + "次机会");
        } else {
            withdrawChance.setText("今日还有0次机会");
        }
        withdrawTips.setText(Html.fromHtml("今日<font color=#FF0B20>第" + drawCount + "次</font>提现，微信限制每日提现" + XSBusiSdk.getDailyWithdrawLimit() + "次提现"));

    }

    /**
     * Binds the success overlay. It must run in initView before showWithdrawResult or onKeyDown
     * touch these views. The close button only hides the overlay.
     */
    private void initWithdrawSucTipView() {
        withdrawSucTip = findViewById(R.id.witdrawResultSpan);
        withdrawResultTitle = findViewById(R.id.withdrawResultTitle);
        withdrawChance = findViewById(R.id.withdrawChance);
        withdrawAmount = findViewById(R.id.withdrawAmount);
        wxName = findViewById(R.id.wxName);
        withdrawDate = findViewById(R.id.withdrawDate);
        withdrawTips = findViewById(R.id.withdrawTips);
        withdrawDetail = findViewById(R.id.withdrawDetail);
        ScaleClicker.setView(findViewById(R.id.rewardOp), view -> {
            withdrawSucTip.setVisibility(View.GONE);
        });
    }

    /**
     * Binds the Wx login panel. The checkbox and button are kept in fields because showWXLoginView
     * resets the box and rewires the button each time the panel opens.
     */
    private void initWxLoginView() {
        wxLoginSpan = findViewById(R.id.wxLoginSpan);
        TextView wxLoginText = findViewById(R.id.wxLoginText);
        wxLoginText.getPaint().setFakeBoldText(true);
        TextView wxLoginTipText = findViewById(R.id.wxLoginTipText);
        wxLoginTipText.getPaint().setFakeBoldText(true);
        MusicClicker.setView(findViewById(R.id.wxLoginClose), view -> {
            wxLoginSpan.setVisibility(View.GONE);
        });

        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);
        TextView wxLoginPrivacyText = findViewById(R.id.wxLoginPrivacyText);
        wxLoginPrivacyText.getPaint().setFakeBoldText(true);
        // LinkMovementMethod is what makes the ClickableSpans set next respond to taps.
        wxLoginPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Turns the layout's own privacy text into a SpannableString with two clickable phrases.
        wxLoginPrivacyText.setText(getClickableSpan(wxLoginPrivacyText.getText().toString()));

    }

    /**
     * Wraps the first occurrence of each of two phrases in a Clickable span that opens a page with
     * an ACTION_VIEW intent. The text must contain both phrases; otherwise indexOf returns -1 and
     * setSpan rejects the negative start.
     */
    private SpannableString getClickableSpan(String content) {
        View.OnClickListener clickPrivacy = view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/services/95/pprivacy.html"));
            startActivity(intent);
        };
        View.OnClickListener clickService = view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/services/95/pservice.html"));
            startActivity(intent);
        };
        SpannableString spannableString = new SpannableString(content);
        int start = content.indexOf("隐私政策");
        int start2 = content.indexOf("用户协议");
        // INCLUSIVE_EXCLUSIVE lets text inserted at the phrase start join the span, while text at
        // the end does not.
        spannableString.setSpan(new Clickable(clickPrivacy), start, start + "隐私政策".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new Clickable(clickService), start2, start2 + "用户协议".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Opens the login panel and unchecks the consent box for the listed channel conditions;
     * otherwise the box keeps its current state. The button listener is set again on every open.
     */
    private void showWXLoginView() {
        wxLoginSpan.setVisibility(View.VISIBLE);
        if (XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()) {
            wxLoginCb.setChecked(false);
        } else if ("EE_DEFAUL".equals(ChannelTools.getChannel())) {
            wxLoginCb.setChecked(false);
        }
        ScaleClicker.setView(wxLoginBtn, view -> {
            // Binding is attempted only with the consent box checked; otherwise a toast asks the
            // user to check it and the panel stays open.
            if (wxLoginCb.isChecked()) {
                wxLoginSpan.setVisibility(View.GONE);
                tryBindWx();
            } else {
                SafeToast.show(this, "请勾选阅读隐私政策及用户协议后进行微信登录", Toast.LENGTH_SHORT);
            }
        });
    }

    private void tryBindWx() {
        // On success, the withdrawal for the current selection is retried with the same cash-first
        // order as the withdraw button. On failure, only the message is shown.
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                if (itemAmount != null) {
                    withdrawAmount(itemAmount);
                } else if (itemBall != null) {
                    withdrawBall(itemBall);
                }
            }

            @Override
            public void onWxBindError(String msg) {
                showToast("" + msg);
            }
        });
    }

    private void dismissWithdrawRecord() {
        withdrawRecordSpan.setVisibility(View.GONE);
    }

    /**
     * Clears the list before showing the overlay so records from an earlier opening are not shown
     * while the new request loads.
     */
    private void showWithdrawRecord() {
        curRecords.clear();
        recordAdapter.notifyDataSetChanged();

        withdrawRecordSpan.setVisibility(View.VISIBLE);

        showLoading();
        XSBusiSdk.getWithdrawRecord(0, new WithdrawRecordCallback() {
            @Override
            public void onWithdrawRecordResult(WithdrawRecordList result) {
                // When the activity is finishing, the result is dropped before hideLoading and the
                // list update.
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        onWithdrawResultGet(result);
                    }
                });
            }
        });

    }

    /**
     * A non-"0" code shows the server message. Empty or null data leaves the list empty, because
     * showWithdrawRecord already cleared it.
     */
    private void onWithdrawResultGet(WithdrawRecordList result) {
        if (!"0".equals(result.code)) {
            showToast(result.msg + "");
            return;
        }
        if (result.data == null || result.data.isEmpty()) {
            return;
        }
        curRecords.clear();
        curRecords.addAll(result.data);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Renders curRecords directly with no copy, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return curRecords.size();
        }

        @Override
        public WithdrawRecord getItem(int position) {
            return curRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // Inflates a new row and caches its views in a ViewHolder tag only when no recycled
            // view is given; recycled rows reuse the tag.
            if (view == null) {
                view = LayoutInflater.from(WithdrawActivity4.this).inflate(R.layout.qdp_item_withdrawrecord_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.itemView = view.findViewById(R.id.container);
                viewHolder.tvDate = view.findViewById(R.id.date);
                viewHolder.tvDate.getPaint().setFakeBoldText(true);
                viewHolder.tvAmount = view.findViewById(R.id.amount);
                viewHolder.tvAmount.getPaint().setFakeBoldText(true);
                viewHolder.vStatus = view.findViewById(R.id.status);
                view.setTag(viewHolder);
            }

            WithdrawRecord record = curRecords.get(position);
            viewHolder = (ViewHolder) view.getTag();

            // Only the last row gets a 10dp bottom margin. The else branch resets it to 0 because
            // a recycled view may still carry the margin from when it was last.
            if (position == getCount() - 1) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.itemView.getLayoutParams();
                lp.bottomMargin = Utils.dip2px(WithdrawActivity4.this, 10);
                viewHolder.itemView.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.itemView.getLayoutParams();
                lp.bottomMargin = 0;
                viewHolder.itemView.setLayoutParams(lp);
            }

            viewHolder.tvDate.setText(record.date + "");
            viewHolder.tvAmount.setText("+" + record.amount + "元");
            viewHolder.vStatus.setVisibility(View.VISIBLE);
            // Green is set on every bind and switched to red only for failures, so a recycled red
            // row does not keep its color.
            viewHolder.tvAmount.setTextColor(Color.parseColor("#1EAC20"));
            // The status icon is chosen by substring of msg in this order: success, failure,
            // review. Any other message hides the icon.
            if (record.msg.contains("成功")) {
                viewHolder.vStatus.setBackgroundResource(R.mipmap.qdp_ic_withdraw_success);
            } else if (record.msg.contains("失败")) {
                viewHolder.tvAmount.setTextColor(Color.parseColor("#AC1E39"));
                viewHolder.vStatus.setBackgroundResource(R.mipmap.qdp_ic_withdraw_failure);
            } else if (record.msg.contains("审核")) {
                viewHolder.vStatus.setBackgroundResource(R.mipmap.qdp_ic_withdraw_review);
            } else {
                viewHolder.vStatus.setVisibility(View.GONE);
            }

            // Each bind attaches a click to the row that toasts this position's record info.
            MusicClicker.setView(viewHolder.itemView, view1 -> SafeToast.show(getApplicationContext(), record.info + "", Toast.LENGTH_SHORT));
            return view;
        }

        /**
         * Caches the row's views so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHolder {
            public View itemView;
            public TextView tvDate;
            public TextView tvAmount;
            public View vStatus;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (withdrawRecordSpan.getVisibility() == View.VISIBLE) {
                dismissWithdrawRecord();
                return true;
            } else if (withdrawSucTip.getVisibility() == View.VISIBLE) {
                withdrawSucTip.setVisibility(View.GONE);
                return true;
            } else if (wxLoginSpan.getVisibility() == View.VISIBLE) {
                wxLoginSpan.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // On close, the SDK account is refreshed and the bridge receives a "refresh_home" callback
        // with an empty JSON object.
        super.onDestroy();

        XSBusiSdk.refreshAccount();
        BridgeHelper.getBridge().XSSdkCallback("refresh_home", "{}");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.qdp_activity_withdraw4;
    }

    /**
     * Adapts a plain View.OnClickListener to ClickableSpan so getClickableSpan can pass lambdas as
     * link actions.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        /**
         * 重写父类点击事件
         */
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        /**
         * 重写父类updateDrawState方法，设置链接文字颜色并去掉下划线
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FF3020"));
            ds.setUnderlineText(false);
        }
    }
}
