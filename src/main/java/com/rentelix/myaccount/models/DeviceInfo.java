/*
 * A write-only Gson model. The setters fill ten device and app fields, and each field is written
 * to JSON under its SerializedName key. With no getters, the object is read only by serialization.
 * Fields left unset stay null, and Gson skips null fields under its default settings.
 */
package com.rentelix.myaccount.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device and push channel details that App fills before posting them to the back end.
 */
public class DeviceInfo {

    /**
     * Expose marks a field for output when the Gson instance only includes exposed fields; every
     * field here carries it.
     */
    @SerializedName("brand")
    @Expose
    private String brand;
    @SerializedName("appName")
    @Expose
    private String appName;
    @SerializedName("appVersion")
    @Expose
    private String appVersion;
    @SerializedName("deviceModel")
    @Expose
    private String deviceModel;
    @SerializedName("osVersion")
    @Expose
    private String osVersion;
    @SerializedName("sourceSystem")
    @Expose
    private String sourceSystem;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("clientAppType")
    @Expose
    private String clientAppType;
    /**
     * channelId and deviceId are separate keys, and nothing in this class links one to the other.
     */
    @SerializedName("channelId")
    @Expose
    private String channelId;
    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setClientAppType(String clientAppType) {
        this.clientAppType = clientAppType;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

}
