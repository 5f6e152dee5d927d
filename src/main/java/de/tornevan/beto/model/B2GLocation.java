/*
 * Holds a latitude/longitude pair in degrees and an optional text form, and estimates the distance
 * in meters to another point. Equality and hashing use only the two coordinates, so locations that
 * differ only in text form count as equal.
 */
package de.tornevan.beto.model;

import java.io.Serializable;

public class B2GLocation implements Serializable {

    private double latitude;
    private double longitude;

    private String textForm;

    /**
     * Kilometers per degree of latitude; distanceToInMeter scales it by the cosine of latitude to
     * get a degree of longitude.
     */
    public static final double LATITUDE_IN_KILOMETERS = 111.111;

    public B2GLocation() {
    }

    public B2GLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTextForm() {
        return textForm;
    }

    public void setTextForm(String textForm) {
        this.textForm = textForm;
    }

    /**
     * Treats the degree differences as a flat grid and applies Pythagoras, then multiplies by
     * 1000; the cosine uses the argument's latitude. Example: 1 degree of latitude apart gives
     * 111111 m, and 1 degree of longitude at latitude 60 gives 55555.5 m.
     */
    public double distanceToInMeter(double latitude, double longitude) {
        double latDistance = this.latitude - latitude;
        double longDistance = this.longitude - longitude;
        // flat-earth approximation: a degree of longitude shrinks with the cosine of the latitude
        return (1000 * Math.sqrt(
                LATITUDE_IN_KILOMETERS * latDistance * LATITUDE_IN_KILOMETERS * latDistance +
                        (LATITUDE_IN_KILOMETERS * Math.cos(Math.toRadians(latitude))) * longDistance * (LATITUDE_IN_KILOMETERS * Math.cos(Math.toRadians(latitude))) * longDistance));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        B2GLocation location = (B2GLocation) o;

        // Double.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, which agrees with
        // the bit-based hashCode below.
        if (Double.compare(location.latitude, latitude) != 0) return false;
        if (Double.compare(location.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
