package com.evvatec.ahmedabadautometer.bean;

/**
 * One row of a local history table.
 */
public class History {
    private int id;
    private float kilometer;
    private String metrePoint;
    private int fare;
    private String time;
    private String type;
    private String city;

    /**
     * Arguments in the column order of the history tables: id, kilometer, meter point, fare,
     * time, type, city.
     */
    public History(int id, float kilometer, String metrePoint, int fare, String time, String type, String city) {
        this.id = id;
        this.kilometer = kilometer;
        this.metrePoint = metrePoint;
        this.fare = fare;
        this.time = time;
        this.type = type;
        this.city = city;
    }

    public float getKilometer() {
        return kilometer;
    }

    public String getMetrePoint() {
        return metrePoint;
    }

    public int getFare() {
        return fare;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    /**
     * The city as the row stores it: a name in the history table, a slug in the local one.
     */
    public String getCity() {
        return city;
    }
}
