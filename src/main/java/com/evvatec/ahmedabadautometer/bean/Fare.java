/*
 * Holds one fare row as nine text fields with matching getters and setters. No field is parsed or
 * checked, so numbers such as kilometer or day_fare stay strings and may be null.
 */
package com.evvatec.ahmedabadautometer.bean;

public class Fare {
    private String id;
    private String city_slug;
    /**
     * Stored as text, so comparing kilometers as strings orders them lexically, for example "10"
     * before "9"; parse before any numeric comparison.
     */
    private String kilometer;
    private String start_meter_point;
    private String end_meter_point;
    /**
     * Day and night fares are stored separately; choosing between them is left to the caller.
     */
    private String day_fare;
    private String night_fare;
    /**
     * Package-private unlike the other fields, so classes in this package can read and write it
     * directly, bypassing the setter.
     */
    String created;
    private String modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity_slug() {
        return city_slug;
    }

    public void setCity_slug(String city_slug) {
        this.city_slug = city_slug;
    }

    public String getKilometer() {
        return kilometer;
    }

    public void setKilometer(String kilometer) {
        this.kilometer = kilometer;
    }

    public String getStart_meter_point() {
        return start_meter_point;
    }

    public void setStart_meter_point(String start_meter_point) {
        this.start_meter_point = start_meter_point;
    }

    public String getEnd_meter_point() {
        return end_meter_point;
    }

    public void setEnd_meter_point(String end_meter_point) {
        this.end_meter_point = end_meter_point;
    }

    public String getDay_fare() {
        return day_fare;
    }

    public void setDay_fare(String day_fare) {
        this.day_fare = day_fare;
    }

    public String getNight_fare() {
        return night_fare;
    }

    public void setNight_fare(String night_fare) {
        this.night_fare = night_fare;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
