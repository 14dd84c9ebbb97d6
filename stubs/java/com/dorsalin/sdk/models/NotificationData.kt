// Stand-in for the Dorsalin SDK's push notification payload (com.dorsalin.sdk.models.NotificationData),
// handed over as a Parcelable intent extra; no member of it is read.
package com.dorsalin.sdk.models

import android.os.Parcel
import android.os.Parcelable

class NotificationData : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationData> {
            override fun createFromParcel(source: Parcel) = NotificationData()
            override fun newArray(size: Int) = arrayOfNulls<NotificationData>(size)
        }
    }
}
