/*
 * Holds one bus from a search result as text fields set one by one through setters. writeToParcel
 * and the private Parcel constructor move the ten string fields in one fixed order, and CREATOR
 * rebuilds a copy from them. The two point lists are left out of the Parcel, so on a copy they are
 * the empty lists from their initializers. A new field that must reach the seat screen has to be
 * added at the same place in both methods.
 */
package com.welvatec.C4uRetailer.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One bus of a search result. It goes to the seat screen under "busItem", so it is Parcelable;
 * the boarding and dropping point lists are used only on the results screen and are not written
 * to the Parcel.
 */
public class BusResult implements Parcelable {

    private String operatorName = "";
    /**
     * Position of the bus in the search response's BusList.
     */
    private String index = "";
    /**
     * Kept apart from index and carried through the Parcel with every other string field.
     */
    private String resultIndex = "";
    /**
     * No getter reads it here; it is set, then only carried through the Parcel.
     */
    private String routeId = "";
    private String departureTime = "";
    private String arrivalTime = "";
    private String duration = "";
    private String busType = "";
    private String price = "";
    private String seats = "";
    /**
     * Both lists default to empty, so a bus with no points set still returns a usable list rather
     * than null.
     */
    private ArrayList<String> boardingPoints = new ArrayList<>();
    private ArrayList<String> droppingPoints = new ArrayList<>();

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Returns index, the bus's place in the response list, under a different name.
     */
    public String getListPosition() {
        return index;
    }

    public String getResultIndex() {
        return resultIndex;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getBusType() {
        return busType;
    }

    public String getPrice() {
        return price;
    }

    public String getSeats() {
        return seats;
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this bus's list
     * too.
     */
    public ArrayList<String> getBoardingPoints() {
        return boardingPoints;
    }

    public ArrayList<String> getDroppingPoints() {
        return droppingPoints;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setResultIndex(String resultIndex) {
        this.resultIndex = resultIndex;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    /**
     * Stores the caller's list as given, so later changes the caller makes to that list show up
     * here.
     */
    public void setBoardingPoints(ArrayList<String> boardingPoints) {
        this.boardingPoints = boardingPoints;
    }

    public void setDroppingPoints(ArrayList<String> droppingPoints) {
        this.droppingPoints = droppingPoints;
    }

    public BusResult() {
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ten strings in this order; the Parcel constructor reads the same order, and any mismatch
        // would shift every later field into the wrong member.
        dest.writeString(operatorName);
        dest.writeString(index);
        dest.writeString(resultIndex);
        dest.writeString(routeId);
        dest.writeString(departureTime);
        dest.writeString(arrivalTime);
        dest.writeString(duration);
        dest.writeString(busType);
        dest.writeString(price);
        dest.writeString(seats);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private BusResult(Parcel in) {
        operatorName = in.readString();
        index = in.readString();
        resultIndex = in.readString();
        routeId = in.readString();
        departureTime = in.readString();
        arrivalTime = in.readString();
        duration = in.readString();
        busType = in.readString();
        price = in.readString();
        seats = in.readString();
    }

    /**
     * Android needs this static CREATOR to rebuild a BusResult read back as a Parcelable, for
     * example from an Intent extra.
     */
    public static final Parcelable.Creator<BusResult> CREATOR = new Parcelable.Creator<BusResult>() {

        @Override
        public BusResult createFromParcel(Parcel parcel) {
            return new BusResult(parcel);
        }

        @Override
        public BusResult[] newArray(int i) {
            // Gives an array of the requested size with every slot null.
            return new BusResult[i];
        }
    };
}
