/*
 * Integer codes for the VPN connection state, running from idle through connecting and connected
 * to error.
 */
package com.mivenia.xspeed.vpn;

public class VpnStatus {
    public static final int IDLE = 0;
    public static final int ACQUIRING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTING = 4;
    public static final int ERROR = 5;
}
