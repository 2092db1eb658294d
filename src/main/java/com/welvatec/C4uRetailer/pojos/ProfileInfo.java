/*
 * Stores one traveller's name, birth date, passport, contact details and booking extras as
 * strings, and gender, pax type and the lead flag as primitives. Callers fill an instance through
 * the setters and read it back through the getters. Values pass through unchanged, with no
 * validation, parsing or state shared between instances.
 */
package com.welvatec.C4uRetailer.pojos;

/**
 * Plain holder for one flight traveller. String fields start as "" or a preset value, so getters
 * return non-null unless a setter was given null.
 */
public class ProfileInfo {
    private String title = "";
    private String firstName = "";
    private String lastName = "";
    private String dateOfBirth = "";
    /**
     * Address, city, country code and country start with preset values instead of "". An unset
     * traveller therefore still reports these four.
     */
    private String addressLine = "123, Sample Street";
    private String city = "Hyderabad";
    private String countryCode = "IN";
    /**
     * The expiry is kept as whatever string the caller gives; no date format is checked or
     * enforced here.
     */
    private String passportExpiry = "";
    private String country = "India";
    private String contactNo = "";
    private String email = "";
    /**
     * Fare, meal and baggage are opaque strings; nothing here parses them as numbers or codes.
     */
    private String fare = "";
    private String mealDynamic = "";
    private String baggage = "";
    private String passportNo = "";
    /**
     * Gender 1 and pax type 1 (adult) until the setters change them.
     */
    private int gender = 1;
    private int paxType = 1;
    /**
     * False until setLeadPax is called.
     */
    private boolean leadPax = false;

    /**
     * Only this setter changes the lead flag, so a traveller stays non-lead unless a caller marks
     * it.
     */
    public void setLeadPax(boolean leadPax) {
        this.leadPax = leadPax;
    }



    public void setPassportExpiry(String passportExpiry) {
        this.passportExpiry = passportExpiry;
    }



    public void setPassportNo(String passportNo) {
        this.passportNo = passportNo;
    }



    /**
     * Any int is stored as given, with no range check, so values other than the default 1 reach
     * callers unchanged.
     */
    public void setPaxType(int paxType) {
        this.paxType = paxType;
    }



    /**
     * A null argument is stored as is, after which getTitle returns null instead of "".
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A fresh instance returns the preset street line from the field initialiser rather than "".
     */
    public String getAddressLine() {
        return addressLine;
    }

    public String getBaggage() {
        return baggage;
    }

    public String getCity() {
        return city;
    }

    public String getContactNo() {
        return contactNo;
    }



    public String getCountryCode() {
        return countryCode;
    }



    public String getCountry() {
        return country;
    }



    public String getDateOfBirth() {
        return dateOfBirth;
    }



    public String getEmail() {
        return email;
    }



    public String getFare() {
        return fare;
    }



    public String getFirstName() {
        return firstName;
    }



    public int getGender() {
        return gender;
    }



    public String getLastName() {
        return lastName;
    }



    public String getMealDynamic() {
        return mealDynamic;
    }



    public String getPassportExpiry() {
        return passportExpiry;
    }



    public String getPassportNo() {
        return passportNo;
    }



    public int getPaxType() {
        return paxType;
    }



    public String getTitle() {
        return title;
    }



    public boolean isLeadPax() {
        return leadPax;
    }



    public void setBaggage(String baggage) {
        this.baggage = baggage;
    }



    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }



    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }



    public void setEmail(String email) {
        this.email = email;
    }



    public void setFare(String fare) {
        this.fare = fare;
    }



    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }



    /**
     * Any int is accepted; the meaning of each gender value is left to the code that reads it.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }



    public void setLastName(String lastName) {
        this.lastName = lastName;
    }





}
