package com.evvatec.ahmedabadautometer.bean;

/**
 * One point of a trip's path.
 */
public class LocationBean {
    private double lati;
    private double longi;

    public void setLati(double lati) {
        this.lati = lati;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }
}
