/*
 * Config type of the lucky-draw service, whose rules come from the init config instead.
 */
package com.valrera.android.xsbusi.module;

public class LuckDrawConfig extends BaseRespBean {
}
