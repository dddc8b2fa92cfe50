/*
 * Holds app-wide settings and the current network state, and answers from them whether images
 * should load and what kind of network is up.
 */
package net.valvato.one.app;

import net.valvato.one.Config;

public class AppInfo {

    public enum NetworkState {
        NET_2G3G(0), NET_WIFI(1), NET_INVALID(2);

        private int value = 0;

        private NetworkState(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to a constant: 0, 1 and 2 give the three states, and any other
         * value gives null.
         */
        public static NetworkState valueOf(int value) {
            switch (value) {
                case 0:
                    return NET_2G3G;
                case 1:
                    return NET_WIFI;
                case 2:
                    return NET_INVALID;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public boolean mAllowNotification;

    public boolean m2g3gNoImage;

    /**
     * Starts as null. Then is2g3g and isWifi are false but isNetworkAvaliable is true, since null
     * differs from NET_INVALID.
     */
    public NetworkState mNetworkState;

    // 0: images are not loaded, 1: normal
    public int getImageMode() {
        if (Config.getInstance().mAppInfo.m2g3gNoImage && Config.getInstance().mAppInfo.is2g3g()) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean is2g3g() {
        return mNetworkState == NetworkState.NET_2G3G;
    }

    public boolean isWifi() {
        return mNetworkState == NetworkState.NET_WIFI;
    }

    public boolean isNetworkAvaliable() {
        return mNetworkState != NetworkState.NET_INVALID;
    }
}
