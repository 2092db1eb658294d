package com.welvatec.C4uRetailer.pojos;

/**
 * One boarding point of a bus. It is handed on only through BusBoardingPointsActivity's static
 * instance, so it is not Parcelable.
 */
public class BoardingPoint {

    /**
     * The point's CityPointIndex, sent back as BPointId.
     */
    private String index = "";
    private String name = "";
    private String contactNumber = "";
    private String landmark = "";
    private String location = "";
    private String rawJson = "";
    private String time = "";
    /**
     * "yes" for the point the user picked, "no" otherwise.
     */
    private String selected = "no";

    public String getPointId() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getLocation() {
        return location;
    }

    public String getTime() {
        return time;
    }

    public String getSelected() {
        return selected;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
