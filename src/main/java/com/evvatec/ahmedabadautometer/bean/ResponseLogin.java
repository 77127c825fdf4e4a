/*
 * Carries the reply to a login request: four status strings and a UserData that wraps one User.
 * Nothing is checked, and each field stays null until something sets it.
 */
package com.evvatec.ahmedabadautometer.bean;

public class ResponseLogin {

    String response_code;
    String success;
    String response_message;
    String api_call_time;

    /**
     * The user is reached through getUser_data().getUser(), and either step can return null.
     */
    UserData user_data;

    public UserData getUser_data() {
        return user_data;
    }

    public void setUser_data(UserData user_data) {
        this.user_data = user_data;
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
