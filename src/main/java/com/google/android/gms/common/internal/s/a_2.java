/*
 * Abstract base for d that fixes describeContents at 0, so no special parcel contents are
 * declared.
 */
package com.google.android.gms.common.internal.s;

public abstract class a_2 implements d {
    @Override
    public final int describeContents() {
        return 0;
    }
}
