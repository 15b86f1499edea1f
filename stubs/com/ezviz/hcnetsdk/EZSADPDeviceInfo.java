// Stand-in for the video cloud SDK's LAN search result: a device found on the local network.
package com.ezviz.hcnetsdk;

public class EZSADPDeviceInfo {

    private final String deviceSerial;

    public EZSADPDeviceInfo(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }
}
