/*
 * Represents a reward a user holds, read from JSON with Jackson: the owner's user id, a time stamp
 * kept as text, name, code, image and terms links, free-form details, and card data such as
 * number, expiry date and a pin or URL. Unknown keys are skipped on reading; null strings are
 * omitted on writing, while userId and rewardSubType, being primitives, are always written and
 * default to 0 when absent.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Reward Pojo gettersand setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"user_id", "time_stamp", "reward_name", "reward_code", "image_url", "terms_link", "reward_details", "card_details"})
public final class Reward {
    @JsonProperty("user_id")
    public long userId;
    // time_stamp stays a String, so no date parsing or format check happens here; the value is
    // kept as the server sends it.
    @JsonProperty("time_stamp")
    public String timeStamp;
    @JsonProperty("reward_name")
    public String rewardName;

    @JsonProperty("reward_code")
    public String rewardCode;
    @JsonProperty("image_url")
    public String imageUrl;
    @JsonProperty("terms_link")
    public String termsLink;
    @JsonProperty("reward_details")
    public String rewardDetails;

    // The carddetails and cardnumber keys have no underscore and must appear exactly so in the
    // JSON to be bound.
    @JsonProperty("carddetails")
    public String cardDetails;
    // reward_identifier, cardnumber, expiry_date, pin_or_url and reward_sub_type are not in the
    // property order list, so on writing they come after the listed keys.
    @JsonProperty("reward_identifier")
    public String rewardIdentifier;
    @JsonProperty("cardnumber")
    public String cardNumber;
    @JsonProperty("expiry_date")
    public String expiry_date;
    // One string carries either a pin or a URL, as its key says; the class itself does not mark
    // which kind a value is.
    @JsonProperty("pin_or_url")
    public String pin_or_url;
    @JsonProperty("reward_sub_type")
    public int rewardSubType;

    public final long getUserId() {
        return userId;
    }

    public final void setUserId(long userId) {
        this.userId = userId;
    }

    public final String getTimeStamp() {
        return timeStamp;
    }

    public final void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final String getRewardName() {
        return rewardName;
    }

    public final void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public final String getRewardCode() {
        return rewardCode;
    }

    public final void setRewardCode(String rewardCode) {
        this.rewardCode = rewardCode;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getTermsLink() {
        return termsLink;
    }

    public final void setTermsLink(String termsLink) {
        this.termsLink = termsLink;
    }

    public final String getRewardDetails() {
        return rewardDetails;
    }

    public final void setRewardDetails(String rewardDetails) {
        this.rewardDetails = rewardDetails;
    }

    public final String getCardDetails() {
        return cardDetails;
    }

    public final void setCardDetails(String cardDetails) {
        this.cardDetails = cardDetails;
    }

    public final String getRewardIdentifier() {
        return rewardIdentifier;
    }

    public final void setRewardIdentifier(String rewardIdentifier) {
        this.rewardIdentifier = rewardIdentifier;
    }

    public final String getCardNumber() {
        return cardNumber;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final String getExpiry_date() {
        return expiry_date;
    }

    public final void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public final String getPin_or_url() {
        return pin_or_url;
    }

    public final void setPin_or_url(String pin_or_url) {
        this.pin_or_url = pin_or_url;
    }

    public final int getRewardSubType() {
        return rewardSubType;
    }

    public final void setRewardSubType(int rewardSubType) {
        this.rewardSubType = rewardSubType;
    }
}
