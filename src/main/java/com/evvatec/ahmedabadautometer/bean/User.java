package com.evvatec.ahmedabadautometer.bean;

/**
 * The signed-in user as the server sends it; every value, the id included, is a String.
 */
public class User {
    private String id;
    private String user_key;
    private String email;
    private String full_name;
    private String avatar;
    private String mobile;
    private String selected_city;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_key() {
        return user_key;
    }

    public void setUser_key(String user_key) {
        this.user_key = user_key;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    /**
     * The avatar's URL.
     */
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * The slug of the user's chosen city.
     */
    public String getSelected_city() {
        return selected_city;
    }

    public void setSelected_city(String selected_city) {
        this.selected_city = selected_city;
    }
}
