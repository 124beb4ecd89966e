// Stand-in for com.yoti.mobile.android.sdk.exceptions.YotiSDKException of the Yoti button SDK
// (not served by any registry). Base of the SDK's errors.
package com.yoti.mobile.android.sdk.exceptions;

public class YotiSDKException extends Exception {

    public YotiSDKException(String message) {
        super(message);
    }
}
