/*
 * Request body that pairs a client code with a nested EnvReqBody. EnvReqBody carries the same five
 * device fields as EnvInfo: OS version, brand, model, app version and device ID. Every field is
 * reached through a getter and a setter.
 */
package com.hikvision.ym.analytics.data.req;

/**
 * For: 环境信息绑定
 */
public class EnvInfoBindReq extends BaseRequest {

    private String clientCode;
    /**
     * Nested, so a serializer writes the environment as one object under this field's name instead
     * of as top-level fields.
     */
    private EnvReqBody environmentalInfo;

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public EnvReqBody getEnvironmentalInfo() {
        return environmentalInfo;
    }

    public void setEnvironmentalInfo(EnvReqBody environmentalInfo) {
        this.environmentalInfo = environmentalInfo;
    }

    /**
     * A static nested class, so it can be built without an outer request and filled from an
     * EnvInfo one field at a time.
     */
    public static class EnvReqBody {
        private String osVersion;
        private String brand;
        private String model;
        private String appVersion;
        private String deviceId;

        public String getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }
}
