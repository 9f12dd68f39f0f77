/*
 * One withdraw option with its amount string, progress targets, remaining progress, type flag and
 * progress tip text.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawItemV8 {
    public String balance;  //提现金额
    public int id;
    public int residue;  //剩余进度
    public int spTotalGates; //特殊提现总目标层数
    public int totalDdays;  //特殊签到总天数
    public int totalLevel;   //首日签到总关卡数
    public int type;  //1  可提现, 2进度   2: 进度,

    public String tipBar1;   //bar1为进度提示
}
