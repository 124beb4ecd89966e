// Stand-in for com.yoti.mobile.android.sdk.exceptions.YotiSDKNotValidScenarioException of the Yoti
// button SDK (not served by any registry). Thrown for a scenario without a use case id.
package com.yoti.mobile.android.sdk.exceptions;

public class YotiSDKNotValidScenarioException extends YotiSDKException {

    public YotiSDKNotValidScenarioException(String message) {
        super(message);
    }
}
