package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Login Pojo: the signed-in user's key and profile, as userLogin and updateProfile return it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"user_id", "api_key", "phone_number", "name", "role", "username"})
public final class Login {
    @JsonProperty("user_id")
    public long userId;
    @JsonProperty("api_key")
    public String apiKey;
    @JsonProperty("phone_number")
    public String phoneNumber;
    @JsonProperty("name")
    public String name;
    // "SO" for a sales officer; any other role is a contractor.
    @JsonProperty("role")
    public String role;
    @JsonProperty("username")
    public String username;
    @JsonProperty("address")
    public String address;
    // Stored with the "+91" prefix, which the profile screens strip for display.
    @JsonProperty("alternate_mobile")
    public String alternateMobile;
    @JsonProperty("dob")
    public String dob;
    @JsonProperty("pincode")
    public String pincode;
    @JsonProperty("city")
    public String city;
    @JsonProperty("district")
    public String district;
    @JsonProperty("state")
    public String state;
    @JsonProperty("upi_id")
    public String upiId;
    @JsonProperty("email")
    public String email;
    @JsonProperty("pan_number")
    public String pan_number;
    @JsonProperty("pan_card_image")
    public String pan_card_image;
    @JsonProperty("pan_card_image_valid")
    public Boolean pan_card_image_valid;

    public final long getUserId() {
        return userId;
    }

    public final String getApiKey() {
        return apiKey;
    }
}
