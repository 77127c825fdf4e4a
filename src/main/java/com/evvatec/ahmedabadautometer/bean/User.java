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

    public String getUser_key() {
        return user_key;
    }

    public String getEmail() {
        return email;
    }

    public String getFull_name() {
        return full_name;
    }

    /**
     * The avatar's URL.
     */
    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * The slug of the user's chosen city.
     */
    public String getSelected_city() {
        return selected_city;
    }

}
