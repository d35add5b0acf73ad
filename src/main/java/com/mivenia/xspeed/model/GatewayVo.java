/*
 * ip starts as an empty string, while port and httpPort read 0 when they are not filled.
 */
package com.mivenia.xspeed.model;

/**
 * A gateway of the chosen line: the IKE endpoint (ip, port) and the HTTP port used for the speed
 * test.
 */
public class GatewayVo {
    private String ip = "";
    private int port;
    private int httpPort;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getHttpPort() {
        return httpPort;
    }
}
