/*
 * Maps a verification history reply with snake_case keys onto Kotlin properties: the totals of
 * points earned, points redeemed and the point balance, plus a list of VerificationHistory
 * entries. Missing numbers stay 0, a missing history stays an empty list, and extra keys are
 * ignored.
 */
package com.brarinor.apimodule.responsemodel

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.brarinor.apimodule.model.VerificationHistory

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(*["total_points_earned", "total_points_redeemed", "balance_point", "history"])
class VerificationHistoryResult {

    @JsonProperty("total_points_earned")
    var totalPointsEarned: Long = 0

    @JsonProperty("total_points_redeemed")
    var totalPointsRedeemed: Long = 0

    @JsonProperty("balance_point")
    var balancePoint: Long = 0

    @JsonProperty("history")
    var history: ArrayList<VerificationHistory> = ArrayList()
}
