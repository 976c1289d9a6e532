package com.brarinor.apimodule.responsemodel

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Envelope of every API answer. Code 1 is success and 2 is silent; any other code carries a
 * message to show. "data" is filled only by the file upload service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(*["status", "code", "message", "data"])
open class GenericResponse {

    @JsonProperty("status")
    var status: String? = null

    @JsonProperty("code")
    var code: Long = 0

    @JsonProperty("message")
    var message: String? = null

    @JsonProperty("data")
    var data: String? = null
}
