package com.brarinor.saintgobain.utils

object ValidatorUtils {

    /**
     * The ten digits a user types; "+91" is added when the number is sent.
     */
    fun isValidMobile(mobile: String): Boolean = mobile.matches(Regex("[0-9]{10}"))

    /**
     * Any password of six or more characters, so current passwords pass; the strong rule for new
     * ones is checked where they are set.
     */
    fun isValidPassword(password: String): Boolean = password.length >= 6
}
