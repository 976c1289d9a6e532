/*
 * Holds fixed values shared across the module: base addresses for the main, reports,
 * payment-address verification and image endpoints, numeric codes for history type and call
 * results, status and request-state labels, a default error message, the India dialing prefix and
 * an image byte size.
 */
package com.brarinor.apimodule.constants;

public final class ApiConstants {

    public static final String BASE_URL = "https://api.example/prod/architect/sga/";

    public static final String BASE_URL_REPORTS = "https://portals.example/";


    public static final String VERIFY_UPI_ID = "https://upi-api.example/prod/verifyVPA";

    /**
     * Credit and debit entries of verification history are told apart only by these two int
     * values, 0 and 1.
     */
    public static final int VERIFICATION_HISTORY_CREDIT = 0;
    public static final int VERIFICATION_HISTORY_DEBIT = 1;

    public static final long CODE_SUCCESS = 1;
    public static final long CODE_AUTH_FAIL = 2;

    public static final String COMMON_ERROR = "Something went wrong. Please try after some time.";

    public final static String STATUS_SUCCESS = "success";
    public final static String STATUS_FAILURE = "failure";
    public final static String NEW_TYPE = "New";
    public final static String SUBMITTED_TYPE = "Submitted";
    public final static String PENDING_TYPE = "Pending";
    public final static String COMPLETED_TYPE = "Completed";
    public final static String LOST_TYPE = "Lost";
    public final static String REJECTED_TYPE = "Rejected";
    public final static String MOBILE_CODE_INDIA = "+91";
    public final static String imageUrl = "https://portals.example/sws/services/api/v0/user/";
    /**
     * 5000000 bytes is 5 MB in decimal units, about 4.77 MiB.
     */
    public final static int IMAGE_SIZE_IN_BYTES = 5000000;
}
