package com.evvatec.ahmedabadautometer.bean;

/**
 * The user in the register reply, named userDetails there; it has the same fields as User.
 */
public class UserDetails extends User {
}
