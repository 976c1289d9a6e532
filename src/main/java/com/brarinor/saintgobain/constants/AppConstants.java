/*
 * Groups fixed string values that the app reads as static fields. The private constructor keeps
 * the class from being instantiated.
 */
package com.brarinor.saintgobain.constants;

/**
 * Holds fixed links and the support number.
 */
public final class AppConstants {
    private AppConstants() {
    }


    public static final String CONSUMPTION_CALCULATOR = "https://calculator.example/ConsCalc/Login.aspx";
    public static final String HELP_LINK = "http://help.example/";

    public static final String CONTACT_US_PHONE = "18005550100";
}
