/*
 * Maps one request record from JSON: request id, service name, contact name, address and architect
 * name, all kept as strings. Unknown keys are ignored on reading, and any field left null is
 * omitted on writing.
 */
package com.brarinor.apimodule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Requests Pojo gettersand setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"request_id", "service_name", "contact_name"})
public final class Requests {
    @JsonProperty("request_id")
    public String request_id;
    @JsonProperty("service_name")
    public String service_name;
    @JsonProperty("contact_name")
    public String contact_name;
    // address and architect_name are outside the property order list, so Jackson writes them after
    // the three ordered keys.
    @JsonProperty("address")
    public String address;
    @JsonProperty("architect_name")
    public String architect_name;

    // The getter and setter names keep the underscore so that their implicit property names equal
    // the field names and the JSON keys.
    public final String getRequest_id() {
        return request_id;
    }

    public final void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public final String getService_name() {
        return service_name;
    }

    public final void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public final String getContact_name() {
        return contact_name;
    }

    public final void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getArchitect_name() {
        return architect_name;
    }

    public final void setArchitect_name(String architect_name) {
        this.architect_name = architect_name;
    }
}
