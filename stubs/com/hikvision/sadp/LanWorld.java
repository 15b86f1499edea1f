// Stand-in for the devices on the local network, shared by the LAN search stand-in
// (com.videogo.openapi.EZHCNetDeviceSDK) and SADP: each device has a serial, a verification code
// and, when it asks for one, a password. A test or host sets them up.
package com.hikvision.sadp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LanWorld {

    private static final Map<String, Device> devices = new LinkedHashMap<>();

    static final class Device {
        final boolean needsPassword;
        final String password;
        String code;

        Device(String code, boolean needsPassword, String password) {
            this.code = code;
            this.needsPassword = needsPassword;
            this.password = password;
        }
    }

    private LanWorld() {
    }

    /** Puts a device on the LAN; password is what SADP asks for when needsPassword is set. */
    public static synchronized void addDevice(String serial, String code, boolean needsPassword, String password) {
        devices.put(serial, new Device(code, needsPassword, password));
    }

    public static synchronized void removeDevice(String serial) {
        devices.remove(serial);
    }

    /** The device's current verification code, or null for a device not on the LAN. */
    public static synchronized String getCode(String serial) {
        Device d = devices.get(serial);
        return d == null ? null : d.code;
    }

    /** The serials of the devices on the LAN, in the order they were added. */
    public static synchronized List<String> serials() {
        return new ArrayList<>(devices.keySet());
    }

    public static synchronized void clear() {
        devices.clear();
    }

    static synchronized Device find(String serial) {
        return devices.get(serial);
    }
}
