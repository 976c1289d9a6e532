/*
 * Carries one entry of the reward catalogue as read from JSON by Jackson: each field is bound to a
 * snake_case key through @JsonProperty, and public getters and setters expose the same values to
 * code that reads or builds entries. Unknown keys are skipped on reading, and null strings are
 * left out when an entry is written back to JSON, while the long and int fields are always written
 * because they can never be null.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Catalogue Pojo gettersand setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id", "reward_name", "reward_code", "reward_point", "image_url", "terms_link"})
public final class Catalogue {
    @JsonProperty("id")
    public long id;
    @JsonProperty("reward_name")
    public String rewardName;

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    // reward_sub_type is not named in the property order list, so on writing it comes after the
    // listed keys; a missing key on reading leaves it 0.
    @JsonProperty("reward_sub_type")
    public int rewardSubType;
    @JsonProperty("reward_code")
    public String rewardCode;
    @JsonProperty("reward_point")
    public long rewardPoint;
    @JsonProperty("image_url")
    public String imageUrl;
    @JsonProperty("terms_link")
    public String termsLink;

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

    public final long getRewardPoint() {
        return rewardPoint;
    }

    public final void setRewardPoint(long rewardPoint) {
        this.rewardPoint = rewardPoint;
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

    public final int getRewardSubType() {
        return rewardSubType;
    }

    public final void setRewardSubType(int rewardSubType) {
        this.rewardSubType = rewardSubType;
    }

}
