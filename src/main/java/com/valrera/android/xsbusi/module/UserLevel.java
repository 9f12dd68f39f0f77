/*
 * Response wrapper whose data payload is a LevelInfo.
 */
package com.valrera.android.xsbusi.module;

public class UserLevel extends BaseRespBean {
    public LevelInfo data;
}
