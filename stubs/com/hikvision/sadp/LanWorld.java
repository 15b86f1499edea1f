// Stand-in for the devices on the local network, shared by the LAN search stand-in
// (com.videogo.openapi.EZHCNetDeviceSDK) and SADP: each device has a serial, a verification code
// and, when it asks for one, a password. The devices are those of lan.json beside this file and any
// a test or host adds.
package com.hikvision.sadp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LanWorld {

    private static final Map<String, Device> devices = load();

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

    /** Puts lan.json's devices, with their codes, back as the only devices on the LAN. */
    public static synchronized void clear() {
        devices.clear();
        devices.putAll(load());
    }

    static synchronized Device find(String serial) {
        return devices.get(serial);
    }

    private static Map<String, Device> load() {
        try (Reader reader = new InputStreamReader(
                LanWorld.class.getResourceAsStream("lan.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Device>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read lan.json", e);
        }
    }
}
