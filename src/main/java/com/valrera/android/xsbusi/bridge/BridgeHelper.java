/*
 * Holds the game's side of the bridge, handed in by the host at the SDK's start.
 */
package com.valrera.android.xsbusi.bridge;

public class BridgeHelper {
    public interface Bridge {
        void XSSdkCallback(String action, String json);
    }

    private static Bridge bridge;

    public static void setBridge(Bridge gameBridge) {
        bridge = gameBridge;
    }

    public static Bridge getBridge() {
        return bridge;
    }
}
