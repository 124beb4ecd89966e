// Stand-in for com.yoti.mobile.android.sdk.YotiSDKButton of the Yoti button SDK (not served by any
// registry). A Button: a click reports onStartScenario to the OnYotiButtonClickListener, then
// (as in the SDK) onStartScenarioError when no scenario was added; otherwise, as this stand-in
// reaches no Yoti app, it reports YotiSDKNoYotiAppException to the OnYotiAppNotInstalledListener
// (or to onStartScenarioError when none is set). OnYotiCalledListener is kept but never called,
// since no Yoti app is ever started.
package com.yoti.mobile.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.yoti.mobile.android.sdk.exceptions.YotiSDKException;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKNoYotiAppException;

public class YotiSDKButton extends Button {

    public interface OnYotiButtonClickListener {
        void onStartScenario();

        void onStartScenarioError(YotiSDKException cause);
    }

    public interface OnYotiAppNotInstalledListener {
        void onYotiAppNotInstalledError(YotiSDKNoYotiAppException cause);
    }

    public interface OnYotiCalledListener {
        void onYotiCalled();
    }

    private OnYotiButtonClickListener mOnYotiButtonClickListener;
    private OnYotiAppNotInstalledListener mOnYotiAppNotInstalledListener;
    private OnYotiCalledListener mOnYotiCalledListener;

    public YotiSDKButton(Context context) {
        super(context);
        init();
    }

    public YotiSDKButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startScenario();
            }
        });
    }

    public void setOnYotiButtonClickListener(OnYotiButtonClickListener listener) {
        mOnYotiButtonClickListener = listener;
    }

    public void setOnYotiAppNotInstalledListener(OnYotiAppNotInstalledListener listener) {
        mOnYotiAppNotInstalledListener = listener;
    }

    public void setOnYotiCalledListener(OnYotiCalledListener listener) {
        mOnYotiCalledListener = listener;
    }

    /**
     * Never looks for or opens a Yoti app, so once any scenario is added it always reports
     * YotiSDKNoYotiAppException; the SDK opens an installed Yoti app and then calls
     * OnYotiCalledListener.
     */
    private void startScenario() {
        if (mOnYotiButtonClickListener != null) {
            mOnYotiButtonClickListener.onStartScenario();
        }
        YotiSDKException cause = YotiSDK.scenarios.isEmpty()
                ? new YotiSDKException("SDK not initialised")
                : new YotiSDKNoYotiAppException("No Yoti app installed on the device");
        if (YotiSDK.loggingEnabled) {
            Log.e(YotiSDK.TAG, cause.getMessage(), cause);
        }
        if (mOnYotiAppNotInstalledListener != null && cause instanceof YotiSDKNoYotiAppException) {
            mOnYotiAppNotInstalledListener.onYotiAppNotInstalledError((YotiSDKNoYotiAppException) cause);
        } else if (mOnYotiButtonClickListener != null) {
            mOnYotiButtonClickListener.onStartScenarioError(cause);
        }
    }
}
