/*
 * Holds the result of a code check: points earned, a total, and a list of Code entries. It is read
 * from JSON by Jackson and carried between Android components as a Parcelable. The parcel
 * constructor reads two longs and then the list, in the order that writeToParcel writes them, so
 * any new field must be added at the same position in both.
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
@JsonPropertyOrder(*["pointsEarned", "totalPoints", "result"])
class VerifyCode : Parcelable {


    var pointsEarned: Long = 0;

    var totalPoints: Long = 0;

    /**
     * Starts as an empty list, but the JSON constructor stores the given value as it is, so it can
     * become null.
     */
    var result: MutableList<Code>? = ArrayList<Code>();

    constructor() {

    }

    constructor(@JsonProperty("pointsEarned") pointsEarned: Long, @JsonProperty("totalPoints") totalPoints: Long, @JsonProperty("result") result: MutableList<Code>?) {
        this.pointsEarned = pointsEarned;
        this.totalPoints = totalPoints;
        this.result = result;
    }

    constructor(source: Parcel) : this(
            source.readLong(),
            source.readLong(),
            ArrayList<Code>().apply { source.readList(this, Code::class.java.classLoader) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(pointsEarned)
        writeLong(totalPoints)
        writeList(result)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VerifyCode> = object : Parcelable.Creator<VerifyCode> {
            override fun createFromParcel(source: Parcel): VerifyCode = VerifyCode(source)
            override fun newArray(size: Int): Array<VerifyCode?> = arrayOfNulls(size)
        }
    }

}
