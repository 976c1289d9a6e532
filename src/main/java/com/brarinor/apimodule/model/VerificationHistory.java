package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One verification (type 0) or redemption (type 1) of the user's history.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"time_stamp", "type", "pin", "point", "description"})
public final class VerificationHistory {
    // ISO form yyyy-MM-dd'T'HH:mm:ss.SSS'Z', as the history adapter parses it.
    @JsonProperty("time_stamp")
    public String timeStamp;
    @JsonProperty("type")
    public int type;
    @JsonProperty("pin")
    public String pin;
    @JsonProperty("point")
    public long point;
    @JsonProperty("description")
    public String description;
}
