/*
 * Models a help request as a mutable serializable record: subcategory, refugee id, coordinates, an
 * info text with its language code, plus id, volunteer id and post time. The copying constructor
 * turns a NewAidRequest into one of these and stamps the post time; id and volunteer id stay 0
 * until set.
 */
package de.tornevan.beto.model.aid;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a help request.
 */
public class AidRequest implements Serializable {
    private int subcategoryId;
    private int refugeeId;
    private double latitude;
    private double longitude;

    /**
     * Both constructors leave these at 0; only setId and setVolunteerId change them.
     */
    private int id;
    private int volunteerId;
    private String additionalInfo;
    private String infoLanguageCode;

    /**
     * Epoch milliseconds, as returned by Date.getTime.
     */
    private long postTime;


    public AidRequest() {
    }

    /**
     * Copies all six fields of the new request and sets postTime to the current time; a null
     * argument throws NullPointerException on the first getter.
     */
    public AidRequest(NewAidRequest aidRequest) {
        this.subcategoryId = aidRequest.getSubcategoryId();
        this.refugeeId = aidRequest.getRefugeeId();
        this.latitude = aidRequest.getLatitude();
        this.longitude = aidRequest.getLongitude();
        this.additionalInfo = aidRequest.getAdditionalInfo();
        this.infoLanguageCode = aidRequest.getInfoLanguageCode();
        this.postTime = new Date().getTime();
    }

    public String getInfoLanguageCode() {
        return infoLanguageCode;
    }

    public void setInfoLanguageCode(String languageCode) {
        this.infoLanguageCode = languageCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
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

    public int getRefugeeId() {
        return refugeeId;
    }

    public void setRefugeeId(int refugeeId) {
        this.refugeeId = refugeeId;
    }

    public int getVolunteerId() {
        return volunteerId;
    }

    public void setVolunteerId(int volunteerId) {
        this.volunteerId = volunteerId;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(int subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
