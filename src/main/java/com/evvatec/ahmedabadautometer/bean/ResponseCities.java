/*
 * Carries the reply to a cities request: four status strings, the list of AllCities wrappers and
 * an image_path string. Every field is package-private with a getter and setter and no checks, so
 * each stays null until something sets it.
 */
package com.evvatec.ahmedabadautometer.bean;

import java.util.ArrayList;

public class ResponseCities {
    String response_code;
    /**
     * A String, not a boolean, so callers compare its text with equals.
     */
    String success;
    String response_message;
    String api_call_time;

    /**
     * getAll_cities returns this same list rather than a copy, so changes a caller makes show up
     * here.
     */
    ArrayList<AllCities> all_cities;

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    String image_path;

    public ArrayList<AllCities> getAll_cities() {
        return all_cities;
    }

    public void setAll_cities(ArrayList<AllCities> all_cities) {
        this.all_cities = all_cities;
    }

    public String getResponse_code() {
        return response_code;
    }

    public void setResponse_code(String response_code) {
        this.response_code = response_code;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getResponse_message() {
        return response_message;
    }

    public void setResponse_message(String response_message) {
        this.response_message = response_message;
    }

    public String getApi_call_time() {
        return api_call_time;
    }

    public void setApi_call_time(String api_call_time) {
        this.api_call_time = api_call_time;
    }
}
