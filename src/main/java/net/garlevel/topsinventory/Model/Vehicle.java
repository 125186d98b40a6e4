/*
 * Holds one vehicle record as twenty strings and carries it between Android components. The public
 * constructor fills every field from JSON object text, reading one key per field. The Parcel
 * constructor and writeToParcel move the same fields in one fixed order, and CREATOR lets the
 * platform rebuild a Vehicle, or an array of them, from a Parcel. The class is also Serializable,
 * so it can travel as a serialized object. No setters exist, so a Vehicle's values are fixed once
 * it is built and callers read them through the getters.
 */
package net.garlevel.topsinventory.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "Vehicle" record, built from its JSON form or from a Parcel
 *
 */
public class Vehicle implements Serializable, Parcelable {
    /**
     * Every value is kept as the text found in the JSON or Parcel, including dates, coordinates,
     * odometer and year; nothing here converts them to numbers or dates. Only the two constructors
     * assign these fields.
     */
    private String AuctionDate;
    private String BodyType;
    private String CallKey;
    private String Color;
    private String DateIn;
    private String ExtraVehicleInfo;
    private String LastKnownLatitude;
    private String LastKnownLongitude;
    private String LotKey;
    private String LotLocation;
    private String LotName;
    private String Make;
    private String Model;
    private String Odometer;
    private String TagNumber;
    private String TagState;
    private String VIN;
    private String Year;
    private String LienStatus;
    private String InvoiceNumber;


    //Getters
    public String getAuctionDate(){
        return AuctionDate;
    }
    public String getCallKey(){
        return CallKey;
    }
    public String getMake (){
        return Make;
    }
    public String getBodyType () { return BodyType;}
    public String getDateIn(){
        return DateIn;
    }
    public String getExtraVehicleInfo(){
        return ExtraVehicleInfo;
    }
    public String getLastKnownLatitude() {
        return LastKnownLatitude;
    }
    public String getLastKnownLongitude() {
        return LastKnownLongitude;
    }
    public String getLotKey() {
        return LotKey;
    }
    public String getLotLocation() {
        return LotLocation;
    }
    public String getLotName() {
        return LotName;
    }
    public String getModel() {
        return Model;
    }
    public String getOdometer(){
        return Odometer;
    }
    public String getTagNumber() {
        return TagNumber;
    }
    public String getTagState(){
        return TagState;
    }
    public String getVIN(){
        return VIN;
    }
    public String getYear(){
        return Year;
    }
    public String getLienStatus(){
        return LienStatus;
    }
    public String getColor(){
        return Color;
    }
    public String getInvoiceNumber(){
        return InvoiceNumber;
    }

    /**
     * This is the constructor where we convert the JSON version of a "Vehicle" into our object
     *
     * @param JSONString
     * @throws JSONException
     */
    public Vehicle(String JSONString) throws JSONException{
        // Throws JSONException if the text is not a JSON object. Each getString call below also
        // throws when its key is absent, so one missing key aborts the whole construction and no
        // Vehicle is made.
        JSONObject serverResponseAsJSON = new JSONObject(JSONString);
        this.AuctionDate = serverResponseAsJSON.getString("AuctionDate");
        this.BodyType  = serverResponseAsJSON.getString("BodyType");
        this.CallKey = serverResponseAsJSON.getString("CallKey");
        this.Color =serverResponseAsJSON.getString("Color");
        this.DateIn = serverResponseAsJSON.getString("DateIn");
        this.ExtraVehicleInfo = serverResponseAsJSON.getString("ExtraVehicleInfo");
        this.LastKnownLatitude = serverResponseAsJSON.getString("LastKnownLatitude");
        this.LastKnownLongitude = serverResponseAsJSON.getString("LastKnownLongitude");
        this.LotKey = serverResponseAsJSON.getString("LotKey");
        this.LotLocation = serverResponseAsJSON.getString("LotLocation");
        this.LotName = serverResponseAsJSON.getString("LotName");
        this.Make = serverResponseAsJSON.getString("Make");
        this.Model = serverResponseAsJSON.getString("Model");
        this.Odometer = serverResponseAsJSON.getString("Odometer");
        this.TagNumber = serverResponseAsJSON.getString("TagNumber");
        this.TagState = serverResponseAsJSON.getString("TagState");
        this.VIN = serverResponseAsJSON.getString("VIN");
        this.Year = serverResponseAsJSON.getString("Year");
        this.LienStatus = serverResponseAsJSON.getString("LienStatus");
        // The invoice number is read from the key "InvoiceNum", not "InvoiceNumber"; every other
        // key matches its field name exactly.
        this.InvoiceNumber = serverResponseAsJSON.getString("InvoiceNum");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///THESE METHODs ARE USED TO MAKE A "VEHICLE" OBJECT "PARCELABLE"
    ///IF YOU ADD PROPERTIES TO THE VEHICLE OBJECT YOU MUST ALSO ADD TO THE PARCELBLE BINDING (SEE NEXT METHOD)
    ///NEED TO OVERRIDE
    ///   -WRITETOPARCELS
    ///   -DESCRIBECONTENTS
    ///   -ADD CREATOR
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected Vehicle(Parcel in) {
        // Reads must follow exactly the order writeToParcel writes, because a Parcel carries no
        // field names. Swapping two lines in either method would silently put values into the
        // wrong fields, and a field added to the class needs a matching read here and write there.
        this.AuctionDate = in.readString();
        this.BodyType  = in.readString();
        this.CallKey = in.readString();
        this.Color =in.readString();
        this.DateIn = in.readString();
        this.ExtraVehicleInfo = in.readString();
        this.LastKnownLatitude = in.readString();
        this.LastKnownLongitude = in.readString();
        this.LotKey = in.readString();
        this.LotLocation = in.readString();
        this.LotName = in.readString();
        this.Make = in.readString();
        this.Model = in.readString();
        this.Odometer = in.readString();
        this.TagNumber = in.readString();
        this.TagState = in.readString();
        this.VIN = in.readString();
        this.Year = in.readString();
        this.LienStatus = in.readString();
        this.InvoiceNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the twenty fields in the order the Parcel constructor reads them; writeString
        // accepts null and readString returns it, so a null field comes back as null.
        dest.writeString(this.AuctionDate);
        dest.writeString(this.BodyType);
        dest.writeString(this.CallKey);
        dest.writeString(this.Color);
        dest.writeString(this.DateIn);
        dest.writeString(this.ExtraVehicleInfo);
        dest.writeString(this.LastKnownLatitude);
        dest.writeString(this.LastKnownLongitude);
        dest.writeString(this.LotKey);
        dest.writeString(this.LotLocation);
        dest.writeString(this.LotName);
        dest.writeString(this.Make);
        dest.writeString(this.Model);
        dest.writeString(this.Odometer);
        dest.writeString(this.TagNumber);
        dest.writeString(this.TagState);
        dest.writeString(this.VIN);
        dest.writeString(this.Year);
        dest.writeString(this.LienStatus);
        dest.writeString(this.InvoiceNumber);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this public static field named CREATOR to rebuild Vehicles.
     * createFromParcel defers to the Parcel constructor, and newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

}
