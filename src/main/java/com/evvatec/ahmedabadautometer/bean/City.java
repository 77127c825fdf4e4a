/*
 * Holds one city's five text attributes, set together by the constructor and changed one at a time
 * through setters.
 */
package com.evvatec.ahmedabadautometer.bean;

public class City {
    private String city_name;
    /**
     * Fare also has a city_slug field, so the two types can be matched on this text.
     */
    private String city_slug;
    /**
     * Kept as a String, so any numeric use needs parsing by the caller.
     */
    private String update_fares_id;
    private String image_name;
    private String icon_name;

    /**
     * No no-argument constructor is declared, so callers must pass all five values. Nothing is
     * checked, so any of them may be null or empty.
     */
    public City(String city_name, String city_slug, String update_fares_id, String image_name, String icon_name) {
        this.city_name = city_name;
        this.city_slug = city_slug;
        this.update_fares_id = update_fares_id;
        this.image_name = image_name;
        this.icon_name = icon_name;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public String getIcon_name() {
        return icon_name;
    }

    public void setIcon_name(String icon_name) {
        this.icon_name = icon_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getCity_slug() {
        return city_slug;
    }

    public void setCity_slug(String city_slug) {
        this.city_slug = city_slug;
    }

    public String getUpdate_fares_id() {
        return update_fares_id;
    }

    public void setUpdate_fares_id(String update_fares_id) {
        this.update_fares_id = update_fares_id;
    }
    
}
