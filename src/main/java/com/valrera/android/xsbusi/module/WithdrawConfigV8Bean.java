/*
 * Withdraw configuration payload: withdraw counts, login streak, balance string, level progress,
 * and separate special and common withdraw item lists.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class WithdrawConfigV8Bean {
    public int totalCount;    //提现总次数
    public int dayCount;      //日提现次数
    public int daysLogin;     //连续登录天数
    public int titleCountConfig;   //标题栏提现次数配置
    public String balance;   //用户余额
    public LevelInfo levelShow; //关卡信息
    public List<WithdrawItemV8> specialWithdrawList; //特殊提现项目
    public List<WithdrawItemV8> commonWithdrawList;  //普通提现项目
}
