/*
 * Maps one architect entry: Jackson binds the JSON keys id, phone_number, username, status and
 * isLocked to the public fields, drops unknown keys and leaves null fields out when writing.
 * Fields can be read directly or through the final accessors; status has only a setter, so it is
 * read from the field.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * ArchitectRequests Pojo: one architect of the executive's list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id", "phone_number", "username", "status", "isLocked"})
public final class ArchitectRequests {
    @JsonProperty("id")
    public Integer architectID;
    @JsonProperty("phone_number")
    public String phoneNumber;
    @JsonProperty("username")
    public String userName;
    @JsonProperty("status")
    public String status;
    // "Locked", "Unlocked" or "No Status"; a String, so isLocked is not a boolean getter.
    @JsonProperty("isLocked")
    public String locked;

    public final Integer getArchitectID() {
        return architectID;
    }

    public final void setArchitectID(Integer architectID) {
        this.architectID = architectID;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    // Jackson takes isLocked from the annotated field, not from this method, since a String return
    // is no boolean getter; it returns the raw label, null when the key was absent.
    public final String isLocked() {
        return locked;
    }

    public final void setLocked(String locked) {
        this.locked = locked;
    }
}
