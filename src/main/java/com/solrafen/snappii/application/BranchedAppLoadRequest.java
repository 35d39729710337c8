/*
 * Extends AppLoadRequest with a branch number and a flag saying whether that branch was chosen,
 * and passes both through a Parcel. The parent fields are written first, then the branch as an
 * int, then the flag as one byte. The Parcel constructor must read them in the same order.
 * toString labels branch 0 as dev and any other value as prod.
 */
package com.solrafen.snappii.application;

import android.os.Parcel;
import android.os.Parcelable;

public class BranchedAppLoadRequest extends AppLoadRequest {

    private int branch;
    /**
     * Package-private, so classes in this package may set it directly without the setter.
     */
    boolean branchSelected;

    public BranchedAppLoadRequest() {
    }

    public BranchedAppLoadRequest(long appId, int branch) {
        super(appId);
        this.branch = branch;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public boolean isBranchSelected() {
        return branchSelected;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This write order must match the reads in the Parcel constructor, or the fields come back
        // shifted.
        dest.writeInt(this.branch);
        dest.writeByte(branchSelected ? (byte) 1 : (byte) 0);
    }

    protected BranchedAppLoadRequest(Parcel in) {
        super(in);
        this.branch = in.readInt();
        // Only a byte equal to 1 reads as true, which matches the 1 or 0 that writeToParcel
        // writes.
        this.setBranchSelected(in.readByte() == 1);
    }

    public static final Parcelable.Creator<BranchedAppLoadRequest> CREATOR = new Parcelable.Creator<BranchedAppLoadRequest>() {
        @Override
        public BranchedAppLoadRequest createFromParcel(Parcel source) {
            return new BranchedAppLoadRequest(source);
        }

        @Override
        public BranchedAppLoadRequest[] newArray(int size) {
            return new BranchedAppLoadRequest[size];
        }
    };

    @Override
    public String toString() {
        return super.toString() +
                ", branch - " + (branch == 0 ? "dev" : "prod");
    }
}
