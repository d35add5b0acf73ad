/*
 * A single-value enum that pairs the tunnel kind with the fixed text that getIdentifier returns.
 */
package com.mivenia.xspeed.data;

/**
 * The kind of tunnel a profile sets up. The identifier is what the native side reads as
 * "connection.type".
 */
public enum VpnType {
    /* IKEv2, the client authenticated by EAP with username and password */
    IKEV2_EAP("ikev2-eap");

    private final String mIdentifier;

    VpnType(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
