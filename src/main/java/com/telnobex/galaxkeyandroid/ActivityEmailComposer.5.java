package com.telnobex.galaxkeyandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeycorelib.Symm;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.richeditor.RichEditor;
import org.kobjects.base64.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Activity that composes and sends email.
public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener,
        AsyncTaskSendRMSRequest.RequestPermissionCallbacks ,AsyncTaskCheckRMSRequest.CheckRequestCallbacks
{
    String DEBUG_STRING=getClass().getName();
    // UI references.
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    ArrayList<String> mListToAdressess = new ArrayList<String>();
    ArrayList<String> mListCCAdressess = new ArrayList<String>();

    ArrayList<String> mListInlineAttachments = new ArrayList<String>();


    EditText mEditTextFrom;
    EditText mEditTextSubject;
    String originalSender="";
    /**
     * These markers wrap the classification text in the editor body and are removed before
     * sending.
     */
    String tagStart="<!--classify start-->";
    String tagEnd="<!--classify end-->";
    private RichEditor mEditor;
    static int SELECT_FROM;
    static int UPDATE_CREDENTIALS=4;
    boolean m_bNotConfiguredMailApp=false;
    boolean bShouldNotify=false;

    public static boolean bShouldSign = false;

    public static ArrayList<String> objNotifySet=new ArrayList<>();
    public static ArrayList<String> objFwdBlkSet = new ArrayList<>();
    public static ArrayList<String> objRplyBlkSet = new ArrayList<>();
    public static Date dt_valid_from=null;
    public static Date dt_valid_till=null;
    public static LinearLayout confirmationDialog=null;

    ArrayList<String> mArrAttachments=new ArrayList<>();


    @Override
    public void onRMSCheckSuccess(Node msg) {
        Log.d("RMS","Response OK");
        TelnobexDataSource datasourse=new TelnobexDataSource(this);
        try {
            NodeList listReq = msg.getChildNodes();
            int inode = 0;
            if (listReq != null) {
                for (inode = 0; inode < listReq.getLength(); inode++) {

                    // Each child is cast to Element and must carry all ten tags. A non-element
                    // child or a missing tag throws, and the catch below logs it; requests after
                    // that child are not stored and the permission check is skipped.
                    Element eReq = (Element) listReq.item(inode);
                    datasourse.createRMSRequest(eReq.getElementsByTagName("requester").item(0).getTextContent(),
                            eReq.getElementsByTagName("requestid").item(0).getTextContent(),
                            eReq.getElementsByTagName("gxkid").item(0).getTextContent(),
                            eReq.getElementsByTagName("emails").item(0).getTextContent(),
                            eReq.getElementsByTagName("reasonforrequest").item(0).getTextContent(),
                            eReq.getElementsByTagName("status").item(0).getTextContent(),
                            eReq.getElementsByTagName("reasonfordeny").item(0).getTextContent(),
                            eReq.getElementsByTagName("created").item(0).getTextContent(),
                            eReq.getElementsByTagName("modified").item(0).getTextContent(),
                            eReq.getElementsByTagName("sender").item(0).getTextContent()
                            );


                }
            }
            // Only when reqCheck is 1 is the stored permission checked and the mail sent.
            // Otherwise the response only stores the listed requests.
            if(reqCheck==1) {

                TelnobexApp appTelnobex = (TelnobexApp) getApplicationContext();
                KIdentity identity = appTelnobex.mCurrentSelectedIdentity;
                GXKFileHandler objfilehandler = new GXKFileHandler(ActivityAuthentication.mContext);
                String strReqEmail = "";
                if (mMultiAutoCompletTextViewTO.getText().toString().trim().length() > 0) {
                    if (mMultiAutoCompletTextViewTO.getText().toString().trim().charAt(mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1) == ',') {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        } else {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1);
                            mMultiAutoCompletTextViewTO.setText(strReqEmail);
                        }
                    } else {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        } else {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim();
                        }
                    }
                }else {
                    strReqEmail = mMultiAutoCompleteTextViewCC.getText().toString().trim();
                }
                objfilehandler.getGXK();
                // muserList is read right after getGXK(), and its first entry supplies the GXKID.
                Bundle checkRms = datasourse.CheckRMSStatus(GXK.muserList.get(0).getGXKID(), identity.getEmailId(), strReqEmail, originalSender);
                if (checkRms.getBoolean("perm") == false) {
                    // The status is compared with the text "null", not a null reference. That text
                    // leads to the blocked dialog; a status other than REQUESTED or DENIED shows
                    // nothing and sends nothing.
                    if (!checkRms.getString("p_Status").toString().equals("null")) {

                        if (checkRms.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                            ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                        } else if (checkRms.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                            ShowRMS("Request Status", "Your request has been denied by sender" + "\nReason:\n" + checkRms.getString("p_DenyReason") + "" +
                                            "\n\n" +
                                            "Do you want to send another request?"
                                    , true, "YesNo");

                        }
                    } else {
                        ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "YesNo");
                    }
                }else{
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                    AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                    bShouldNotify=false;
                    fnCheckAndSendEmail();

                }




            }
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING, e);
        }
    }

    @Override
    public void onRMSCheckError(String msg) {
        Log.d("RMS Request Error","Response Error"+ msg);
        if(reqCheck==1) {
            TelnobexDataSource datasourse=new TelnobexDataSource(this);

            TelnobexApp appTelnobex = (TelnobexApp) getApplicationContext();
            KIdentity identity = appTelnobex.mCurrentSelectedIdentity;
            GXKFileHandler objfilehandler = new GXKFileHandler(ActivityAuthentication.mContext);
            String strReqEmail = "";
            if (mMultiAutoCompletTextViewTO.getText().toString().trim().length() > 0) {
                if (mMultiAutoCompletTextViewTO.getText().toString().trim().charAt(mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1) == ',') {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    } else {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1);
                        mMultiAutoCompletTextViewTO.setText(strReqEmail);
                    }
                } else {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    } else {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim();
                    }

                }
            } else {
                strReqEmail = mMultiAutoCompleteTextViewCC.getText().toString().trim();
            }
            objfilehandler.getGXK();
            Bundle checkRms = datasourse.CheckRMSStatus(GXK.muserList.get(0).getGXKID(), identity.getEmailId(), strReqEmail, originalSender);
            // The same lookup as in onRMSCheckSuccess, run on local data after the check request
            // failed. Here a denied request offers "SendCancelClear" and no earlier request gives
            // only "OK".
            if (checkRms.getBoolean("perm") == false) {
                if (!checkRms.getString("p_Status").toString().equals("null")) {

                    if (checkRms.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                        ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                    } else if (checkRms.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                        ShowRMS("Request Status", "Your request has been denied by sender" + "\nReason:\n" + checkRms.getString("p_DenyReason") + "" +
                                        "\n\n" +
                                        "Do you want to send a request?"
                                , true, "SendCancelClear");
                    }
                } else {
                    ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "OK");
                }
            }else{

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                bShouldNotify=false;
                fnCheckAndSendEmail();
            }
        }
    }

    /**
     * Gates both RMS callbacks: the permission check and sending run only when this is 1.
     */
    int reqCheck=0;
    /**
     * Validate the addresses and start the email status task if they are correct
     */
    void fnCheckAndSendEmail()
    {
        String strReqEmail="";
        // Reset errors.
        mEditTextFrom.setError(null);
        mMultiAutoCompleteTextViewCC.setError(null);
        mEditTextSubject.setError(null);

        // Collect the distinct recipient addresses.
        mListToAdressess.removeAll(mListToAdressess);
        mListCCAdressess.removeAll(mListCCAdressess);


        // Splits on comma, semicolon or space; tokens of zero or one character are dropped. An
        // address already in strReqEmail is skipped, so one given in both TO and CC is sent only
        // as TO.
        for(String to:mMultiAutoCompletTextViewTO.getText().toString().split(",|\\;|\\ "))
        {
            if(to.length()>1)
            {
                if (strReqEmail.indexOf(to) == -1) {
                    mListToAdressess.add(to);
                    if (strReqEmail.length() > 0) {
                        strReqEmail += ";";
                    }
                    strReqEmail += to;
                }
            }
        }
        for(String cc:mMultiAutoCompleteTextViewCC.getText().toString().split(",|\\;|\\ "))
        {
            if(cc.length()>1)
            {
                if (strReqEmail.indexOf(cc) == -1) {
                    mListCCAdressess.add(cc);
                    if (strReqEmail.length() > 0) {
                        strReqEmail += ";";
                    }
                    strReqEmail += cc;
                }
            }
        }

        boolean cancel = false;
        View focusView = null;

        // CC is validated before TO, and From is checked last. When several fields fail, focusView
        // is overwritten, so From wins over TO and TO over CC.
        for(String cc:mListCCAdressess)
        {
            if (!isValid(cc))
            {
                mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                focusView = mMultiAutoCompleteTextViewCC;
                cancel = true;
                break;
            }
        }

        String strTO = mMultiAutoCompletTextViewTO.getText().toString();
        String strCC = mMultiAutoCompleteTextViewCC.getText().toString();
        // TO addresses are validated only when the TO field has text. An empty TO is accepted when
        // CC has text; both empty is an error.
        if(strTO.length()>0){
            for(String to:mListToAdressess) {
                if (!isValid(to)) {
                    // There was an error; focus the form field with the error.
                    mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    focusView = mMultiAutoCompletTextViewTO;
                    cancel = true;
                    break;
                }
            }
        }else if(strCC.length()==0){
            // There was an error; focus the form field with the error.
            mMultiAutoCompletTextViewTO.setError(getString(R.string.error_field_required));
            focusView = mMultiAutoCompletTextViewTO;
            cancel = true;
        }

        if(this.mEditTextFrom.getText().length()==0){
            // There was an error; focus the form field with the error.
            mEditTextFrom.setError(getString(R.string.error_field_required));
            focusView = mEditTextFrom;
            cancel = true;
        }
        else if(this.mEditTextFrom.getText().length()>0){
            // The From text, case as typed, is searched in a lowercased comma-joined list built
            // from Account.toString() for the three listed account types. A miss only sets
            // m_bNotConfiguredMailApp and does not cancel sending.
            Account[] accounts = AccountManager.get(ActivityEmailComposer.this).getAccounts();
            StringBuilder emails = new StringBuilder();
            for (Account account : accounts) {
                if(account.type.equalsIgnoreCase("com.android.email") ||
                        account.type.equalsIgnoreCase("com.android.exchange") ||
                        account.type.equalsIgnoreCase("com.google") )
                {

                    emails.append(account.toString().toLowerCase() + ",");
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": account.toString()");
                }

            }
            if(emails.indexOf(mEditTextFrom.getText().toString().trim())<=-1)
            {
                m_bNotConfiguredMailApp=true;
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": m_bNotConfiguredMailApp is not configured");
            }
            else
            {
                m_bNotConfiguredMailApp=false;
            }
        }
        if(cancel)
        {
            // There was an error; focus the form field with the error.
            if (focusView != null)
                focusView.requestFocus();
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            GetEmailStatusFragment mGetEmailStatusFragment= (GetEmailStatusFragment) fm.findFragmentByTag("task");
            // Only one status task runs at a time, under the tag "task". If it is still attached,
            // nothing new starts until it is removed, as onErrorOccuredWhileGettingEmailStatus
            // does.
            if (mGetEmailStatusFragment == null)
            {
                // Earlier status results are cleared so they are not mixed with the new lookup. A
                // failure here is logged and the task still starts.
                try {

                    ((TelnobexApp) getApplicationContext()).mObjGxk.getGXK().listEmailStatus.clear();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING, ex);
                }
                mGetEmailStatusFragment = new GetEmailStatusFragment(strReqEmail.trim());

                // commitAllowingStateLoss lets the task be added even after state was saved, at
                // the risk of the transaction being lost.
                fm.beginTransaction().add(mGetEmailStatusFragment, "task").commitAllowingStateLoss();


            }
        }
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.email_writer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icon is changed only when attachments exist. An empty list leaves the icon as it is.
        if(mArrAttachments.size()>0)
        {
            menu.findItem(R.id.action_attachment).setIcon(ContextCompat.getDrawable(ActivityEmailComposer.this, R.drawable.ic_attachment));
        }
        return super.onPrepareOptionsMenu(menu);
    }




    // Result return to the same activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        TelnobexApp telnobexApp = (TelnobexApp)getApplicationContext();
        if (resultCode == RESULT_OK && requestCode == SELECT_FROM)
        {
            if(data.hasExtra("from:"))
            {
                EditText txtFrom = (EditText)(findViewById(R.id.from));
                txtFrom.setText(data.getExtras().getString("from:"));
                // The identity is matched case-insensitively. If none matches,
                // mCurrentSelectedIdentity keeps its earlier value.
                for (KIdentity identity : telnobexApp.mObjGxk.getIdentities())
                {
                    if (identity.getEmailId().compareToIgnoreCase(txtFrom.getText().toString()) == 0)
                    {
                        telnobexApp.mCurrentSelectedIdentity = identity;
                        break;
                    }
                }
            }
        }
        else if (resultCode == RESULT_OK && requestCode == UPDATE_CREDENTIALS)
        {
            // A non-empty password is AES-encrypted with mLastPasswordUsed, Base64-encoded and
            // stored on the identity matching From. fnSecureAndSend runs either way.
            String strPasswordFromDialog=data.getExtras().getString("UserDonotUpdatedCredentials");
            if (strPasswordFromDialog.length()>0)
            {
                String strMailid=mEditTextFrom.getText().toString().trim();

                for (KIdentity identity : telnobexApp.mObjGxk.getIdentities())
                {
                    if (identity.getEmailId().compareToIgnoreCase(strMailid) == 0)
                    {
                        Symm symm=new Symm();
                        identity.setMailPWD(new String(Base64.encode(symm.AESEncrypt(strPasswordFromDialog.getBytes(), telnobexApp.mLastPasswordUsed))));
                        break;
                    }
                }
            }
            fnSecureAndSend();

        }
        else if (resultCode == RESULT_OK && requestCode == 101)
        {
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompletTextViewTO.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompletTextViewTO.setSelection(mMultiAutoCompletTextViewTO.getText().toString().length());
            }
            else
            {
                mMultiAutoCompletTextViewTO.setText(null);
            }

        }
        else if (resultCode == RESULT_OK && requestCode == 102)
        {
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompleteTextViewCC.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompleteTextViewCC.setSelection(mMultiAutoCompleteTextViewCC.getText().toString().length());
            }
            else
            {
                mMultiAutoCompleteTextViewCC.setText(null);
            }
        }
    }


    public ArrayList<pojo_Classification> lstClassifyType=new ArrayList<>();
    int classifySelectedId=0;


    // before send mail check for classification if enable in settings
    private boolean fnClassifyValidation()
    {
        // Returns true when sending may go on. It returns false only when classification is
        // enabled, the selected type is internal and some recipient is outside the sender's
        // domain. lstClassifyType must then hold index classifySelectedId.
        boolean bError=true;
        if( KSecure.bAllowClassification) {

            // check for classification only if internal is seleted
            if(lstClassifyType.get(classifySelectedId).isbInternal()) {

                String DomainName = "";
                String[] DomainNames = mEditTextFrom.getText().toString().split("@");
                // A From address without exactly one '@' leaves DomainName empty, and the domain
                // check is skipped.
                if (DomainNames.length == 2)
                    DomainName = DomainNames[1];



                if (DomainName.length() > 0) {
                    String strAddress = "";
                    bError = true;
                    for (int i = 0; i < mListToAdressess.size(); i++) {
                        String[] strEmailSplit = mListToAdressess.get(i).toString().split("@");
                        if (strEmailSplit.length == 2) {
                            if (!strEmailSplit[1].toString().equals(DomainName)) {
                                if (strAddress.length() == 0) {
                                    strAddress += mListToAdressess.get(i).toString();
                                    bError = false;
                                } else {
                                    strAddress += "," + mListToAdressess.get(i).toString();
                                    bError = false;
                                }

                            }
                        }
                    }

                    for (int i = 0; i < mListCCAdressess.size(); i++) {
                        String[] strEmailSplit = mListCCAdressess.get(i).toString().split("@");
                        if (strEmailSplit.length == 2) {
                            if (!strEmailSplit[1].toString().equals(DomainName)) {
                                if (strAddress.length() == 0) {
                                    strAddress += mListCCAdressess.get(i).toString();
                                    bError = false;
                                } else {
                                    strAddress += "," + mListCCAdressess.get(i).toString();
                                    bError = false;
                                }

                            }
                        }
                    }

                    // The outside addresses are shown in red in the dialog. The message is passed
                    // through Html.fromHtml so the font tag takes effect.
                    String addresslink = "<font color=\"#cf3535\">" + strAddress + "</font>";


                    if (!bError) {
                        String strMessage = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.error_intarnal, addresslink);
                        new AlertDialog.Builder(ActivityEmailComposer.this)
                                .setTitle(getResources().getString(R.string.telnobex))
                                .setMessage(Html.fromHtml(strMessage))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })

                                .setIcon(R.drawable.ic_launcher)
                                .show();

                    }
                }


            }
        }
        return bError;
    }



    /**
     * Check the classification and start the secure-and-send task
     */
    void fnSecureAndSend()
    {
        // fnClassifyValidation shows its own dialog on failure, so nothing more is done here when
        // it returns false.
        if(fnClassifyValidation()) {


            FragmentManager fmSecureAndSend = getSupportFragmentManager();
            TelnobexSecureAndSendFragment mSecureAndSend = (TelnobexSecureAndSendFragment) fmSecureAndSend.findFragmentByTag("secureAndSendTask");
            // At most one send task at a time, under the tag "secureAndSendTask". While one
            // exists, this call does nothing, including the reset of the static options below.
            if (mSecureAndSend == null) {
                // Cleared before the body is parsed, so the list holds only the inline images met
                // while parsing this body.
                mListInlineAttachments.removeAll(mListInlineAttachments);
                String strbody = mEditor.getHtml();
                // The classification markers are stripped so they never reach the sent body.
                strbody = strbody.replace(tagStart, "");
                strbody = strbody.replace(tagEnd, "");
                // Parsed with this activity as image getter for the inline images
                Html.fromHtml(strbody, this, null);
                String strSubject = mEditTextSubject.getText().toString();
                String strFrom = mEditTextFrom.getText().toString();
                String[] strArrAttachments = new String[mArrAttachments.size()];
                // toArray copies the attachment paths, so later changes to mArrAttachments do not
                // reach this task.
                strArrAttachments = mArrAttachments.toArray(strArrAttachments);

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending mail to its fragment");
                try {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": mArrAttachments having " + mArrAttachments.size() + " attachments");
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING, e);
                }


                String classifyVal = "";
                // classifyVal stays empty when classification is off or the list is empty.
                if (KSecure.bAllowClassification && lstClassifyType!=null && lstClassifyType.size() > 0) // check classification if is enable and classify list is not empty
                    classifyVal = lstClassifyType.get(classifySelectedId).getStrName();


                mSecureAndSend = new TelnobexSecureAndSendFragment(strFrom, mListToAdressess,
                        mListCCAdressess, strSubject, strbody, strArrAttachments,
                        mListInlineAttachments, bShouldSign,classifyVal);


                fmSecureAndSend.beginTransaction().add(mSecureAndSend, "secureAndSendTask")
                        .commitAllowingStateLoss();

                // These static send options are shared by every instance of this activity. They
                // are cleared once the send task has been added, so the next message starts with
                // none.
                confirmationDialog = null;
                objNotifySet.clear();
                objFwdBlkSet.clear();
                objRplyBlkSet.clear();
                dt_valid_from = null;
                dt_valid_till = null;
            }
        }
    }

    // callback from GetEmailStatusFragment
    @Override
    public void onErrorOccuredWhileGettingEmailStatus(String error)
    {
        FragmentManager fmGetStatus = getSupportFragmentManager();
        GetEmailStatusFragment mGetEmailStatusFragment = (GetEmailStatusFragment) fmGetStatus.findFragmentByTag("task");
        if (mGetEmailStatusFragment != null)
        {
            // Removing the task lets the next fnCheckAndSendEmail add a new one, since it adds one
            // only when no fragment has the tag "task".
            fmGetStatus.beginTransaction().remove(mGetEmailStatusFragment).commitAllowingStateLoss();
        }
        MyAlertDilogFragment mydialog1 = MyAlertDilogFragment.newInstance(false, error);
        mydialog1.show(getSupportFragmentManager(), "dialog1");
    }
}
