package com.brarinor.apimodule.responsemodel

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.brarinor.apimodule.model.Login

/**
 * Status, code and message come from GenericResponse. A response without "result" leaves it null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(*["status", "code", "message", "result"])
class LoginResponse : GenericResponse() {

    @JsonProperty("result")
    var result: Login? = null
}
