/*
 * Holds one process-wide Google Analytics Tracker. initialize creates the singleton around the
 * application context and getInstance hands it out. The tracking methods create the tracker lazily
 * and send screen-view and event hits. Every failure is printed and passed to LoggerTelnobex
 * rather than thrown to the calling screen.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

/**
 * Google Analytics for the whole app: TelnobexApp initializes it once, screens report screen views
 * and UI events through getInstance().
 * The property the hits go to is the system property "telnobex.analytics.tracking_id"; without it
 * the tracker has no tracking id and Analytics drops the hits.
 */
public class AnalyticsApplication {

    String DEBUG_STRING = getClass().getName();

    public static final String TRACKING_ID_PROPERTY = "telnobex.analytics.tracking_id";

    private static AnalyticsApplication mInstance;

    private final Context mContext;
    private Tracker mTracker;

    private AnalyticsApplication(Context context) {
        // Keeps the application context so the singleton never holds on to an activity passed in;
        // the fallback covers contexts that return none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first call creates the instance; later calls, with any context, are ignored.
     */
    public static synchronized void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsApplication(context);
        }
    }

    /**
     * initialize must have run first (TelnobexApp.onCreate does it).
     */
    public static synchronized AnalyticsApplication getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return mInstance;
    }

    /**
     * Gets the default Tracker for this application, creating it on first use. Returns null if
     * Analytics cannot be started.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
                // Built once and reused. If this throws, mTracker stays null and the next call
                // tries again.
                mTracker = analytics.newTracker(System.getProperty(TRACKING_ID_PROPERTY));
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }
        return mTracker;
    }

    public void trackScreenView(String screenName) {
        try {
            Tracker t = getDefaultTracker();
            // If no tracker could be made, t is null and this call throws; the catch below logs it
            // and the hit is not sent.
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
            // A one-second local dispatch period sends queued hits almost at once rather than at
            // the library's default interval.
            GoogleAnalytics.getInstance(mContext).setLocalDispatchPeriod(1);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    public void trackEvent(String category, String action, String label) {
        try {
            Tracker t = getDefaultTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
            GoogleAnalytics.getInstance(mContext).setLocalDispatchPeriod(1);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }
}
