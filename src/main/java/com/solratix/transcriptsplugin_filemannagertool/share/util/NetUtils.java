/*
 * Reads the Wi-Fi IPv4 address through the application that WXEnvironment returns, and gives it
 * back as an InetAddress.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.taobao.weex.WXEnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
    /**
     * This device's address on the LAN: the one its Wi-Fi connection was given (0.0.0.0, every
     * interface, while there is none).
     */
    public static InetAddress getLocalIPAddress() {
        WifiManager wifi = (WifiManager) WXEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // The int holds the first octet in its lowest byte, so the bytes are taken lowest first.
        byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // getByAddress fails only for an address of illegal length, which four bytes cannot
            // be.
            throw new IllegalStateException(e);
        }
    }
}
