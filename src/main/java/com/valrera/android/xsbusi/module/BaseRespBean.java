/*
 * The game server's reply head: code "0" for success, otherwise an error code and its message.
 */
package com.valrera.android.xsbusi.module;

public class BaseRespBean {
    public String code;
    public String msg;
}
