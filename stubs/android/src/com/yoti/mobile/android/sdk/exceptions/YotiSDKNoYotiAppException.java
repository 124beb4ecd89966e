// Stand-in for com.yoti.mobile.android.sdk.exceptions.YotiSDKNoYotiAppException of the Yoti button
// SDK (not served by any registry). Reported when no Yoti app can be reached.
package com.yoti.mobile.android.sdk.exceptions;

public class YotiSDKNoYotiAppException extends YotiSDKException {

    public YotiSDKNoYotiAppException(String message) {
        super(message);
    }
}
