/*
 * Wraps one Fare in a field named Fare; ResponseFares holds a list of these.
 */
package com.evvatec.ahmedabadautometer.bean;

public class CityFares {
    com.evvatec.ahmedabadautometer.bean.Fare Fare;

    public Fare getFare() {
        return Fare;
    }

    public void setFare(Fare fare) {
        Fare = fare;
    }
}
