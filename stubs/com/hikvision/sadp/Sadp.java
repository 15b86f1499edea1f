// Stand-in for the SADP library (device configuration over the LAN): sets a device's verification
// code in LanWorld. A device that asks for a password must get it (else 2024); the code must be 6
// to 12 letters or digits (else 2033). Other errors of this stand-in: 2001 unknown command or
// missing parameter, 2010 no such device on the LAN.
package com.hikvision.sadp;

import java.nio.charset.StandardCharsets;

public class Sadp {

    private static final int SET_VERIFICATION_CODE = 0x9;

    private static final int ERR_PARAMETER = 2001;
    private static final int ERR_NO_DEVICE = 2010;
    private static final int ERR_PASSWORD = 2024;
    private static final int ERR_CODE_RULE = 2033;

    private static Sadp instance;

    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);

    public static synchronized Sadp getInstance() {
        if (instance == null) {
            instance = new Sadp();
        }
        return instance;
    }

    /** True when the device took the new code; otherwise SADP_GetLastError (on this thread) says why. */
    public boolean SADP_SetDeviceConfig(String sDevSerialNO, int dwCommand, SADP_VERIFICATION_CODE_INFO lpInBuffer,
                                        SADP_DEV_LOCK_INFO lpOutBuffer) {
        int error;
        if (dwCommand != SET_VERIFICATION_CODE || lpInBuffer == null) {
            error = ERR_PARAMETER;
        } else {
            String code = cString(lpInBuffer.szVerificationCode);
            String password = cString(lpInBuffer.szPassword);
            synchronized (LanWorld.class) {
                LanWorld.Device device = LanWorld.find(sDevSerialNO);
                if (device == null) {
                    error = ERR_NO_DEVICE;
                } else if (device.needsPassword && !password.equals(device.password)) {
                    error = ERR_PASSWORD;
                } else if (!code.matches("[A-Za-z0-9]{6,12}")) {
                    error = ERR_CODE_RULE;
                } else {
                    device.code = code;
                    error = 0;
                }
            }
        }
        lastError.set(error);
        return error == 0;
    }

    public int SADP_GetLastError() {
        return lastError.get();
    }

    private static String cString(byte[] field) {
        if (field == null) {
            return "";
        }
        int len = 0;
        while (len < field.length && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, StandardCharsets.UTF_8);
    }
}
