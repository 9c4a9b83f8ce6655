/*
 * Carries the entry page and the header's URL rules of WapLinkMainActivity through an Intent or
 * saved state as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds each instance through that constructor.
 */
package com.lanbevo.waplink.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What WapLinkMainActivity is opened with: the entry page and the URL rules of its header.
 * Passed as the "model" extra and kept in the saved instance state.
 */
public class WaplinkEnterModel implements Parcelable {
    public String url;
    public String homeUrl;
    public String actionUrl;
    public String finishUrl;
    public String shareData;
    public String[] warnUrls;
    public String[] goHomeUrls;

    public WaplinkEnterModel() {
    }

    /**
     * The reads must follow writeToParcel's order field by field. A field added in one place must
     * be added at the same position in the other, or every later field is read from the wrong
     * slot.
     */
    protected WaplinkEnterModel(Parcel in) {
        url = in.readString();
        homeUrl = in.readString();
        actionUrl = in.readString();
        finishUrl = in.readString();
        shareData = in.readString();
        warnUrls = in.createStringArray();
        goHomeUrls = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(homeUrl);
        dest.writeString(actionUrl);
        dest.writeString(finishUrl);
        dest.writeString(shareData);
        dest.writeStringArray(warnUrls);
        dest.writeStringArray(goHomeUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WaplinkEnterModel> CREATOR = new Creator<WaplinkEnterModel>() {
        @Override
        public WaplinkEnterModel createFromParcel(Parcel in) {
            return new WaplinkEnterModel(in);
        }

        @Override
        public WaplinkEnterModel[] newArray(int size) {
            return new WaplinkEnterModel[size];
        }
    };
}
