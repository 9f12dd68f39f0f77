/*
 * Response wrapper of the user's account: cash balance, Wx name and whether Wx is bound.
 */
package com.valrera.android.xsbusi.module;

public class Account extends BaseRespBean {
    public Data data;

    public static class Data {
        public String balance;
        public String wxName;
        public boolean wxBind;
    }
}
