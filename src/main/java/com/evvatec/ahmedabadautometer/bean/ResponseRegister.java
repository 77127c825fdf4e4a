/*
 * Carries the reply to a register request: four status strings and a UserDetails object, with
 * getters and setters and no checks.
 */
package com.evvatec.ahmedabadautometer.bean;

public class ResponseRegister {

    /**
     * Status values are kept as strings, so compare them by text with equals, not ==.
     */
    String response_code;
    String success;
    String response_message;
    String api_call_time;

    /**
     * Unlike the other Response classes, this field has a camel-case name, userDetails, rather
     * than an underscore name.
     */
    UserDetails userDetails;

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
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
