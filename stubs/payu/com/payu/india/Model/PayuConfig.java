/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the payment's post data and
 * environment, passed to PayUPaymentsActivity as the "payuConfig" extra.
 */
package com.payu.india.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayuConfig implements Parcelable {
    private String data;
    private int environment;

    public PayuConfig() {
    }

    private PayuConfig(Parcel in) {
        data = in.readString();
        environment = in.readInt();
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    /** The post data: name=value pairs joined with '&'. */
    public String getData() {
        return data;
    }

    /** The environment: 0 is production, anything else the test system. */
    public int getEnvironment() {
        return environment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeInt(environment);
    }

    public static final Creator<PayuConfig> CREATOR = new Creator<PayuConfig>() {
        @Override
        public PayuConfig createFromParcel(Parcel in) {
            return new PayuConfig(in);
        }

        @Override
        public PayuConfig[] newArray(int size) {
            return new PayuConfig[size];
        }
    };
}
