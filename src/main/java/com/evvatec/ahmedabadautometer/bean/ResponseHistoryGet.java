/*
 * Carries the reply to a history request: four status strings and a list of HistoryData entries,
 * each with plain getters and setters and no validation.
 */
package com.evvatec.ahmedabadautometer.bean;

import java.util.ArrayList;

public class ResponseHistoryGet {
    String response_code;
    String success;
    String response_message;
    String api_call_time;

    /**
     * Named History with a capital letter. getHistory returns this list itself, so it is shared
     * with callers, and it is null until set.
     */
    ArrayList<HistoryData> History;

    public ArrayList<HistoryData> getHistory() {
        return History;
    }

    public void setHistory(ArrayList<HistoryData> history) {
        History = history;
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
