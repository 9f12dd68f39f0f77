/*
 * Handed in with a lucky draw; the result itself reaches the game as "lucky_result".
 */
package com.valrera.android.xsbusi.bridge.android;

public interface LuckDrawCallback {
}
