// Stand-in for com.yoti.mobile.android.sdk.model.Scenario of the Yoti button SDK (not served by any
// registry). The ids and callback actions of one Yoti use case, made with Scenario.Builder; an
// empty use case id is refused with YotiSDKNotValidScenarioException.
package com.yoti.mobile.android.sdk.model;

import android.text.TextUtils;

import com.yoti.mobile.android.sdk.exceptions.YotiSDKNotValidScenarioException;

public class Scenario {

    private String useCaseId;
    private String clientSDKId;
    private String scenarioId;
    private String callbackAction;
    private String backendCallbackAction;

    public String getUseCaseId() {
        return useCaseId;
    }

    public static class Builder {

        private final Scenario scenario = new Scenario();

        public Builder setUseCaseId(String id) throws YotiSDKNotValidScenarioException {
            if (TextUtils.isEmpty(id)) {
                throw new YotiSDKNotValidScenarioException("Use case id cannot be null");
            }
            scenario.useCaseId = id;
            return this;
        }

        public Builder setClientSDKId(String id) {
            scenario.clientSDKId = id;
            return this;
        }

        public Builder setScenarioId(String id) {
            scenario.scenarioId = id;
            return this;
        }

        public Builder setCallbackAction(String action) {
            scenario.callbackAction = action;
            return this;
        }

        public Builder setBackendCallbackAction(String action) {
            scenario.backendCallbackAction = action;
            return this;
        }

        public Scenario create() {
            return scenario;
        }
    }
}
