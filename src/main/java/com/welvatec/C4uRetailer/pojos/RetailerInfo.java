/*
 * Carries one seat's layout, price and status as strings so it can be passed between Android
 * components inside a Parcel. writeToParcel writes twelve strings and the private Parcel
 * constructor reads them back. The two must keep the same order and count, or values shift into
 * the wrong fields. The framework rebuilds instances through the static CREATOR, which calls that
 * constructor.
 */
package com.welvatec.C4uRetailer.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for one bus seat. Every field is a String, including the "selected" flag, and
 * all start non-null so a fresh instance never returns null.
 */
public class RetailerInfo implements Parcelable {

    private String name = "";
    private String seatType = "";
    private String rowNo = "";
    private String isUpper = "";
    private String seatStatus = "";
    private String publishedPrice = "";
    private String tax = "";
    private String isLadiesSeat = "";
    private String columnNo = "";
    /**
     * The flag is text, not a boolean, so callers compare strings, for example
     * "true".equals(getSelected()).
     */
    private String selected = "false";
    /**
     * Kept as one string and carried through the parcel without being parsed.
     */
    private String seatJson = "";
    private String width = "";


    public String getIsLadiesSeat() {
        return isLadiesSeat;
    }

    public String getSelected() {
        return selected;
    }

    public String getColumnNo() {
        return columnNo;
    }

    public String getSeatJson() {
        return seatJson;
    }

    public String getPublishedPrice() {
        return publishedPrice;
    }

    public String getName() {
        return name;
    }

    public String getSeatStatus() {
        return seatStatus;
    }

    public String getSeatType() {
        return seatType;
    }

    public String getTax() {
        return tax;
    }

    public String getWidth() {
        return width;
    }

    public void setIsUpper(String isUpper) {
        this.isUpper = isUpper;
    }

    public void setIsLadiesSeat(String isLadiesSeat) {
        this.isLadiesSeat = isLadiesSeat;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setColumnNo(String columnNo) {
        this.columnNo = columnNo;
    }

    public void setSeatJson(String seatJson) {
        this.seatJson = seatJson;
    }

    public void setPublishedPrice(String publishedPrice) {
        this.publishedPrice = publishedPrice;
    }

    public void setRowNo(String rowNo) {
        this.rowNo = rowNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeatStatus(String seatStatus) {
        this.seatStatus = seatStatus;
    }

    public void setSeatType(String seatType) {
        this.seatType = seatType;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        // Zero states that the parcelled contents hold no file descriptors, which holds since
        // every field is a String.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (isLadiesSeat, columnNo, tax) differs from the declaration order. The
        // Parcel constructor must read in exactly this sequence, or values land in the wrong fields.
        dest.writeString(name);
        dest.writeString(seatType);
        dest.writeString(rowNo);
        dest.writeString(isUpper);
        dest.writeString(seatStatus);
        dest.writeString(publishedPrice);
        dest.writeString(isLadiesSeat);
        dest.writeString(columnNo);
        dest.writeString(tax);
        dest.writeString(selected);
        dest.writeString(seatJson);
        dest.writeString(width);
    }

    /**
     * Used outside parcelling; all fields keep their "" and "false" initial values.
     */
    public RetailerInfo() {
    }

    /**
     * Each readString returns what the matching writeString stored, including null. A field set to
     * null before parcelling is null again afterwards, replacing the non-null initial values.
     */
    private RetailerInfo(Parcel in) {
        name = in.readString();
        seatType = in.readString();
        rowNo = in.readString();
        isUpper = in.readString();
        seatStatus = in.readString();
        publishedPrice = in.readString();
        isLadiesSeat = in.readString();
        columnNo = in.readString();
        tax = in.readString();
        selected = in.readString();
        seatJson = in.readString();
        width = in.readString();
    }

    /**
     * Parcelable requires a public static field with exactly this name, which the framework looks
     * up to unparcel the class.
     */
    public static final Parcelable.Creator<RetailerInfo> CREATOR = new Parcelable.Creator<RetailerInfo>() {

        @Override
        public RetailerInfo createFromParcel(Parcel parcel) {

            return new RetailerInfo(parcel);
        }

        @Override
        public RetailerInfo[] newArray(int i) {

            // Returns an array of i null slots that the framework fills as it reads each element.
            return new RetailerInfo[i];
        }
    };


}
