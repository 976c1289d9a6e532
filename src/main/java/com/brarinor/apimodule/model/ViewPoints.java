/*
 * Holds the user's point balance from the points key of a JSON reply.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * View Points Pojo gettersand setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"points"})
public final class ViewPoints {
    // As a long primitive, points stays 0 when the key is absent, the same as a true zero balance.
    @JsonProperty("points")
    public long points;

    public final long getPoints() {
        return points;
    }

    public final void setPoints(long points) {
        this.points = points;
    }
}
