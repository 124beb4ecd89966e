package com.telnobex.galaxkeyandroid;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import com.telnobex.galaxkeyandroid.Adapters.ClassificationAdapter;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.Draft;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for composing an email. On startup it sets up the toolbar, the
 * recipient and subject fields and the rich text editor, loads classification
 * data, and fills the compose fields from the incoming intent or a saved draft.
 */
public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    String DEBUG_STRING = getClass().getName();

    static int SELECT_FROM;

    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO, mMultiAutoCompleteTextViewCC;

    EditText mEditTextFrom, mEditTextSubject;

    private Toolbar toolbar;

    ClassificationAdapter classificationAdapter;

    ArrayAdapter<String> adapter = null;

    ArrayList<String> mArrAttachments = new ArrayList<>();

    private RichEditor mEditor;

    String lastLoginUser = null;

    String mailSubject = "", mailSenton = "";

    String originalSender = "";

    String strClassificationFromEmailChain = "";

    boolean isDraft = false;

    int RMS_Auth = 0;

    int mailEditFor = 0;

    int classifySelectedId = 0;

    public ArrayList<pojo_Classification> lstClassifyType = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_composer);
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitle("Compose");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            try {
                if (getIntent().hasExtra("ForwardPermission"))
                    RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
                if (getIntent().hasExtra("originalSender"))
                    originalSender = getIntent().getExtras().getString("originalSender");
                if (getIntent().hasExtra("ForwordReplyReplyAll"))
                    mailEditFor = getIntent().getExtras().getInt("ForwordReplyReplyAll");
                if (getIntent().hasExtra("Classification"))
                    strClassificationFromEmailChain = getIntent().getExtras().getString("Classification");
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            }
            // Clear leftover temporary files
            File exDir = Environment.getExternalStorageDirectory();
            File dir = new File(exDir.toString() + "/TelnobexTempFiles");
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    File fileToDelete = new File(dir, child);
                    if (fileToDelete.exists()) {
                        if (fileToDelete.isDirectory()) {
                            for (File childFiles : fileToDelete.listFiles()) {
                                childFiles.delete();
                            }
                        }
                        fileToDelete.delete();
                    }
                }
            }

            setTitle(getResources().getString(R.string.title_activity_email_writer));

            final TelnobexApp app = (TelnobexApp) getApplicationContext();


            lastLoginUser = app.mCurrentSelectedIdentity.getEmailId();


            mEditTextFrom = findViewById(R.id.from);
            mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

            mMultiAutoCompletTextViewTO = findViewById(R.id.To);
            mMultiAutoCompleteTextViewCC = findViewById(R.id.CC);
            mEditTextSubject = findViewById(R.id.subject);
            mEditTextSubject.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0)
                        ActivityEmailComposer.this.setTitle(editable);
                    else
                        ActivityEmailComposer.this.setTitle(getString(R.string.title_activity_email_writer));
                }
            });


            mEditor = findViewById(R.id.editor);

            mEditor.setPlaceholder(getString(R.string.compose_mail));
            mEditor.setEditorFontSize(18);
            mEditor.setPadding(10, 10, 10, 10);
            mEditor.setEditorHeight(200);

            mEditTextFrom.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v.getId() == R.id.from) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityIdentityList.class);
                            startActivityForResult(intent, SELECT_FROM);
                        }
                    }
                    return true;
                }
            });

            try {
                adapter = new ArrayAdapter<>(this, R.layout.custom_autocomp_item, app.mListEmailContacts);
                mMultiAutoCompletTextViewTO.setAdapter(adapter);
                mMultiAutoCompletTextViewTO.setThreshold(1);
                mMultiAutoCompletTextViewTO.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                mMultiAutoCompleteTextViewCC.setAdapter(adapter);
                mMultiAutoCompleteTextViewCC.setThreshold(1);
                mMultiAutoCompleteTextViewCC.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            }
            mMultiAutoCompletTextViewTO.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strEmails[] = editable.toString().split(",");
                    int emailsNo = 0;
                    Boolean error = false;
                    for (String str : strEmails) {

                        if (!str.contains("@")) {
                            if (emailsNo > 0)
                                error = true;

                            emailsNo++;
                        }

                    }
                    if (error)
                        mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    else
                        mMultiAutoCompletTextViewTO.setError(null);
                }
            });
            mMultiAutoCompletTextViewTO.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getCompoundDrawables()[2] is the right-side drawable
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (event.getRawX() >= (mMultiAutoCompletTextViewTO.getRight() - mMultiAutoCompletTextViewTO.getCompoundDrawables()[2].getBounds().width())) {
                                startActivityForResult(new Intent(ActivityEmailComposer.this, ActivityContacts.class).putExtra("emails", mMultiAutoCompletTextViewTO.getText().toString().trim()), 101);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                        return false;
                    }
                    return false;
                }
            });
            mMultiAutoCompleteTextViewCC.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strEmails[] = editable.toString().split(",");
                    int emailsNo = 0;
                    Boolean error = false;
                    for (String str : strEmails) {
                        if (!str.contains("@")) {
                            if (emailsNo > 0)
                                error = true;
                            emailsNo++;
                        }


                    }
                    if (error)
                        mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    else
                        mMultiAutoCompleteTextViewCC.setError(null);
                }
            });
            mMultiAutoCompleteTextViewCC.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getCompoundDrawables()[2] is the right-side drawable
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (event.getRawX() >= (mMultiAutoCompleteTextViewCC.getRight() - mMultiAutoCompleteTextViewCC.getCompoundDrawables()[2].getBounds().width())) {
                                startActivityForResult(new Intent(ActivityEmailComposer.this, ActivityContacts.class).putExtra("emails", mMultiAutoCompleteTextViewCC.getText().toString().trim()), 102);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                        return false;
                    }
                    return false;
                }
            });

            lstClassifyType.clear();

            if (KSecure.classificationConfiguration != null) {
                try {
                    JSONArray m_jArry = new JSONArray(KSecure.classificationConfiguration);
                    for (int i1 = 0; i1 < m_jArry.length(); i1++) {
                        JSONObject jo_inside = m_jArry.getJSONObject(i1);
                        Iterator<String> keyIterator = jo_inside.keys();
                        pojo_Classification pojo_classification = new pojo_Classification();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            switch (key) {
                                case "id":
                                    pojo_classification.setlId(Long.parseLong(jo_inside.getString(key)));
                                    break;
                                case "index":
                                    pojo_classification.setiIndex(Integer.parseInt(jo_inside.getString(key)));
                                    break;
                                case "name":
                                    pojo_classification.setStrName(jo_inside.getString(key));
                                    break;
                                case "description":
                                    pojo_classification.setStrDescription(jo_inside.getString(key));
                                    break;
                                case "default":
                                    if (jo_inside.getString(key).equalsIgnoreCase("true") || jo_inside.getString(key).equalsIgnoreCase("false")) {
                                        pojo_classification.setbDefault(Boolean.parseBoolean(jo_inside.getString(key)));
                                    } else {
                                        try {
                                            pojo_classification.setbDefault(Integer.parseInt(jo_inside.getString(key)) != 0);
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                                        }
                                    }
                                    break;
                                case "internal":
                                    pojo_classification.setbInternal((Integer.parseInt(jo_inside.getString(key)) != 0));
                                    break;
                                case "fe":
                                    pojo_classification.setbFE(Integer.parseInt(jo_inside.getString(key)) != 0);
                                    break;
                                case "allow_down":
                                    pojo_classification.setbAllowDown(Integer.parseInt(jo_inside.getString(key)) != 0);
                                    break;
                            }
                        }
                        lstClassifyType.add(pojo_classification);
                    }
                    for (int i1 = 0; i1 < lstClassifyType.size(); i1++) {
                        if (lstClassifyType.get(i1).isbDefault()) {
                            classifySelectedId = i1;
                            break;
                        }
                    }
                    classificationAdapter = new ClassificationAdapter(ActivityEmailComposer.this, lstClassifyType);

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, exc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                }
            }
            final Bundle bundle = this.getIntent().getExtras();

            if (bundle != null) {
                TelnobexDataSource dataSource = new TelnobexDataSource(ActivityEmailComposer.this);
                dataSource.open();
                Draft draft = dataSource.getDraft(app.mLastLoginId);
                if (draft != null && draft.getLoggedinUserId() != null && draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                    MyAlertDilogFragment alertFragment = MyAlertDilogFragment.newInstance(true, getString(R.string.existing_draft_action_message));
                    alertFragment.show(getSupportFragmentManager(), "dialog");
                }
                if (draft == null) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Fetching bundle resources");

                    isDraft = true;

                    mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

                    String[] fwdAttachments = bundle.getStringArray("Attachments");
                    if (fwdAttachments != null) {
                        for (String str : fwdAttachments) {
                            mArrAttachments.add(str);
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No attachments for forward");
                    }
                    if (bundle.getInt("ForwordReplyReplyAll") == 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying ");

                        mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                        if (!bundle.getString("Subject").startsWith("RE:"))
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }
                    if (bundle.getInt("ForwordReplyReplyAll") == 1) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying to ALL");
                        StringBuilder stringBuilderTo = new StringBuilder("").append(bundle.getString("From")).append(",");

                        String arrCC[] = bundle.getString("CC").split(",");

                        StringBuilder stringBuilderCC = new StringBuilder("");
                        String arrTo[] = bundle.getString("To").split(",");
                        for (String strTO : arrTo) {
                            String strTONew = strTO.trim();
                            if (!strTONew.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim()) && strTONew.length() > 1) {
                                stringBuilderCC.append(strTONew).append(",");
                            }
                        }
                        if (arrCC != null && arrCC.length > 0) {
                            for (String strCC : arrCC) {
                                strCC = strCC.trim();
                                if (!strCC.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim()) && strCC.length() > 1) {
                                    stringBuilderCC.append(strCC).append(",");
                                }
                            }
                        }

                        mMultiAutoCompletTextViewTO.setText(stringBuilderTo);
                        mMultiAutoCompleteTextViewCC.setText(stringBuilderCC);
                        if (!bundle.getString("Subject").startsWith("RE:"))
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }
                    if (bundle.getInt("ForwordReplyReplyAll") == 2) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are forwarding");
                        if (!bundle.getString("Subject").startsWith("FW:"))
                            mEditTextSubject.setText("FW:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }

                    String strEmailSignature = app.fnGetEmailBodySignature(1);
                    if (strEmailSignature == null)
                        strEmailSignature = "";
                    StringBuilder html = new StringBuilder();
                    html.append("<div style=\"text-align: left;\">");
                    if (strEmailSignature != null && strEmailSignature.length() > 0)
                        html.append(strEmailSignature);
                    else {
                        html.append("                                        <br><br>");
                    }
                    html.append("<hr/>");
                    html.append("<b>" + getString(R.string.from) + "</b>" + escapeText(bundle.getString("From")) + "<br>");
                    html.append("<b>" + getString(R.string.sent) + "</b>" + escapeText(bundle.getString("Sent")) + "<br>");
                    html.append("<b>" + getString(R.string.to) + "</b>" + escapeText(bundle.getString("To")) + "<br>");
                    mailSenton = bundle.getString("Sent").toString();
                    if ((bundle.getString("CC") != null) && bundle.getString("CC").toString().trim().length() > 0) {
                        html.append("<b>" + getString(R.string.cc) + "</b>" + escapeText(bundle.getString("CC")) + "<br>");
                    }
                    if (bundle.getString("HtmlBody") != null && bundle.getString("HtmlBody").length() > 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Html Body");
                        String strBody = app.readFromFile(ActivityEmailComposer.this.getApplicationInfo().dataDir + "/AttachmentsForDraft/" + "telnobex.html");
                        strBody = strBody + "<br>" + bundle.getString("HtmlBody");

                        strBody = strBody.replaceAll("(?s)<!--.*?-->", "");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Setting html body to text field body");
                        html.append("<b>" + getString(R.string.subject) + "</b>" + escapeText(bundle.getString("Subject")) + "</div><br><br>");
                        mailSubject = bundle.getString("Subject").toString();
                        mEditor.setHtml(html.toString() + strBody);

                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                        html.append(getString(R.string.subject) + escapeText(bundle.getString("Subject")) + "<br>" + escapeText(bundle.getString("Body")));
                        mEditor.setHtml(html.toString());
                    }

                    mEditor.requestFocus();
                }

            } else {
                TelnobexDataSource dataSource = new TelnobexDataSource(ActivityEmailComposer.this);
                dataSource.open();

                Draft draft = dataSource.getDraft(app.mLastLoginId);
                if (draft != null && draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                    isDraft = true;
                    mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId().toString());
                    mMultiAutoCompletTextViewTO.setText(draft.getTo());
                    mMultiAutoCompleteTextViewCC.setText(draft.getCC());
                    mEditTextSubject.setText(draft.getSubject());
                    mEditor.setHtml(draft.getMessage().toString());

                    try {
                        {
                            if (app.mObjGxk.getGXK().muserList.size() > 0) {
                                app.mObjGxk.getGXK().muserList.get(0).setEmailId(draft.getFrom());
                                app.mObjGxk.getGXK().muserList.get(0).setOO(draft.getOwner());
                                originalSender = draft.getOwner();
                                app.mObjGxk.getGXK().muserList.get(0).setBRF(draft.getBRF());
                                RMS_Auth = draft.getBRF();
                                app.mObjGxk.getGXK().muserList.get(0).setGXKID(draft.getGxkid());
                            } else {
                                TelnobexUser user = new TelnobexUser();
                                user.setEmailId(draft.getFrom());
                                user.setOO(draft.getOwner());
                                originalSender = draft.getOwner();
                                user.setBRF(draft.getBRF());
                                RMS_Auth = draft.getBRF();
                                user.setGXKID(draft.getGxkid());
                                if (user.getEmailId().length() > 0)
                                    app.mObjGxk.getGXK().muserList.add(user);
                            }
                            mailEditFor = draft.getEditFor();
                            mailSenton = draft.getSenton();
                            mailSubject = draft.getSubject();
                            if (draft.getClassification().length() > 0) {
                                for (int i = 0; i < lstClassifyType.size(); i++) {
                                    if (lstClassifyType.get(i).getStrName().equals(draft.getClassification())) {
                                        classifySelectedId = i;
                                        strClassificationFromEmailChain = draft.getClassificationChain();
                                        break;
                                    }
                                }
                            }


                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                    }
                    String strAttachments = draft.getAttachments();
                    if (strAttachments != null && strAttachments.length() > 0) {
                        String[] details = strAttachments.split("<#-SEP#->");
                        ArrayList<String> list = new ArrayList<>();
                        for (String str : details) {
                            list.add(str.trim());
                        }
                        if (list.size() > 0) {
                            mArrAttachments = list;
                        }
                    }

                } else {
                    mEditor.setHtml(app.fnGetEmailBodySignature(0));
                }
                dataSource.close();
            }
            {
                for (KIdentity kIdentity : (ArrayList<KIdentity>) app.mObjGxk.getIdentities()) {
                    if (kIdentity.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                        app.mCurrentSelectedIdentity = kIdentity;
                        break;
                    }
                }
            }
            // Select the classification from the email chain; if it does not allow
            // downgrading, drop the entries that follow it
            if (strClassificationFromEmailChain.length() > 0) {
                boolean bLowerClassSelected = false;
                for (int i = 0; i < lstClassifyType.size(); i++) {
                    pojo_Classification pojo_classification = lstClassifyType.get(i);
                    if (pojo_classification.getStrName().equals(strClassificationFromEmailChain)) {
                        if (!pojo_classification.isbAllowDown()) {
                            bLowerClassSelected = true;
                        }
                        classifySelectedId = i;
                    } else if (bLowerClassSelected) {
                        lstClassifyType.remove(i);
                        i--;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
        }
    }

    private static String escapeText(String text) {
        return Html.escapeHtml(String.valueOf(text));
    }

}
