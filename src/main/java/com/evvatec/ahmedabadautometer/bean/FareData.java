package com.evvatec.ahmedabadautometer.bean;

/**
 * One row of a city's fare table. The fares are Strings as stored; the meter points are ints.
 */
public class FareData {
    private int id;
    private float kilometer;
    private String dayFare;
    private String nightFare;
    private int startPoint;
    private int endPoint;

    /**
     * Arguments in the column order of a fare table: id, kilometer, day fare, night fare, start
     * and end meter point.
     */
    public FareData(int id, float kilometer, String dayFare, String nightFare, int startPoint, int endPoint) {
        this.id = id;
        this.kilometer = kilometer;
        this.dayFare = dayFare;
        this.nightFare = nightFare;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public float getKilometer() {
        return kilometer;
    }

    public String getDayFare() {
        return dayFare;
    }

    public String getNightFare() {
        return nightFare;
    }

    public int getStartPoint() {
        return startPoint;
    }

    public int getEndPoint() {
        return endPoint;
    }
}
