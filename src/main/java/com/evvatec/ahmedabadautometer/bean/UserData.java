/*
 * Wraps one User in a field named User; ResponseLogin holds one of these.
 */
package com.evvatec.ahmedabadautometer.bean;

public class UserData {
    User User;

    public com.evvatec.ahmedabadautometer.bean.User getUser() {
        return User;
    }

    public void setUser(com.evvatec.ahmedabadautometer.bean.User user) {
        User = user;
    }
}
