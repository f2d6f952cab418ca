/*
 * Reads the stored string in one of two ways: whole, as a device id, or split on its last colon
 * into host and port. No method here consults the type field.
 */
package com.xiaomi.miplay.mediacastio.common;

/**
 * Address of a cast end: type 2 holds a device id, any other type "ip:port".
 */
public class URI {
    public int type;
    public String uri;

    public URI(int type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public String getDeviceId() {
        return uri == null ? "" : uri;
    }

    public String getIp() {
        if (uri == null) {
            return null;
        }
        // Splitting on the last colon means "a:b:80" gives ip "a:b" and port 80. A uri with no
        // colon is returned whole as the ip.
        int colon = uri.lastIndexOf(':');
        return colon < 0 ? uri : uri.substring(0, colon);
    }

    /**
     * Returns -1 when the uri holds no port number.
     */
    public int getPort() {
        int colon = uri == null ? -1 : uri.lastIndexOf(':');
        try {
            return colon < 0 ? -1 : Integer.parseInt(uri.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
