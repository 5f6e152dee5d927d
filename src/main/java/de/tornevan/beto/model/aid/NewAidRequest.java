/*
 * Holds the six inputs for a new aid request, without id, volunteer or post time. AidRequest's
 * copying constructor reads all six and adds the post time. Unlike AidRequest, it does not
 * implement Serializable.
 */
package de.tornevan.beto.model.aid;

public class NewAidRequest {
    private int subcategoryId;
    private int refugeeId;
    private double latitude;
    private double longitude;
    private String additionalInfo;
    /**
     * Copied unchanged into AidRequest's infoLanguageCode, as additionalInfo is into
     * additionalInfo; nothing here rejects null for either.
     */
    private String infoLanguageCode;

    public NewAidRequest() {
    }

    /**
     * Stores the values as given with no range checks, so out-of-range coordinates pass through to
     * AidRequest unchanged.
     */
    public NewAidRequest(int subcategoryId, int refugeeId, double latitude, double longitude, String additionalInfo, String infoLanguageCode) {
        this.subcategoryId = subcategoryId;
        this.refugeeId = refugeeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.additionalInfo = additionalInfo;
        this.infoLanguageCode = infoLanguageCode;
    }

    public String getInfoLanguageCode() {
        return infoLanguageCode;
    }

    public void setInfoLanguageCode(String infoLanguageCode) {
        this.infoLanguageCode = infoLanguageCode;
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

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(int subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public int getRefugeeId() {
        return refugeeId;
    }

    public void setRefugeeId(int refugeeId) {
        this.refugeeId = refugeeId;
    }
}
