package com.evvatec.ahmedabadautometer.bean;

/**
 * One history row as the server sends it. Every value is a String; kilometer and fare must be
 * parsed before use.
 */
public class HistoryData {
    private String id;
    private String kilometer;
    private String meterpoint;
    private String fare;
    private String time;
    private String type;
    private String city_slug;

    public String getId() {
        return id;
    }

    public String getKilometer() {
        return kilometer;
    }

    public String getMeterpoint() {
        return meterpoint;
    }

    public String getFare() {
        return fare;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getCity_slug() {
        return city_slug;
    }
}
