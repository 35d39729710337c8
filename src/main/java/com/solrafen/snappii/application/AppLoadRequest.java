/*
 * Pairs an app id with an integer update state and makes the pair Parcelable, so it can be written
 * to and rebuilt from a Parcel.
 */
package com.solrafen.snappii.application;

import android.os.Parcel;
import android.os.Parcelable;

class AppLoadRequest implements Parcelable {

    private long appId;
    private int updateState;

    /**
     * Leaves appId and updateState at 0.
     */
    public AppLoadRequest() {}

    public AppLoadRequest(long appId) {
        this.appId = appId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String toString() {
        return "appId - " + appId + ", updateState - " + updateState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (long, then int) must match the reads in the Parcel constructor;
        // otherwise the fields are misread.
        dest.writeLong(this.appId);
        dest.writeInt(this.updateState);
    }

    protected AppLoadRequest(Parcel in) {
        this.appId = in.readLong();
        this.updateState = in.readInt();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, as Android's Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<AppLoadRequest> CREATOR = new Parcelable.Creator<AppLoadRequest>() {
        @Override
        public AppLoadRequest createFromParcel(Parcel source) {
            return new AppLoadRequest(source);
        }

        @Override
        public AppLoadRequest[] newArray(int size) {
            return new AppLoadRequest[size];
        }
    };

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public int getUpdateState() {
        return updateState;
    }
}
