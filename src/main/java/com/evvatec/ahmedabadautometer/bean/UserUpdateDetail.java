/*
 * Wraps one User; ResponseUpdateProfile holds it as userUpdatedDetail.
 */
package com.evvatec.ahmedabadautometer.bean;

public class UserUpdateDetail {
    User User;

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        User = user;
    }
}
