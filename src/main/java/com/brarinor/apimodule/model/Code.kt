/*
 * Holds a pin string and a points count, read and written as JSON by Jackson and passed between
 * Android components as a Parcelable. The parcel constructor reads pin and then points, in the
 * same order that writeToParcel writes them, so the two must change together. CREATOR is the field
 * Android uses to rebuild instances from a parcel.
 */
package com.brarinor.apimodule.model

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(*["pin", "points"])
class Code : Parcelable {

    /**
     * A null pin is left out of serialized JSON because of the NON_NULL inclusion rule.
     */
    var pin: String? = null;

    var points: Long = 0;


    constructor() {

    }

    constructor(@JsonProperty("pin") pin: String?, @JsonProperty("points") points: Long) {
        this.pin = pin;
        this.points = points;
    }

    constructor(source: Parcel) : this(
            source.readString(),
            source.readLong()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(pin)
        writeLong(points)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Code> = object : Parcelable.Creator<Code> {
            override fun createFromParcel(source: Parcel): Code = Code(source)
            override fun newArray(size: Int): Array<Code?> = arrayOfNulls(size)
        }
    }

}
