/*
 * Keeps each value exactly as it was set: twelve text fields and two fares held as doubles. Fields
 * start as empty text, lcc starts as "no" and both fares start at 0. writeToParcel writes the
 * twelve strings and then the two doubles, and the private constructor reads them back in the same
 * order when CREATOR rebuilds the item on the receiving screen. Adding a field means writing and
 * reading it at the same place in both methods.
 */
package com.welvatec.C4uRetailer.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One flight search result, filled from FlightSearch in the list screen and handed to the details
 * screen as a Parcelable. baggage is the check-in baggage and stops the connecting cities. The LCC
 * flag ("yes" or "no") also answers getSpecialServicesFlag and getMealAvailable, since special
 * services, meals and baggage are booked on LCC flights.
 */
public class FlightItem implements Parcelable {

    private String resultIndex = "";
    private String airlineCode = "";
    /**
     * Defaults to "no", so a flight whose LCC value was never set reports no special services and
     * no meals through the two getters that read this field.
     */
    private String lcc = "no";
    private String refundable = "";
    private String airlineName = "";
    private String baggage = "";
    private String cabinBaggage = "";
    private String departTime = "";
    private String arrivalTime = "";
    private String duration = "";
    private String flightNumbers = "";
    private String stops = "";
    /**
     * Kept as separate values; nothing in this class adds base fare and tax into a total.
     */
    private double baseFare = 0;
    private double tax = 0;

    public FlightItem() {
    }

    public String getResultIndex() {
        return resultIndex;
    }

    public void setResultIndex(String resultIndex) {
        this.resultIndex = resultIndex;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    /**
     * The only setter for the LCC value; it changes what both getSpecialServicesFlag and
     * getMealAvailable return.
     */
    public void setLcc(String lcc) {
        this.lcc = lcc;
    }

    public String getSpecialServicesFlag() {
        return lcc;
    }

    public String getMealAvailable() {
        return lcc;
    }

    public String getRefundable() {
        return refundable;
    }

    public void setRefundable(String refundable) {
        this.refundable = refundable;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public void setBaggage(String baggage) {
        this.baggage = baggage;
    }

    public String getCheckinBaggage() {
        return baggage;
    }

    public void setCabinBaggage(String cabinBaggage) {
        this.cabinBaggage = cabinBaggage;
    }

    public String getCabinBaggage() {
        return cabinBaggage;
    }

    public String getDepartTime() {
        return departTime;
    }

    public void setDepartTime(String departTime) {
        this.departTime = departTime;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFlightNumbers(String flightNumbers) {
        this.flightNumbers = flightNumbers;
    }

    /**
     * Returns flightNumbers, the same text passed to setFlightNumbers.
     */
    public String getFlightNumber() {
        return flightNumbers;
    }

    public String getStops() {
        return stops;
    }

    public void setStops(String stops) {
        this.stops = stops;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTax() {
        return tax;
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back in exactly this order.
        dest.writeString(resultIndex);
        dest.writeString(airlineCode);
        dest.writeString(lcc);
        dest.writeString(refundable);
        dest.writeString(airlineName);
        dest.writeString(baggage);
        dest.writeString(cabinBaggage);
        dest.writeString(departTime);
        dest.writeString(arrivalTime);
        dest.writeString(duration);
        dest.writeString(flightNumbers);
        dest.writeString(stops);
        // The doubles come after all twelve strings, and the constructor reads them last with
        // readDouble.
        dest.writeDouble(baseFare);
        dest.writeDouble(tax);
    }

    /**
     * Reads in the order writeToParcel writes. Reading one field out of place would shift every
     * later value, and a double read where a string was written would hold unrelated data.
     */
    private FlightItem(Parcel in) {
        resultIndex = in.readString();
        airlineCode = in.readString();
        lcc = in.readString();
        refundable = in.readString();
        airlineName = in.readString();
        baggage = in.readString();
        cabinBaggage = in.readString();
        departTime = in.readString();
        arrivalTime = in.readString();
        duration = in.readString();
        flightNumbers = in.readString();
        stops = in.readString();
        // Fare first, then tax, matching the last two writes.
        baseFare = in.readDouble();
        tax = in.readDouble();
    }

    /**
     * Android needs this static CREATOR to rebuild a FlightItem read back as a Parcelable, for
     * example on the details screen.
     */
    public static final Parcelable.Creator<FlightItem> CREATOR = new Parcelable.Creator<FlightItem>() {

        @Override
        public FlightItem createFromParcel(Parcel parcel) {
            return new FlightItem(parcel);
        }

        @Override
        public FlightItem[] newArray(int i) {
            // Gives an array of the requested size with every slot null.
            return new FlightItem[i];
        }
    };
}
