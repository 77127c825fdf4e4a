/*
 * Carries the reply to a profile update: four status strings, an error string and a
 * UserUpdateDetail that wraps one User.
 */
package com.evvatec.ahmedabadautometer.bean;

public class ResponseUpdateProfile {
    String response_code;
    String success;
    String response_message;
    String api_call_time;
    /**
     * An extra text field that the other Response classes here lack; it is null unless set.
     */
    String error;
    /**
     * The field is named userUpdatedDetail while its type is UserUpdateDetail. Reach the user with
     * getUserUpdatedDetail().getUser(), where either step may return null.
     */
    UserUpdateDetail userUpdatedDetail;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public UserUpdateDetail getUserUpdatedDetail() {
        return userUpdatedDetail;
    }

    public void setUserUpdatedDetail(UserUpdateDetail userUpdatedDetail) {
        this.userUpdatedDetail = userUpdatedDetail;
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
