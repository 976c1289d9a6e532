/*
 * Holds the OTP and user id returned by the OTP request, bound from the otp and user_id keys.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Generate Otp Pojo gettersand setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"otp", "user_id"})
public final class GenerateOtp {
    @JsonProperty("otp")
    public String otp;

    public final String getOtp() {
        return otp;
    }

    public final void setOtp(String otp) {
        this.otp = otp;
    }

    // As a primitive long, userId reads as 0 when user_id is absent, so 0 cannot be told apart
    // from a missing id.
    @JsonProperty("user_id")
    public long userId;

    public final long getUserId() {
        return userId;
    }

    public final void setUserId(long userId) {
        this.userId = userId;
    }
}
