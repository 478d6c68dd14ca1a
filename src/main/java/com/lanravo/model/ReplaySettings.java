package com.lanravo.model;

/**
 * Where and how a match replay is streamed (RTSP server, credentials, video quality), and
 * whether the replay beta is on.
 */
public class ReplaySettings {

    private boolean betaEnabled;
    private int frameRate;
    private int bitRate;
    private String login;
    private String password;
    private String host;
    /**
     * The port is kept as text, not as a number.
     */
    private String port;
    private String applicationName;
    private String networkProtocol;

    public boolean getBetaEnabled() {
        return betaEnabled;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    // Logged by the home screen, so the password stays out of it.
    @Override
    public String toString() {
        // The login is left out along with the password. Only the beta flag, video quality and the
        // address parts are printed.
        return "ReplaySettings{betaEnabled=" + betaEnabled + ", frameRate=" + frameRate + ", bitRate=" + bitRate
                + ", host=" + host + ", port=" + port + ", applicationName=" + applicationName
                + ", networkProtocol=" + networkProtocol + "}";
    }
}
