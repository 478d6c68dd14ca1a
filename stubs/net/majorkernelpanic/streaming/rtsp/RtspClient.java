package net.majorkernelpanic.streaming.rtsp;

import net.majorkernelpanic.streaming.Session;

/**
 * Stand-in for libstreaming's RTSP client (its screen-capture fork is not served by Maven
 * Central). Streaming needs an RTSP server, so the client only keeps its settings and whether a
 * stream was started; nothing is sent.
 */
public class RtspClient {

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private Session mSession;
    private String mUsername;
    private String mPassword;
    private String mHost;
    private int mPort;
    private String mPath;
    private int mTransport = TRANSPORT_UDP;
    private boolean mStreaming;

    public void setSession(Session session) {
        mSession = session;
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setStreamPath(String path) {
        mPath = path;
    }

    public void setTransportMode(int mode) {
        mTransport = mode;
    }

    /**
     * Only sets a flag; libstreaming connects and streams on its own thread.
     */
    public void startStream() {
        mStreaming = true;
    }

    public void stopStream() {
        mStreaming = false;
    }
}
