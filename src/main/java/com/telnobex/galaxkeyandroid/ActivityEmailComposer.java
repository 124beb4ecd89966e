package com.telnobex.galaxkeyandroid;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.telnobex.galaxkeyandroid.Adapters.ClassificationAdapter;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.richeditor.RichEditor;

public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks,AsyncTaskSendRMSRequest.RequestPermissionCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks,View.OnClickListener,MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks,AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    String DEBUG_STRING = getClass().getName();
    boolean mBRemoveAttachment = false;
    static int SELECT_FROM;
    ArrayAdapter<String> adapter = null;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    EditText mEditTextSubject, mEditTextFrom;
    private RichEditor mEditor;
    ClassificationAdapter classificationAdapter;
    AlertDialog alertDialog;
    static int UPDATE_CREDENTIALS = 4;
    public static LinearLayout confirmationDialog;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    Dialog mobjDialogMoreOptions = null;
    String strBody;
    String lastLoginUser = null;
    String mailSubject = "";
    String mailSenton = "";
    String datetimePattern = "dd-MMM-yyyy HH:mm";
    String originalSender = "";
    private Toolbar toolbar;
    String strGxkFilepath;
    public static boolean bShouldSign, geofence;
    String htmlEditorCode = "";
    String tagStart = "<!--classify start-->",
            tagEnd = "<!--classify end-->";
    String strClassificationFromEmailChain = "";
    boolean m_bNotConfiguredMailApp = false;
    boolean bShouldNotify = false;
    Snackbar snackbar;
    boolean isDraft = false;
    int RMS_Auth = 0;
    /**
     * These static collections and dates outlive this activity instance and are shared by all
     * instances, so values from an earlier compose session stay until they are overwritten.
     */
    public static ArrayList<String> objNotifySet = new ArrayList<>();
    public static ArrayList<String> objFwdBlkSet = new ArrayList<>();
    public static ArrayList<String> objRplyBlkSet = new ArrayList<>();
    public static Date dt_valid_from = null;
    public static Date dt_valid_till = null;
    int mailEditFor = 0;
    int reqCheck = 0;
    int classifySelectedId = 0;
    int mostLastSelected = 0;
    long lValidFromLastClickTime = 0L;
    long lValidTillLastClickTime = 0L;
    ArrayList<String> mListToAdressess = new ArrayList<>();
    ArrayList<String> mListCCAdressess = new ArrayList<>();
    ArrayList<String> mListInlineAttachments = new ArrayList<>();
    ArrayList<String> mArrAttachments = new ArrayList<>();
    public ArrayList<pojo_Classification> lstClassifyType = new ArrayList<>();

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetworkConnection.getConnectivityStatusString(ActivityEmailComposer.this);
            // 0 means no network connection
            if (status == 0) {
                // Assumes the layout holds a CoordinatorLayout with this id. Otherwise the cast
                // fails or Snackbar.make gets null.
                CoordinatorLayout parentLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
                // LENGTH_INDEFINITE keeps the bar visible until a later connected broadcast
                // dismisses it.
                snackbar = Snackbar.make(parentLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);
                snackbar.show();
                TelnobexApp.isConnection = false;
            } else {
                // Acts only on the change from offline to online. TelnobexApp.isConnection is an
                // app-wide flag, so repeated "connected" broadcasts don't restart the service or
                // touch the snackbar again.
                if (!TelnobexApp.isConnection) {
                    TelnobexApp.isConnection = true;

                    // The field can be null if the app-wide flag was false but this activity never
                    // showed the offline bar.
                    if (snackbar != null)
                        snackbar.dismiss();
                    TelnobexApp objApplication = (TelnobexApp) getApplicationContext();
                    try {
                        // Starts the background identity load only if it isn't already running.
                        // The last login id and password from the application object go to the
                        // service as extras.
                        boolean bIsrunning = objApplication.isServiceRunning(ServiceLoadIdentity.class);
                        if (bIsrunning == false) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call the ServiceLoadIdentity for background upload");
                            Intent objServiceIntent = new Intent(ActivityEmailComposer.this, ServiceLoadIdentity.class);
                            objServiceIntent.putExtra("LoginId", objApplication.mLastLoginId);
                            objServiceIntent.putExtra("Password", objApplication.mLastPasswordUsed);
                            ActivityEmailComposer.this.startService(objServiceIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }


                }
            }
        }
    };

}
