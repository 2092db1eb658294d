package com.welvatec.C4uRetailer.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a retailer's profile. Every field is a String, including the "enabled"
 * flag, and all start non-null so a fresh instance never returns null.
 */
public class RetailerInfo implements Parcelable {

    private String name = "";
    private String mobile = "";
    private String email = "";
    private String address = "";
    private String shopCode = "";
    private String pincode = "";
    private String state = "";
    private String city = "";
    private String district = "";
    /**
     * Kept as text rather than a boolean. The default is the literal "false", so callers compare
     * strings.
     */
    private String enabled = "false";
    private String gstNumber = "";
    private String panNumber = "";


    public String getCity() {
        return city;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getDistrict() {
        return district;
    }

    public String getGstNumber() {
        return gstNumber;
    }

    public String getPincode() {
        return pincode;
    }

    public String getName() {
        return name;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getState() {
        return state;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setGstNumber(String gstNumber) {
        this.gstNumber = gstNumber;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    // Bus seat names: the seat screen writes a seat under these names, the seat adapter, the
    // traveller and the review screens read it back through the getters above.
    public String getSeatName() {
        return name;
    }

    public String getFare() {
        return pincode;
    }

    public void setSeatName(String seatName) {
        this.name = seatName;
    }

    public void setSeatType(String seatType) {
        this.mobile = seatType;
    }

    public void setWidth(String width) {
        this.panNumber = width;
    }

    public void setRowNo(String rowNo) {
        this.email = rowNo;
    }

    public void setColumnNo(String columnNo) {
        this.district = columnNo;
    }

    public void setSeatStatus(String seatStatus) {
        this.shopCode = seatStatus;
    }

    public void setPublishedPrice(String publishedPrice) {
        this.pincode = publishedPrice;
    }

    public void setTax(String tax) {
        this.state = tax;
    }

    public void setIsLadiesSeat(String isLadiesSeat) {
        this.city = isLadiesSeat;
    }

    public void setIsUpper(String isUpper) {
        this.address = isUpper;
    }

    public void setSeatJson(String seatJson) {
        this.gstNumber = seatJson;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (city, district, state) differs from the declaration order. The Parcel
        // constructor must read in exactly this sequence, or values land in the wrong fields.
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(shopCode);
        dest.writeString(pincode);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(state);
        dest.writeString(enabled);
        dest.writeString(gstNumber);
        dest.writeString(panNumber);
    }

    public RetailerInfo() {
    }

    /**
     * Reads must mirror writeToParcel one for one. A field written as null comes back null here,
     * replacing the "" default.
     */
    private RetailerInfo(Parcel in) {
        name = in.readString();
        mobile = in.readString();
        email = in.readString();
        address = in.readString();
        shopCode = in.readString();
        pincode = in.readString();
        city = in.readString();
        district = in.readString();
        state = in.readString();
        enabled = in.readString();
        gstNumber = in.readString();
        panNumber = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RetailerInfo> CREATOR = new Parcelable.Creator<RetailerInfo>() {

        @Override
        public RetailerInfo createFromParcel(Parcel parcel) {

            return new RetailerInfo(parcel);
        }

        @Override
        public RetailerInfo[] newArray(int i) {

            return new RetailerInfo[i];
        }
    };


}
