/*
 * Holds one City in a field named City; ResponseCities keeps a list of these wrappers.
 */
package com.evvatec.ahmedabadautometer.bean;

public class AllCities {
    private City City;

    public com.evvatec.ahmedabadautometer.bean.City getCity() {
        return City;
    }

    public void setCity(com.evvatec.ahmedabadautometer.bean.City city) {
        City = city;
    }
}
