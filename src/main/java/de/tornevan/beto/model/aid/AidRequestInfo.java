/*
 * Carries one aid request as seen by both sides: the ids and names of refugee and volunteer, the
 * subcategory, the location, each side's Language and an info text. The constructor fills
 * everything except additionalInfo, which stays null until setAdditionalInfo. update merges a
 * newer copy in place but touches only the volunteer side and the two languages.
 */
package de.tornevan.beto.model.aid;

import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;

import java.io.Serializable;

public class AidRequestInfo implements Serializable {

    private int requestId;
    private int refugeeId;
    private int volunteerId;

    private String refugeeName;
    private String volunteerName;
    private int subCategoryId;
    private B2GLocation location;
    private Language refugeeLanguage, volunteerLanguage;
    /**
     * The constructor does not set this and update does not copy it.
     */
    private String additionalInfo;

    /**
     * Stores the location and Language references as given, without copying them.
     */
    public AidRequestInfo(int requestId, int refugeeId, int volunteerId, String refugeeName, String volunteerName, int subCategoryId, B2GLocation location, Language refugeeLanguage, Language volunteerLanguage) {
        this.requestId = requestId;
        this.refugeeId = refugeeId;
        this.volunteerId = volunteerId;
        this.refugeeName = refugeeName;
        this.volunteerName = volunteerName;
        this.subCategoryId = subCategoryId;
        this.location = location;
        this.refugeeLanguage = refugeeLanguage;
        this.volunteerLanguage = volunteerLanguage;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public int getVolunteerId() {
        return volunteerId;
    }

    public void setVolunteerId(int volunteerId) {
        this.volunteerId = volunteerId;
    }

    public String getVolunteerName() {
        return volunteerName;
    }

    public void setVolunteerName(String volunteerName) {
        this.volunteerName = volunteerName;
    }

    public Language getRefugeeLanguage() {
        return refugeeLanguage;
    }

    public void setRefugeeLanguage(Language refugeeLanguage) {
        this.refugeeLanguage = refugeeLanguage;
    }

    public Language getVolunteerLanguage() {
        return volunteerLanguage;
    }

    public void setVolunteerLanguage(Language volunteerLanguage) {
        this.volunteerLanguage = volunteerLanguage;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRefugeeId() {
        return refugeeId;
    }

    public void setRefugeeId(int refugeeId) {
        this.refugeeId = refugeeId;
    }

    public String getRefugeeName() {
        return refugeeName;
    }

    public void setRefugeeName(String refugeeName) {
        this.refugeeName = refugeeName;
    }

    public int getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(int subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public B2GLocation getLocation() {
        return location;
    }

    public void setLocation(B2GLocation location) {
        this.location = location;
    }

    /**
     * Overwrites the volunteer id, volunteer name and both languages from the argument. Request
     * id, refugee id and name, subcategory, location and additionalInfo keep their current values.
     * Null fields in the argument replace non-null ones here, and a null argument throws
     * NullPointerException.
     */
    public void update(AidRequestInfo update) {
        this.volunteerId = update.getVolunteerId();
        this.volunteerName = update.getVolunteerName();
        this.refugeeLanguage = update.getRefugeeLanguage();
        this.volunteerLanguage = update.getVolunteerLanguage();
    }
}
