// Stand-in for com.yoti.mobile.android.sdk.YotiSDK of the Yoti button SDK (not served by any
// registry). Keeps the added scenarios by use case id and the logging switch; YotiSDKButton uses them.
package com.yoti.mobile.android.sdk;

import com.yoti.mobile.android.sdk.model.Scenario;

import java.util.HashMap;
import java.util.Map;

public class YotiSDK {

    static final String TAG = "Yoti Mobile SDK";

    static final Map<String, Scenario> scenarios = new HashMap<String, Scenario>();
    static boolean loggingEnabled;

    public static void addScenario(Scenario scenario) {
        scenarios.put(scenario.getUseCaseId(), scenario);
    }

    public static void enableSDKLogging(boolean enable) {
        loggingEnabled = enable;
    }
}
