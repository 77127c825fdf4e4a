/*
 * Carries the reply to a fares request: the same four status strings as the other Response classes
 * plus a list of CityFares wrappers, each around one Fare.
 */
package com.evvatec.ahmedabadautometer.bean;

import java.util.ArrayList;

public class ResponseFares {

    String response_code;
    String success;
    String response_message;
    String api_call_time;

    /**
     * getCity_fare hands back this list itself, so callers share it and can change it; it is null
     * until set.
     */
    ArrayList<CityFares> city_fare;

    public ArrayList<CityFares> getCity_fare() {
        return city_fare;
    }

    public void setCity_fare(ArrayList<CityFares> city_fare) {
        this.city_fare = city_fare;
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
