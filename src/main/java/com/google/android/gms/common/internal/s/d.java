/*
 * Parcelable sub-interface whose only addition is the string constant NULL.
 */
package com.google.android.gms.common.internal.s;

import android.os.Parcelable;

public abstract interface d  extends Parcelable {
    public static final String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
