/*
 * Integer error codes shared by network and location code, with helpers that turn an exception
 * into a code and a code into a string resource id for display.
 */
package com.bridavik.net;

import com.bridavik.R;

public class ErrorTypes {
    //general errors
    public static final int ERROR_TIMEOUT = 0;
    public static final int ERROR_UNREACHABLE = 1;
    public static final int ERROR_JSON_FAIL = 2;
    public static final int ERROR_NETWORK_RECOVERABLE = 3;
    public static final int ERROR_NETWORK_UNRECOVERABLE = 4;
    public static final int ERROR_LOGIN_FAILED = 401; //http 401
    public static final int ERROR_AUTH = 5;
    public static final int ERROR_UNKNOWN_HOST = 6;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTORIZED = 403;

    //GPS specific Errors
    public static final int ERROR_GPS = 700;
    public static final int ERROR_NO_LOCATION = 701;

    /**
     * Every exception gives ERROR_NETWORK_UNRECOVERABLE after its stack trace is printed, because
     * the exception's type is never examined.
     */
    public static int getErrorCode(Exception e) {
        int result= ERROR_NETWORK_UNRECOVERABLE; //basic unresolvable error!

        e.printStackTrace();

        return result;
    }

    /**
     * Only the two GPS codes get their own text. Every other code, including the HTTP-valued ones,
     * falls back to the general error title.
     */
    public static int getErrorDescription(int errorCode){
    	switch (errorCode) {
		case ERROR_GPS:
			return R.string.info_gps_no_signal_title;
		case ERROR_NO_LOCATION:
			return R.string.info_determine_location;

		default:
			return R.string.dialogtitle_bridavik_error;
		}
    }

}
