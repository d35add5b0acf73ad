/*
 * A plain holder. Name, gateway, port, credentials, CA certificate text and type are set through
 * setters and read back unchanged, and any field left unset reads null. The remaining getters
 * return fixed values that no setter affects.
 */
package com.mivenia.xspeed.data;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * One connection attempt's settings, filled by CharonVpnService from the acquired gateway and the
 * user. The app sets no included/excluded subnets, split tunneling, DNS servers or MTU, so those
 * read null and CharonVpnService.BuilderCache applies its defaults; app selection is disabled, and
 * BuilderCache fills the (mutable) app set itself.
 */
public class VpnProfile {
    private String mName;
    private String mGateway;
    /**
     * An Integer rather than an int, so a port that was never set reads null instead of 0.
     */
    private Integer mPort;
    private String mUsername;
    private String mPassword;
    /* holds the PEM text of the CA certificate, not a KeyChain alias */
    private String mCertificateAlias;
    private VpnType mVpnType;
    /**
     * A TreeSet keeps the package names sorted and unique. getSelectedAppsSet returns this same
     * set, not a copy, so callers add to it directly.
     */
    private final SortedSet<String> mSelectedApps = new TreeSet<String>();

    /**
     * How the selected app set is applied. getSelectedAppsHandling always returns
     * SELECTED_APPS_DISABLE, so this class never reports the other two values.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE,
        SELECTED_APPS_EXCLUDE,
        SELECTED_APPS_ONLY
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        mCertificateAlias = certificateAlias;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType vpnType) {
        mVpnType = vpnType;
    }

    /**
     * Always null, like the other fixed getters below.
     */
    public String getIncludedSubnets() {
        return null;
    }

    public String getExcludedSubnets() {
        return null;
    }

    public Integer getSplitTunneling() {
        return null;
    }

    public SelectedAppsHandling getSelectedAppsHandling() {
        return SelectedAppsHandling.SELECTED_APPS_DISABLE;
    }

    public SortedSet<String> getSelectedAppsSet() {
        return mSelectedApps;
    }

    public String getDnsServers() {
        return null;
    }

    public Integer getMTU() {
        return null;
    }
}
