package com.telnobex.galaxkeyandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telnobex.galaxkeyandroid.Utility.ConnectionUtils;
import com.telnobex.galaxkeyandroid.adapter.SignatureAdapter;
import com.telnobex.galaxkeyandroid.canvas.FieldView;
import com.telnobex.galaxkeyandroid.canvas.PageLayout;
import com.telnobex.galaxkeyandroid.canvas.PageView;
import com.telnobex.galaxkeyandroid.common.AppLog;
import com.telnobex.galaxkeyandroid.common.ConsentRecord;
import com.telnobex.galaxkeyandroid.common.SignConstants;
import com.telnobex.galaxkeyandroid.model.signing.DocumentMetadata;
import com.telnobex.galaxkeyandroid.model.signing.PageRatio;
import com.telnobex.galaxkeyandroid.model.signing.SignatureListItem;
import com.telnobex.galaxkeyandroid.model.signing.SignerInfo;
import com.telnobex.galaxkeyandroid.model.signing.StampInfo;
import com.telnobex.galaxkeyandroid.model.signing.StoredSignature;
import com.telnobex.galaxkeyandroid.storage.AccountSecurityManager;
import com.telnobex.galaxkeyandroid.task.LoadDocumentTask;
import com.telnobex.galaxkeyandroid.task.PlaceholderDataTask;
import com.telnobex.galaxkeyandroid.task.SubmitSignTask;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.otaliastudios.zoom.ZoomLayout;

import util.security.crypto.CryptoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahChronology;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Screen where the signer reviews a document's pages, fills the sign, initials and stamp
 * placeholders assigned to the current account, and submits, declines or rejects consent. It
 * implements the listener interfaces of PageView and the three tasks, so those call back into it.
 * Every exit path sets an Intent extra "signStatus": 1 together with "docReferenceNo" when the
 * document is treated as signed, and 0 in all other cases.
 */
public class ActivityESDocCanvas extends AppCompatActivity implements PageView.PageViewListener, LoadDocumentTask.Listener, PlaceholderDataTask.Listener, SubmitSignTask.Listener {
    String logTag = getClass().getName();
    TelnobexApp app;
    AccountSecurityManager signatureStore;

    DocumentMetadata document;
    ArrayList<ArrayList<PageLayout>> pageCanvases;
    ArrayList<PageRatio> pageRatios;
    LoadDocumentTask loadDocumentTask;
    PlaceholderDataTask placeholderTask;

    LinearLayout pageContainer;
    ZoomLayout zoomLayout;
    TextView messageView;
    ProgressBar progressBar;
    LinearLayout progressLayout;
    float screenWidth;
    float screenHeight;

    public static float zoomScale = 1;

    String esToken;
    String signerRef;
    String dateStamp = "";
    String englishDate = "";
    String arabicDate = "";
    String signerNameText;
    String signerEmailText;
    String signerTitleText;
    String signerCompanyText;
    String signerLocationText;
    public static Bitmap signBitmap;
    public static Bitmap initialsBitmap;
    public static Bitmap stampBitmap;
    public static boolean companyStampEnabled;
    MenuItem nextItem;
    MenuItem signItem;
    MenuItem stampItem;
    MenuItem declineItem;
    MenuItem compStampItem;
    CheckBox companyStampCheckBox;
    public static Point stampDefaultSize = new Point(60, 60);
    String signBase64;
    String initialsBase64;
    String stampBase64;
    public static int signatureCount = 0;

    Snackbar connectionSnackbar;

    private int signableFieldCount = 0;
    private int pendingCount = 0;
    boolean consentAccepted = false;

    /**
     * consentAccepted mirrors the terms box, so the next consent dialog starts in the same state.
     */
    private void updateAcceptButton(Button acceptButton, CompoundButton checkBox, boolean isChecked) {
        consentAccepted = isChecked;
        acceptButton.setEnabled(isChecked);
    }

    @Override
    public void onBackPressed() {
        confirmDiscardAndExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_es_doc_canvas);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(null);

        pageContainer = findViewById(R.id.parentLayout);
        zoomLayout = findViewById(R.id.zoomLayout);
        progressBar = findViewById(R.id.progress);
        messageView = findViewById(R.id.tv_message);
        progressLayout = findViewById(R.id.layoutProgress);

        zoomLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // Initialize shared resources once per activity.
        app = (TelnobexApp) getApplicationContext();
        signatureStore = new AccountSecurityManager(this);
        pageCanvases = new ArrayList<>();

        // Document metadata supplied by the launching activity.
        document = new DocumentMetadata();
        String documentMetadata = getIntent().getStringExtra("metadata");
        document.parse(documentMetadata);
        setToolbarTitle(document.getDocumentName());

        // Load the document once the default sign and stamp are downloaded; otherwise wait for them.
        if (TelnobexApp.defaultSignDownloaded && TelnobexApp.defaultStampDownloaded) {
            AppLog.log(logTag + ": Default sign and stamp downloaded ready to initiate document");
            messageView.setText(getResources().getString(R.string.loading_doc));
            // Kick off the document intake task.
            loadDocumentTask = new LoadDocumentTask(this);
            loadDocumentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document.getDocumentId(), app.userId,
                    document.getReferenceNo(), TelnobexApp.accountSettings.getServerAddress(), document.getSigningOrder());
        } else {
            AppLog.log(logTag + ": Default sign and stamp downloaded in progress. waiting for finish download");
            messageView.setText(getResources().getString(R.string.waiting_default_sign_stamp));
            // The wait runs on its own thread so onCreate can return and the waiting message can
            // show.
            new Thread(this::waitForDefaultsThenLoad).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.doc_canvas, menu);
        return true;
    }

    /**
     * Running tasks are cancelled with interruption allowed before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        // Halt tasks
        try{
            if(loadDocumentTask != null)
                loadDocumentTask.cancel(true);
            if(placeholderTask != null)
                placeholderTask.cancel(true);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
        super.onDestroy();
    }

    /**
     * Without authentication no menu action runs, and the login screen opens instead.
     */
    @Override
    @SuppressLint({"NonConstantResourceId", "UseCompatLoadingForDrawables"})
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(!app.isAuthenticated()){
            openAuthentication();
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_start_next_done:
                onStartNextDone();
                break;
            case R.id.action_sign:
                showSignOrStampPicker(SignConstants.SIGN);
                break;
            case R.id.action_stamp:
                showSignOrStampPicker(SignConstants.STAMP);
                break;
            case R.id.action_decline:

                LayoutInflater inflater = (LayoutInflater)getSystemService(  Context.LAYOUT_INFLATER_SERVICE );
                View alertLayout = inflater.inflate(R.layout.alertview_decline, null);
                final TextInputEditText txtDecline = alertLayout.findViewById(R.id.txtInputEdittext);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.decline_doc_alert_title));
                alert.setView(alertLayout);

                // Null listeners are used here. The real handlers are attached after show() and
                // replace the default behaviour, so a click closes the dialog only when a handler
                // calls cancel().
                alert.setPositiveButton(android.R.string.ok, null);
                alert.setNegativeButton(android.R.string.cancel, null);

                AlertDialog decisionDialog = alert.create();
                decisionDialog.setCanceledOnTouchOutside(true);
                decisionDialog.setIcon(R.mipmap.ic_launcher);
                decisionDialog.show();
                setDialogFullWidth(decisionDialog);

                // getButton returns a button only after show(). The weight change makes the
                // buttons share the row.
                Button posButtonDoc = decisionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams posParams = (LinearLayout.LayoutParams)posButtonDoc.getLayoutParams();
                posParams.weight = 10.0f;
                posButtonDoc.setLayoutParams(posParams);
                posButtonDoc.setOnClickListener(view -> submitDecline(txtDecline, decisionDialog, view));

                Button negButtonDoc = decisionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negParams = (LinearLayout.LayoutParams)negButtonDoc.getLayoutParams();
                negParams.weight = 10.0f;
                negButtonDoc.setLayoutParams(negParams);

                negButtonDoc.setOnClickListener(view -> decisionDialog.cancel());

                break;

            // Up navigation
            case android.R.id.home:
                confirmDiscardAndExit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitDecline(TextInputEditText txtDecline, AlertDialog decisionDialog, View view) {
        if(ConnectionUtils.isConnected(this,true)){
            // The stamp size is sent as a decimal string. A width of 60 becomes "60.0". The
            // decline reason is the last argument. requireNonNull throws if the input field has no
            // text object.
            new SubmitSignTask(this,"Declined",null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TelnobexApp.accountSettings.getServerAddress(), document.getReferenceNo(),
                    esToken, document.getDocumentId(), app.userId, signBase64, initialsBase64, stampBase64, "Declined","", signerRef,
                    dateStamp, arabicDate, englishDate, signerNameText, signerEmailText, signerTitleText,
                    signerCompanyText, signerLocationText,String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.x))),
                    String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.y))),String.valueOf(companyStampEnabled),
                    Objects.requireNonNull(txtDecline.getText()).toString());
        }
        // The dialog closes even when there is no connection and nothing was sent.
        decisionDialog.cancel();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught and logged here. Registration happens again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (connectivityReceiver!= null) {
                unregisterReceiver(connectivityReceiver);
            }
            if (restrictionsReceiver != null) {
                unregisterReceiver(restrictionsReceiver);
            }
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    /**
     * This runs each time the menu is prepared. It refreshes the cached MenuItem fields, which
     * other methods null-check because they stay null until the first call. It also resets
     * companyStampEnabled to false every time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        nextItem = menu.findItem(R.id.action_start_next_done);
        compStampItem = menu.findItem(R.id.action_comp_stamp);
        signItem = menu.findItem(R.id.action_sign);
        stampItem = menu.findItem(R.id.action_stamp);
        declineItem = menu.findItem(R.id.action_decline);
        // Both companyStampCheckBox and compStampItem are set here, so setMenuItemsVisible can use
        // compStampItem whenever the check box is non-null.
        companyStampCheckBox = (CheckBox) menu.findItem(R.id.action_comp_stamp).getActionView();
        companyStampCheckBox.setText(getResources().getString(R.string.company_stamp_menu).toUpperCase());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            companyStampCheckBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        }
        companyStampCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onCompanyStampToggled(buttonView, isChecked);
        });

        // Avoid showing menu items before stage is ready.
        setMenuItemsVisible(false);
        StoredSignature storedSignature = signatureStore.getDefaultSignature(app.userId);
        // The company-stamp check box is shown only when a default stamp exists and its company
        // stamp is empty. In every case the option starts unchecked.
        if (storedSignature.getStamp() != null) {
            if(!TextUtils.isEmpty(storedSignature.getCompanyStamp())){
                companyStampEnabled = false;
                companyStampCheckBox.setVisibility(View.GONE);
            }else{
                companyStampEnabled = false;
                companyStampCheckBox.setVisibility(View.VISIBLE);
            }
        }else{
            companyStampEnabled = false;
            companyStampCheckBox.setVisibility(View.GONE);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            androidx.appcompat.app.g_2.H(TelnobexApp.themeMode);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(restrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    /**
     * Each connectivity change refreshes the offline bar. The receiver is registered in onResume
     * and removed in onPause.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionSnackbar();
        }
    };

    /**
     * When application restrictions change, they are applied to the app again.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final TelnobexApp gApp = (TelnobexApp) context.getApplicationContext();
            gApp.applyRestrictions();
        }
    };

    /**
     * A connection type of 0 shows an indefinite bar. Any other type dismisses the last bar
     * created.
     */
    private void updateConnectionSnackbar() {

        int netType = ConnectionUtils.getConnectionType(this);
        if (netType == 0) {
            connectionSnackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
            View sbView = connectionSnackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.yellow_msg));
            textView.setGravity(Gravity.CENTER);
            connectionSnackbar.show();
        } else {
            if (connectionSnackbar != null)
                connectionSnackbar.dismiss();
        }
    }

    /**
     * message must not be null. A server reply of "Command not recognised" is shown as the
     * server-not-supported text. The pages are hidden, and the message and icon take their place.
     */
    @Override
    public void showMessage(String message) {
        if (message.equalsIgnoreCase("Command not recognised") || message.contains("Command not recognised")) {
            message = getResources().getString(R.string.server_not_support);
        }
        zoomLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        setMenuItemsVisible(false);
        zoomLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_es_doc, 0, 0);
        messageView.setCompoundDrawablePadding(10);
    }

    /**
     * The parameter is the XML returned by LoadDocumentTask. Inside parseDocumentXml, "document"
     * refers to this XML node, and "this.document" refers to the metadata parsed in onCreate.
     */
    @Override
    public void onDocumentParsed(Node document) {
        parseDocumentXml(document);
    }

    /**
     * This may be called from another thread, so the redraw is posted to the UI thread.
     */
    @Override
    public void onPageInvalidate(int pageNumber) {
        runOnUiThread(() -> invalidatePage(pageNumber));
    }

    /**
     * Called once for each field the signer fills (true) or clears (false). pendingCount is
     * compared with signableFieldCount, which addPageView sums over every page. Equality means
     * every sign, initials and stamp placeholder is filled.
     */
    @Override
    public void updatePendingState(boolean isAddPending) {
        try {
            if (isAddPending) {
                pendingCount++;
                if (nextItem != null) {
                    // For example, with 3 signable fields the titles after each added field read
                    // Next, Next, Done.
                    if (pendingCount == signableFieldCount) {
                        nextItem.setTitle(getResources().getString(R.string.done_menu));
                    } else {
                        nextItem.setTitle(getResources().getString(R.string.next_sign_menu));
                    }
                }

                // Disable sign/stamp menu items once a placeholder has been filled.
                if (TelnobexApp.accountSettings.signEnabled && TelnobexApp.accountSettings.stampEnabled) {
                    if (signItem != null) {
                        signItem.setEnabled(false);
                    }
                    if (stampItem != null) {
                        stampItem.setEnabled(false);
                    }
                }
            } else {
                // Removing a field goes back to Done only when the count still equals the total.
                // At zero the title returns to Start and sign/stamp are enabled again. Any other
                // value shows Next.
                pendingCount--;
                if (nextItem != null) {
                    if (pendingCount == signableFieldCount) {
                        nextItem.setTitle(getResources().getString(R.string.done_menu));
                    } else if (pendingCount == 0) {
                        // When the pending state unwinds to zero, reset the menu and re-enable sign/stamp.
                        nextItem.setTitle(getResources().getString(R.string.start_menu));

                        // Keep sign/stamp menu items re-enabled only when both supported.
                        if (TelnobexApp.accountSettings.signEnabled && TelnobexApp.accountSettings.stampEnabled) {
                            if (signItem != null) {
                                signItem.setEnabled(true);
                            }
                            if (stampItem != null) {
                                stampItem.setEnabled(true);
                            }
                        }
                    } else {
                        nextItem.setTitle(getResources().getString(R.string.next_sign_menu));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    /**
     * The reference is added to signedDocuments before the dialog appears. OK finishes with status
     * 1.
     */
    @Override
    public void showSignError(String message) {
        TelnobexApp.signedDocuments.add(document.getReferenceNo());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.telnobex));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, this::finishWithSigned)
                .setCancelable(false)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * OK finishes only when the message is the already-signed text, and that path returns status
     * 1. Any other message simply closes and the screen stays.
     */
    @Override
    public void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.telnobex));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> onAlreadySignedOk(message, dialog, which))
                .setCancelable(false)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    // Transition the activity into document-view mode once parsing completes.
    private void showDocumentView() {
        zoomLayout.setVisibility(View.VISIBLE);
        pageContainer.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        setToolbarTitle(null);
        setMenuItemsVisible(true);
    }

    // Reconstruct every placeholder from the XML manifest and start the page task.
    private void parseDocumentXml(Node document) {
        try {
            // signatureCount is static, so it is reset on every parse to keep a previous screen's
            // value from carrying over.
            signatureCount = 0;

            TelnobexApp app = (TelnobexApp) getApplicationContext();
            XPath xPath =  XPathFactory.newInstance().newXPath();

            CryptoHelper cryptoHelper = new CryptoHelper();

            // The stored stamp size replaces the 60 by 60 default before anything reads it.
            stampDefaultSize = signatureStore.getStampSize(app.userId);
            SignerInfo mySigner = null;

            // Resolve the encrypted ES token.
            Node tokenNode = (Node) xPath.evaluate("//gwp_data//es_token", document, XPathConstants.NODE);
            // The token is read as raw text here and replaced below only if it decodes and
            // decrypts. Otherwise the raw text is what gets sent.
            esToken = tokenNode.getTextContent();

            // A signer reference in the account settings takes precedence. The matched signer's
            // own reference is used only when that setting is empty.
            if(TelnobexApp.accountSettings != null){
                if(!TextUtils.isEmpty(TelnobexApp.accountSettings.getSignerReference())) {
                    signerRef = TelnobexApp.accountSettings.getSignerReference();
                }
            }

            // Match the current account to one of the declared signers.
            List<SignerInfo> signersInfo = this.document.getSigners();
            // The comparison ignores case. When no signer matches, mySigner stays null, signerRef
            // may stay null, and the signer name, email, title, company and location fields are
            // skipped.
            for (SignerInfo signerInfo: signersInfo) {
                if (signerInfo.getSignerId().equalsIgnoreCase(app.userId)) {
                    mySigner = signerInfo;
                    break;
                }
            }
            if(TextUtils.isEmpty(signerRef) && mySigner != null){
                signerRef = mySigner.getReference();
            }

            // Decrypt the wrapped ES token.
            if (!TextUtils.isEmpty(esToken)) {
                byte[] encryptedBuffer = Base64.decode(esToken, Base64.NO_WRAP);
                if (encryptedBuffer != null) {
                    byte[] decryptedBuffer = cryptoHelper.decrypt(encryptedBuffer, "REPLACE_WITH_KEY");
                    if (decryptedBuffer != null) {
                        // When decryption returns null, esToken keeps the Base64 text read from
                        // the XML.
                        esToken = new String(decryptedBuffer, StandardCharsets.UTF_8);
                    }
                }
            }

            // Decode the page-ratio metadata used to overlay placeholders on the rendered pages.
            pageRatios = new ArrayList<>();
            Node pageRatioNode = (Node) xPath.evaluate("//gwp_data//page_ratio", document, XPathConstants.NODE);
            String pageRatioEncrypted = pageRatioNode.getTextContent();
            if (!TextUtils.isEmpty(pageRatioEncrypted)) {
                byte[] encryptedBuffer = Base64.decode(pageRatioEncrypted, Base64.NO_WRAP);
                if (encryptedBuffer != null) {
                    byte[] decryptedBuffer = cryptoHelper.decrypt(encryptedBuffer, "REPLACE_WITH_KEY");
                    if (decryptedBuffer != null) {
                        String pageRatioDecrypted = new String(decryptedBuffer,  StandardCharsets.UTF_8);
                        // The decrypted value holds three "%#"-separated sections of comma lists
                        // matched by index: image names, heights and page numbers. For example,
                        // "image1.png,image2.png%#1400.0,1380.5%#1,2" yields two PageRatio
                        // entries.
                        String[] ratios = pageRatioDecrypted.split("%#");

                        // Any other section count leaves pageRatios empty, so no pages are built.
                        if(ratios.length == 3){
                            // Re-hydrate each page's image name, height, and declared page number.

                            String[] paths = ratios[0].split(",");
                            String[] heights = ratios[1].split(",");
                            String[] pageNums = ratios[2].split(",");

                            // The paths list sets the count. Shorter height or page lists throw
                            // ArrayIndexOutOfBoundsException, which reaches the outer catch and
                            // abandons the parse.
                            for (int i = 0; i < paths.length; i++) {
                                PageRatio pageRatio = new PageRatio();
                                pageRatio.setImageName(paths[i]);
                                pageRatio.setHeight(Double.parseDouble(heights[i]));
                                pageRatio.setPageNumber(Integer.parseInt(pageNums[i]));
                                pageRatios.add(pageRatio);
                            }
                        }
                    }
                }
            }

            // Start the page task with the decoded page ratios.
            placeholderTask = new PlaceholderDataTask(this,pageRatios);
            // The placeholder task starts before the placeholder data below is parsed. It receives
            // the page ratios decoded just above.
            placeholderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.document.getDocumentId(), esToken,
                    this.document.getReferenceNo(), this.document.getPageInfo());

            ArrayList<StampInfo> stamps = new ArrayList<>();

            // Expand the placeholder-data blob into per-signer stamp coordinates and text payloads.
            Node stampDataNode = (Node) xPath.evaluate("//gwp_data//placeholder_data", document, XPathConstants.NODE);
            String stampDataEncrypted = stampDataNode.getTextContent();
            if (!TextUtils.isEmpty(stampDataEncrypted)) {
                byte[] encryptedBuffer = Base64.decode(stampDataEncrypted, Base64.NO_WRAP);
                if (encryptedBuffer != null) {
                    byte[] decryptedBuffer = cryptoHelper.decrypt(encryptedBuffer, "REPLACE_WITH_KEY");
                    if (decryptedBuffer != null) {
                        String stampDataDecrypted = new String(decryptedBuffer, StandardCharsets.UTF_8);
                        if(!TextUtils.isEmpty(stampDataDecrypted)) {
                            InputSource signingXml = new InputSource(new StringReader(stampDataDecrypted));
                            Node signingInfo = (Node) xPath.evaluate("//SigningInfo", signingXml, XPathConstants.NODE);
                            // A path starting with "//" searches from the root of the parsed
                            // document, so every StampInfo element matches, not only those under
                            // signingInfo.
                            NodeList stampList = (NodeList) xPath.evaluate("//StampInfo", signingInfo, XPathConstants.NODESET);
                            for (int i= 0; i < stampList.getLength(); i++) {
                                Node stampNode = stampList.item(i);
                                // Child nodes are read in document order. A SignatoryId must come
                                // before the other values, because they are stored only after the
                                // signatory is set. Any value that precedes it is ignored.
                                NodeList stampValues = stampNode.getChildNodes();
                                StampInfo stamp = new StampInfo();
                                for (int j = 0; j < stampValues.getLength(); j++) {
                                    Node stampValue = stampValues.item(j);
                                    String nodeName = stampValue.getNodeName();
                                    String textContent = stampValue.getTextContent();
                                    // The match against the current user ignores case. A
                                    // SignatoryId for another user stops reading this StampInfo,
                                    // and since its signatory stays empty it is dropped below.
                                    if (nodeName.equalsIgnoreCase("SignatoryId")) {
                                        if (textContent.equalsIgnoreCase(app.userId)) {
                                            stamp.setSignatoryId(textContent);
                                        } else {
                                            // Skip placeholders assigned to other signers.
                                            break;
                                        }
                                    } else {
                                        if(!TextUtils.isEmpty(stamp.getSignatoryId())){
                                            if(nodeName.equalsIgnoreCase("XAxis")){
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    // Empty values keep the StampInfo defaults. Text
                                                    // that does not parse throws a
                                                    // NumberFormatException, which reaches the outer
                                                    // catch and stops the whole parse, so no pages are
                                                    // built.
                                                    stamp.setXAxis(Double.parseDouble(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("YAxis")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setYAxis(Double.parseDouble(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("Width")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setWidth(Integer.parseInt(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("Height")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setHeight(Integer.parseInt(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("Ratio")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setRatio(Double.parseDouble(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("Page")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setPage(Integer.parseInt(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("StampType")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setStampType(textContent);
                                                }
                                            }else if (nodeName.equalsIgnoreCase("FontSize")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setFontSize(Integer.parseInt(textContent));
                                                }
                                            }else if (nodeName.equalsIgnoreCase("FontColor")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setFontColor(textContent);
                                                }
                                            }else if (nodeName.equalsIgnoreCase("FontText")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setFontText(textContent);
                                                }
                                            }else if (nodeName.equalsIgnoreCase("FontStyle")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setFontStyle(textContent);
                                                }
                                            }else if (nodeName.equalsIgnoreCase("FontWeight")) {
                                                if(!TextUtils.isEmpty(textContent)) {
                                                    stamp.setFontWeight(textContent);
                                                }
                                            }
                                        }
                                    }
                                }

                                if(!TextUtils.isEmpty(stamp.getSignatoryId())) {
                                    stamps.add(stamp);
                                }
                            }
                        }
                    }
                }
            }

            // If neither a default sign nor initials exist, block the workflow until setup is completed.
            StoredSignature signature = signatureStore.getDefaultSignature(app.userId);
            // The dialog does not stop the parse. Pages are still built behind it, and only its OK
            // button leaves the screen with status 0.
            if (TextUtils.isEmpty(signature.getSignature()) && TextUtils.isEmpty(signature.getInitials())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.telnobex));
                alertDialog.setMessage(getResources().getString(R.string.sign_stamp_init_not_conf));
                alertDialog.setNegativeButton("OK", this::onNotConfiguredOk)
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
            }

            // The sizes come from the system display metrics, not from this window's layout.
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            // Copied into an effectively final local so the worker lambda can capture it, because
            // mySigner is reassigned in the loop.
            SignerInfo finalMySigner = mySigner;

            // Drive page construction on a worker thread.
            new Thread(() -> buildPages(stamps, finalMySigner, signature)).start();

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    // Create each page container and register its placeholder objects before decorating the UI.
    private void addPageView(float pageWidth, float pageHeight, int pageNumber, ArrayList stamps, SignerInfo mySigner, StoredSignature signature, String basePath, PageRatio pageRatio) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)pageWidth, (int)pageHeight,0);
        // A single page has no margins. The first page has 10 below, the last has 10 above, and
        // inner pages have 10 on both sides, so adjacent pages are separated by 20. These rules
        // assume page numbers run from 1 to pageRatios.size().
        if(pageRatios.size() == 1){
            layoutParams.setMargins(0,0,0,0);
        }else if(pageNumber == 1){
            layoutParams.setMargins(0,0,0,10);  // top margin 0, bottom margin 10
        }else  if(pageNumber == pageRatios.size()){
            layoutParams.setMargins(0,10,0,0); // top margin 10, bottom margin 0
        }else{
            layoutParams.setMargins(0,10,0,10); // For page 2 to second last page
        }

        PageView pageView = new PageView(this);
        // The "page" + number tag lets a page view be looked up by its 1-based page number.
        pageView.setTag("page"+pageNumber);
        pageView.setLayoutParams(layoutParams);
        pageContainer.addView(pageView);
        ArrayList<FieldView> signFields = new ArrayList<>();
        for (Object obj : stamps) {
            StampInfo stamp = (StampInfo) obj;
            if(stamp.getPage() == pageNumber) {
                // The Hijri date strings are cached on first use, just like dateStamp.
                if (stamp.getStampType().equalsIgnoreCase(SignConstants.HIJRI_DATE_ARABIC)) {
                    if(TextUtils.isEmpty(arabicDate)) {
                        arabicDate = HijriDateHelper.formatArabic();
                    }
                    FieldView fv = new FieldView(arabicDate,
                            stamp.getFontSize(),
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());
                    signFields.add(fv);
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.HIJRI_DATE_ENGLISH)) {
                    if(TextUtils.isEmpty(englishDate)) {
                        englishDate = HijriDateHelper.formatEnglish(ActivityESDocCanvas.this);
                    }
                    FieldView fv = new FieldView(englishDate,
                            stamp.getFontSize(),
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());
                    signFields.add(fv);
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.DATE)) {
                    try {
                        // The date text is computed once and cached. Every date field, the decline
                        // and the submit all send the same string.
                        if(TextUtils.isEmpty(dateStamp)) {
                            // "dd-MMM-yyyy" uses the default locale, so the month abbreviation
                            // follows the device language.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

                            Calendar currentCal = Calendar.getInstance();
                            String dateString = sdf.format(currentCal.getTime());
                            Date date = sdf.parse(dateString);
                            if(date != null) {
                                dateStamp = sdf.format(date.getTime());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        AppLog.logException(ActivityESDocCanvas.this, logTag, e);
                    }

                    FieldView fv = new FieldView(dateStamp,
                            stamp.getFontSize(),
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());
                    signFields.add(fv);
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.REFERENCE)) {
                    // signerRef may still be null here if neither the settings nor a matching
                    // signer supplied one.
                    FieldView fv = new FieldView(signerRef,
                            stamp.getFontSize(),
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());
                    signFields.add(fv);
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGNER_NAME)) {
                    // Without a matching signer, no field is added at all, and the matching text
                    // stays null in the submission.
                    if(mySigner != null) {
                        signerNameText = mySigner.getDetails().getName();

                        FieldView fv = new FieldView(signerNameText,
                                stamp.getFontSize(),
                                stamp.getWidth(),
                                stamp.getHeight(),
                                (float) stamp.getXAxis(),
                                (float) stamp.getYAxis(),
                                stamp.getStampType());
                        signFields.add(fv);
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGNER_EMAIL)) {
                    if(mySigner != null) {
                        signerEmailText = mySigner.getDetails().getEmail();

                        FieldView fv = new FieldView(signerEmailText,
                                stamp.getFontSize(),
                                stamp.getWidth(),
                                stamp.getHeight(),
                                (float) stamp.getXAxis(),
                                (float) stamp.getYAxis(),
                                stamp.getStampType());
                        signFields.add(fv);
                    }
                }else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGNER_TITLE)) {
                    if(mySigner != null) {
                        signerTitleText = mySigner.getDetails().getTitle();

                        FieldView fv = new FieldView(signerTitleText,
                                stamp.getFontSize(),
                                stamp.getWidth(),
                                stamp.getHeight(),
                                (float) stamp.getXAxis(),
                                (float) stamp.getYAxis(),
                                stamp.getStampType());
                        signFields.add(fv);
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGNER_COMPANY)) {
                    if(mySigner != null) {
                        signerCompanyText = mySigner.getDetails().getCompany();

                        FieldView fv = new FieldView(signerCompanyText,
                                stamp.getFontSize(),
                                stamp.getWidth(),
                                stamp.getHeight(),
                                (float) stamp.getXAxis(),
                                (float) stamp.getYAxis(),
                                stamp.getStampType());
                        signFields.add(fv);
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGNER_LOCATION)) {
                    if(mySigner != null) {
                        signerLocationText = mySigner.getDetails().getLocation();

                        FieldView fv = new FieldView(signerLocationText,
                                stamp.getFontSize(),
                                stamp.getWidth(),
                                stamp.getHeight(),
                                (float) stamp.getXAxis(),
                                (float) stamp.getYAxis(),
                                stamp.getStampType());
                        signFields.add(fv);
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.SIGN)) {
                    FieldView placeholder = new FieldView(null,
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());

                    signFields.add(placeholder);

                    // Only sign, initials and stamp placeholders count toward signableFieldCount.
                    // The text fields are filled in automatically and never take part in the
                    // pending count.
                    signableFieldCount++;

                    // Only the first sign placeholder loads the default signature. Later
                    // placeholders and later pages reuse signBase64 and signBitmap unless the user
                    // picks another one from the menu.
                    if (TextUtils.isEmpty(signBase64)) {
                        signBase64 = signature.getSignature();
                        if (!TextUtils.isEmpty(signBase64)) {
                            signBitmap = decodeBase64Bitmap(signBase64);
                        }
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.INITIALS)) {
                    FieldView placeholder = new FieldView(null,
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());

                    signFields.add(placeholder);
                    signableFieldCount++;

                    if (TextUtils.isEmpty(initialsBase64)) {
                        initialsBase64 = signature.getInitials();
                        if (!TextUtils.isEmpty(initialsBase64)) {
                            initialsBitmap = decodeBase64Bitmap(initialsBase64);
                        }
                    }
                } else if (stamp.getStampType().equalsIgnoreCase(SignConstants.STAMP)) {
                    FieldView placeholder = new FieldView(null,
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());

                    signFields.add(placeholder);
                    signableFieldCount++;

                    if (TextUtils.isEmpty(stampBase64)) {
                        stampBase64 = signature.getStamp();
                        if (!TextUtils.isEmpty(stampBase64)) {
                            stampBitmap = decodeBase64Bitmap(stampBase64);
                        } else {
                            // With no stored stamp, a built-in image is encoded as a PNG Base64
                            // string so that stampBase64 is not empty when the document is
                            // submitted.
                            try {
                                stampBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_stamp);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                stampBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                stampBase64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                                bos.close();
                            }catch (Exception e){
                                e.printStackTrace();
                                AppLog.logException(ActivityESDocCanvas.this, logTag, e);
                            }
                        }
                    }
                }else{
                    // Unrecognised types still get an empty placeholder, but they do not count
                    // toward signableFieldCount.
                    FieldView placeholder = new FieldView(null,
                            stamp.getWidth(),
                            stamp.getHeight(),
                            (float) stamp.getXAxis(),
                            (float) stamp.getYAxis(),
                            stamp.getStampType());

                    signFields.add(placeholder);

                }
            }
        }

        ArrayList<PageLayout> canvases = new ArrayList<>();
        // For example, reference "R1" and image "image1.png" give
        // <dataDir>/ESDocuments/R1/image1.png. onStartNextDone checks this file before scrolling
        // to a field on the page.
        String iPath = basePath + document.getReferenceNo() + "/" + pageRatio.getImageName();
        PageLayout pageLayout = new PageLayout(null, iPath, pageWidth, pageHeight, signFields);

        canvases.add(pageLayout);
        // Each page contributes a list holding exactly one PageLayout.
        pageCanvases.add(canvases);

        // The page total is passed so the page view knows how many pages exist.
        pageView.setPage(pageLayout, pageRatios.size());
        pageView.render();
    }

    private void buildPages(ArrayList stamps, SignerInfo mySigner, StoredSignature signature) {
        try {
            String basePath = getApplicationInfo().dataDir + "/ESDocuments/";
            for (PageRatio pageRatio : pageRatios) {
                // The page number comes from the image name, not from the page-number section.
                // "image3.png" has its extension removed and "image" stripped, giving 3. A name
                // that does not reduce to an integer throws, ends the loop, and showDocumentView
                // is never queued.
                int pageNumber = Integer.parseInt(pageRatio.getImageName().substring(0, pageRatio.getImageName().lastIndexOf(".")).replace("image", ""));

                // Every page takes the full display width. The stored height is used directly as
                // the page height in pixels.
                float width = screenWidth;
                float height = pageRatio.getHeight();
                // runOnUiThread from this worker thread posts to the main queue in order. As a
                // result, pages are added in pageRatios order, and showDocumentView, posted last,
                // runs after every page view exists.
                runOnUiThread(() -> {
                    // Add the page view on the UI thread.

                    addPageView(width, height, pageNumber, stamps, mySigner, signature, basePath, pageRatio);
                });
            }

            // Reveal the document once every page has been queued.
            runOnUiThread(this::showDocumentView);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    /**
     * With filled fields pending, leaving needs confirmation. Otherwise the screen finishes with
     * status 0.
     */
    private void confirmDiscardAndExit() {
        if(pendingCount > 0){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.telnobex));
            alertDialog.setMessage(getResources().getString(R.string.discard_signing_changes));
            alertDialog.setPositiveButton("Yes", this::onDiscardConfirmed)
                    .setNegativeButton("No", (dialog, which) -> {
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }else{
            Intent result = new Intent();
            result.putExtra("signStatus", 0);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void onAlreadySignedOk(String message, DialogInterface dialog, int which) {
        if (message.equalsIgnoreCase(getResources().getString(R.string.document_already_signed))) {
            Intent result = new Intent();
            result.putExtra("signStatus", 1);
            result.putExtra("docReferenceNo", document.getReferenceNo());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void finishWithSigned(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra("signStatus", 1);
        result.putExtra("docReferenceNo", document.getReferenceNo());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Window attributes are copied and applied after show(), so the dialog spans the full screen
     * width.
     */
    private static void setDialogFullWidth(Dialog dialog){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    private void onStorageFullOk(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra("signStatus", 0);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * This may be called off the UI thread, so the dialog is posted to it.
     */
    @Override
    public void onStorageFull() {
        runOnUiThread(this::showStorageFullDialog);
    }

    private void showStorageFullDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.storage_full_title));
        alertDialog.setMessage(getResources().getString(R.string.storage_full));
        alertDialog.setPositiveButton("OK", this::onStorageFullOk)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .show();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra("signStatus", 0);
        setResult(RESULT_OK, result);
        finish();
    }

    private void setToolbarTitle(String title) {
        if(getSupportActionBar() != null) {
            getSupportActionBar().z(title);
            getSupportActionBar().s(true);
            getSupportActionBar().t(true);
        }
    }

    /**
     * Sign and stamp stay hidden whenever the account settings disable them, whatever the value of
     * visible.
     */
    private void setMenuItemsVisible(boolean visible) {
        if (nextItem != null) {
            nextItem.setVisible(visible);
        }
        if (TelnobexApp.accountSettings.signEnabled) {
            if (signItem != null) {
                signItem.setVisible(visible);
            }
        }else{
            if (signItem != null) {
                signItem.setVisible(false);
            }
        }

        if (TelnobexApp.accountSettings.stampEnabled) {
            if (stampItem != null) {
                stampItem.setVisible(visible);
            }
        }else{
            if (stampItem != null) {
                stampItem.setVisible(false);
            }
        }

        if (declineItem != null) {
            declineItem.setVisible(visible);
        }

        if(companyStampCheckBox != null) {
            if (visible) {
                companyStampCheckBox.setVisibility(View.VISIBLE);
            } else {
                companyStampCheckBox.setVisibility(View.GONE);
            }
            compStampItem.setVisible(visible);
        }
    }


    /**
     * Toggling without authentication opens the login screen and leaves companyStampEnabled
     * unchanged. A missing stamp is loaded or replaced by the built-in image, and then every page
     * is redrawn.
     */
    private void onCompanyStampToggled(CompoundButton buttonView, boolean isChecked) {
        if(app.isAuthenticated()) {
            companyStampEnabled = isChecked;

            if(TextUtils.isEmpty(stampBase64)) {
                stampBase64 = signatureStore.getDefaultSignature(app.userId).getStamp();
                if (!TextUtils.isEmpty(stampBase64)) {
                    stampBitmap = decodeBase64Bitmap(stampBase64);
                } else{
                    try {
                        stampBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_stamp);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        stampBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        stampBase64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                        bos.close();
                    }catch (Exception e){
                        e.printStackTrace();
                        AppLog.logException(ActivityESDocCanvas.this, logTag, e);
                    }
                }
            }
            for(int i1 = 0; i1 < pageContainer.getChildCount(); i1++){
                pageContainer.getChildAt(i1).invalidate();
            }
        }else{
            openAuthentication();
        }
    }

    public void openAuthentication(){
        Intent mainIntent = new Intent(this, ActivityAuthentication.class);
        mainIntent.putExtra("ShowEmailWriter", 4);
        startActivity(mainIntent);
    }

    private void onStartNextDone() {
        try {
            // The title of nextItem is the state of this button. Start and Next search for the
            // next empty field, and Done submits. updatePendingState sets these titles, so any
            // change to the title strings or to the pending counting changes what this button
            // does.
            if (nextItem.getTitle().equals(getResources().getString(R.string.start_menu)) || nextItem.getTitle().equals(getResources().getString(R.string.next_sign_menu))) {

                // Scroll to the next sign, initials or stamp placeholder that is not yet filled.
                boolean allSigned;

                allSigned = true;
                for (int index = 0; index < pageContainer.getChildCount(); index++) {
                    // Child index N of pageContainer and entry N of pageCanvases refer to the same
                    // page only because addPageView appends to both in the same call. Adding views
                    // to the container anywhere else breaks this lookup.
                    ArrayList<PageLayout> canvases = pageCanvases.get(index);
                    boolean fieldsFound = false;
                     for (PageLayout canvas : canvases) {
                        ArrayList<FieldView> fields = canvas.getFields();
                        for (int jIndex = 0; jIndex < fields.size(); jIndex++) {
                            FieldView fieldView = fields.get(jIndex);
                            if ((fieldView.getType().equalsIgnoreCase(SignConstants.SIGN) ||
                                    fieldView.getType().equalsIgnoreCase(SignConstants.INITIALS) ||
                                    fieldView.getType().equalsIgnoreCase(SignConstants.STAMP)) &&

                                    !fieldView.isSigned()) {

                                View layout = pageContainer.getChildAt(index);
                                File imageFile = new File(canvas.getImagePath());
                                if (imageFile.exists()) {
                                    nextItem.setTitle(getResources().getString(R.string.next_sign_menu));
                                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bitmapOptions);
                                    if (bitmap != null) {

                                        int originalWidth = bitmap.getWidth();
                                        int originalHeight = bitmap.getHeight();
                                        // The placeholder coordinates are in page-image pixels.
                                        // They are scaled by the ratio of the displayed page size
                                        // to the decoded bitmap size. For example, a page laid out
                                        // 1080 wide over a 540-pixel image gives a factor of 2.0,
                                        // so a field at x = 100 scrolls to 200.
                                        float widthCoe = canvas.getWidth() / originalWidth;
                                        float pdfX = (widthCoe * fieldView.getXAxis());

                                        float heightCoe = canvas.getHeight() / originalHeight;

                                        float Y;
                                        if(zoomLayout.getZoom() > zoomLayout.getMinZoom()) {

                                            Y = layout.getY() + (heightCoe * fieldView.getYAxis());
                                        }else{
                                            Y = layout.getY() + (heightCoe * fieldView.getYAxis());
                                        }


                                        Point point = new Point();
                                        point.set((int)pdfX, (int)Y);
                                        if(zoomLayout.getZoom() > zoomLayout.getMinZoom()) {
                                            zoomLayout.getEngine().moveTo(zoomLayout.getZoom(), pdfX, Y, true);

                                        }else{
                                            // At minimum zoom the target is moved up by half the
                                            // screen height so the field lands near the vertical
                                            // centre instead of at the top edge.
                                            float screenCenterY = Y - screenHeight / 2;
                                            zoomLayout.getEngine().moveTo(zoomLayout.getZoom(), pdfX, screenCenterY, true);

                                        }
                                        // Only the first unsigned sign, initials or stamp field is
                                        // scrolled to. The title stays Next, so the next tap runs
                                        // the same search again.
                                        return;
                                    }
                                } else {
                                    // The first unsigned field whose page image has not been
                                    // written to disk yet stops the search with a toast. It also
                                    // clears allSigned, so the button does not switch to Done
                                    // while pages are still loading.
                                    if (!fieldsFound) {
                                        Toast.makeText(this, getResources().getString(R.string.next_unloaded_placeholder), Toast.LENGTH_SHORT).show();
                                        allSigned = false;
                                        fieldsFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (fieldsFound) {
                            break;
                        }
                    }
                    if (fieldsFound) {
                        break;
                    }
                }

                // No unsigned field was found on any page, so the next tap submits.
                if (allSigned) {
                    nextItem.setTitle(getResources().getString(R.string.done_menu));
                }
            } else if (nextItem.getTitle().equals(getResources().getString(R.string.done_menu))) {

                // Ask for consent first when the document requires it.
                if (document.isConsentRequired()) {
                    AppLog.log(logTag + ": Show consent is true");
                    // Show the consent dialog.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View alertLayout = inflater.inflate(R.layout.alertview_concent, null);
                    TextView txtConsent = alertLayout.findViewById(R.id.tv_consent);
                    CheckBox cbTnc = alertLayout.findViewById(R.id.chk_tnc);

                    if (consentAccepted) {
                        cbTnc.setChecked(true);
                    }
                    // This built-in text is used when the document carries no consent text of its
                    // own.
                    String consent = "<p>You have been requested to \u201csign\u201d an online document with your electronic signature. " +
                            "To proceed with the SIGNING process, you must accept the terms and conditions. Read the following carefully BEFORE YOU CONTINUE." +
                            "<br/><ul><li>You consent to the use of " +
                            "electronic records and signatures for the signature transaction.</li>" +
                            "<li>You confirm that you are able to access the electronic signature service and the electronic documents provided to you.</li>" +
                            "<li>You consent to use your electronic signature to establish your identity and sign the electronic document.</li>" +
                            "<li>You agree that your electronic signature is the legal equivalent of your manual signature and has the same force and effect of your handwritten signature on a paper document.</li>" +
                            "<li>You agree that no certification authority or other third - party verification is required to validate your electronic signature and its absence will not affect the enforceability of your electronic signature.</li>" +
                            "<li>You understand and agree that once the SIGNING process is completed, your electronic signature on the electronic document will hold you obligated, responsible and legally bound to the document and signature transaction.</li>" +
                            "</ul></p>";

                    // The document's consent text is Base64-encoded UTF-8 HTML and replaces the
                    // built-in text.
                    if(!TextUtils.isEmpty(document.getConsentText())){
                        byte[] data = Base64.decode(document.getConsentText(), Base64.NO_WRAP);
                        consent = new String(data, StandardCharsets.UTF_8);
                    }

                    txtConsent.setText(Html.fromHtml(consent));
                    txtConsent.setMovementMethod(new ScrollingMovementMethod());
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.consent_title));
                    alert.setView(alertLayout);
                    // The neutral button accepts, the negative button rejects, and the positive
                    // button only closes the dialog. Each handler is set after show(), which means
                    // none of them closes the dialog on its own.
                    alert.setNeutralButton(getString(R.string.btn_consent_accept),null);
                    alert.setNegativeButton(getString(R.string.btn_consent_reject),null);
                    alert.setPositiveButton(getString(R.string.btn_consent_cancel),null);
                    AlertDialog decisionDialog = alert.create();
                    decisionDialog.setCanceledOnTouchOutside(true);
                    decisionDialog.setIcon(R.mipmap.ic_launcher);
                    decisionDialog.show();
                    setDialogFullWidth(decisionDialog);

                    Button posButtonDoc = decisionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams posParams = (LinearLayout.LayoutParams)posButtonDoc.getLayoutParams();
                    posParams.weight = 10.0f;
                    posButtonDoc.setLayoutParams(posParams);
                    posButtonDoc.setOnClickListener(view -> decisionDialog.cancel());

                    Button negButtonDoc = decisionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams negParams = (LinearLayout.LayoutParams)negButtonDoc.getLayoutParams();
                    negParams.weight = 10.0f;
                    negButtonDoc.setLayoutParams(negParams);
                    negButtonDoc.setOnClickListener(view -> rejectConsent(decisionDialog, view));

                    Button consentPositiveButton = decisionDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams posConsentParams = (LinearLayout.LayoutParams)consentPositiveButton.getLayoutParams();
                    posConsentParams.weight = 10.0f;
                    consentPositiveButton.setLayoutParams(posConsentParams);
                    // Accept stays disabled until the terms box is ticked. consentAccepted keeps
                    // the tick between openings of this dialog, so a reopened dialog starts
                    // enabled.
                    consentPositiveButton.setEnabled(consentAccepted);
                    consentPositiveButton.setOnClickListener(view -> acceptConsent(decisionDialog, view));

                    cbTnc.setOnCheckedChangeListener((buttonView, isChecked) -> updateAcceptButton(consentPositiveButton, buttonView, isChecked));
                } else {
                    // Without a consent requirement the document is submitted straight away, with
                    // no consent record.
                    new SubmitSignTask(this, "Signed", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            TelnobexApp.accountSettings.getServerAddress(), document.getReferenceNo(), esToken, document.getDocumentId(), app.userId, signBase64, initialsBase64,
                            stampBase64, "Signed", "", signerRef, dateStamp, arabicDate, englishDate,
                            signerNameText, signerEmailText, signerTitleText, signerCompanyText, signerLocationText,
                            String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.x))),
                            String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.y))),
                            String.valueOf(companyStampEnabled), "");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
    }

    // Offer the user's stored signatures or stamps, or a download notice while they are still loading.
    private void showSignOrStampPicker(String selectedSignFieldType) {

        // Until the matching list has been downloaded, only a notice is shown.
        boolean donwLoadStatus = false;
        if(selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)){
            donwLoadStatus = TelnobexApp.signaturesDownloaded;
        }else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
            donwLoadStatus = TelnobexApp.stampsDownloaded;
        }

        if(donwLoadStatus) {
            final List<SignatureListItem> signatures = new ArrayList<>();
            List<StoredSignature> userSignatures = (List<StoredSignature>) signatureStore.getSignatures(app.userId, selectedSignFieldType);
            if (userSignatures.size() > 0) {

                ListView listView = new ListView(this);
                ArrayAdapter<SignatureListItem> signatureAdapter = new SignatureAdapter(this, selectedSignFieldType, signatures);
                listView.setAdapter(signatureAdapter);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                if(selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)) {
                    alertDialog.setTitle(getResources().getString(R.string.sign_menu));
                }else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
                    alertDialog.setTitle(getResources().getString(R.string.stamp_menu));
                }
                alertDialog.setView(listView);

                alertDialog.setNegativeButton(getString(R.string.lbl_d_cancel),null);
                AlertDialog dSignStamp = alertDialog.create();
                dSignStamp.setCanceledOnTouchOutside(true);
                dSignStamp.setIcon(R.mipmap.ic_launcher);
                dSignStamp.show();

                Button negButton = dSignStamp.getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negParams = (LinearLayout.LayoutParams)negButton.getLayoutParams();
                negParams.weight = 10.0f;
                negButton.setLayoutParams(negParams);
                negButton.setOnClickListener(view -> dSignStamp.cancel());

                // Items are added after the dialog is shown. The adapter is told after each one so
                // the list refreshes.
                for (StoredSignature userSignature : userSignatures) {
                    SignatureListItem item = new SignatureListItem();
                    if (selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)) {
                        item.setSignature(decodeBase64Bitmap(userSignature.getSignature()));
                        item.setInitials(decodeBase64Bitmap(userSignature.getInitials()));
                    }else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
                        item.setStamp(decodeBase64Bitmap(userSignature.getStamp()));
                    }
                    item.setName(userSignature.getName());
                    signatures.add(item);
                    signatureAdapter.notifyDataSetInvalidated();
                }

                // Positions in the list match indexes in userSignatures because items are added in
                // the same order.
                listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                        onSignatureSelected(selectedSignFieldType, userSignatures, dSignStamp, parent, view, position, id)
                );
            }else{
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.telnobex));
                if(selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)) {
                    alertDialog.setMessage(getResources().getString(R.string.no_sign));
                }else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
                    alertDialog.setMessage(getResources().getString(R.string.no_stamp));
                }
                alertDialog.setPositiveButton("OK",(dialog, which) -> {

                })
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
            }
        }else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.telnobex));
            if(selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)) {
                alertDialog.setMessage(getResources().getString(R.string.downloading_signatures));
            }else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
                alertDialog.setMessage(getResources().getString(R.string.downloading_stamps));
            }
            alertDialog.setPositiveButton("OK",(dialog, which) -> {

            })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }

    /**
     * Choosing a signature replaces both the signature and the initials. Choosing a stamp replaces
     * only the stamp. The new values are used for the rest of this screen.
     */
    private void onSignatureSelected(String selectedSignFieldType, List userSignatures, AlertDialog dSignStamp, AdapterView<?> parent, View view, int position, long id) {
        if (selectedSignFieldType.equalsIgnoreCase(SignConstants.SIGN)) {

            signBase64 = ((StoredSignature) userSignatures.get(position)).getSignature();
            if (!TextUtils.isEmpty(signBase64)) {
                signBitmap = decodeBase64Bitmap(signBase64);
            }
            initialsBase64 = ((StoredSignature) userSignatures.get(position)).getInitials();
            if (!TextUtils.isEmpty(signBase64)) {
                initialsBitmap = decodeBase64Bitmap(initialsBase64);
            }
        } else if(selectedSignFieldType.equalsIgnoreCase(SignConstants.STAMP)){
            stampBase64 = ((StoredSignature) userSignatures.get(position)).getStamp();
            if (!TextUtils.isEmpty(stampBase64)) {
                stampBitmap = decodeBase64Bitmap(stampBase64);
            }
        }
        dSignStamp.cancel();
    }

    /**
     * Polls the two static flags with no pause between checks, and returns only after both are
     * true. The load is posted to the UI thread because loadDocument updates views.
     */
    private void waitForDefaultsThenLoad() {
        while (!TelnobexApp.defaultSignDownloaded || !TelnobexApp.defaultStampDownloaded) {

        }

        runOnUiThread(() -> {
            // Start loading once the default sign and stamp are downloaded.

            loadDocument();
        });
    }

    /**
     * This passes the same arguments, in the same order, as the direct start in onCreate.
     */
    private void loadDocument() {
        messageView.setText(getResources().getString(R.string.loading_doc));

        // Start the standard document intake workflow once the assets are ready.

        loadDocumentTask = new LoadDocumentTask(this);
        loadDocumentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                document.getDocumentId(), app.userId, document.getReferenceNo(), TelnobexApp.accountSettings.getServerAddress(),document.getSigningOrder());
    }

    //Parse base64 string to bitmap
    private Bitmap decodeBase64Bitmap(String base64Data) {
        // Empty input returns null. Text that decodes to something BitmapFactory cannot read also
        // returns null.
        Bitmap decodedByte = null;
        if (!TextUtils.isEmpty(base64Data)) {
            byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
            decodedByte = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return decodedByte;
    }

    /**
     * For sequential documents that ask for confirmation, a second dialog is shown and the consent
     * dialog closes, and only its OK sends anything. In every other case a rejection record is
     * built, the screen finishes with status 0, and the document is not submitted.
     */
    private void rejectConsent(AlertDialog consentAlert, View dialog) {
        // Sequential documents may need a confirmation before the rejection is sent.

        if(document.getSigningOrder().equalsIgnoreCase("Sequential")){
            if(document.needsRejectConfirmation()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.reject_consent_title));
                alertDialog.setMessage(getResources().getString(R.string.reject_consent_message));
                alertDialog.setPositiveButton("OK", (dialogInterface , i) -> sendConsentRejected(consentAlert, dialogInterface, i))
                        .setNegativeButton("CANCEL",(dialog1, which) -> {

                        })
                        .setCancelable(false)
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
                // The consent dialog closes right away. Cancelling the confirmation therefore
                // leaves the user on the canvas with no consent dialog open.
                consentAlert.cancel();
            }else{
                try {
                    if (ConnectionUtils.isConnected(this,false)) {
                        ConsentRecord consentRecord = new ConsentRecord();
                        consentRecord.userId = app.userId;
                        consentRecord.ownerId = app.userId;
                        consentRecord.senderId = app.userId;
                        consentRecord.accountId = app.userId;
                        consentRecord.action = SignConstants.CONSENT_REJECTED;  // Set operation code to consent rejected status.
                        consentRecord.description = "Consent Rejected for doc id: " + document.getReferenceNo();
                        String consentReq = consentRecord.toXml(ActivityESDocCanvas.this);
                        consentReq = "<parameters>" + consentReq + "</parameters>";

                        // A null response is treated as "false". Either one queues the same
                        // request to be sent later.
                        String response = TelnobexApp.apiClient.sendRequest(app.userId, consentReq);

                        if (response == null) {
                            response = "false";
                        }
                        // When the network update fails, store the consent record locally.
                        if (response.equals("false")) {
                            signatureStore.savePendingRequest(app.userId, consentReq);
                        }

                    }else {
                        ConsentRecord consentRecord = new ConsentRecord();
                        consentRecord.userId = app.userId;
                        consentRecord.ownerId = app.userId;
                        consentRecord.senderId = app.userId;
                        consentRecord.accountId = app.userId;
                        consentRecord.action = SignConstants.CONSENT_REJECTED;  // Set operation code to consent rejected status.
                        consentRecord.description = "Consent Rejected for doc id: " + document.getReferenceNo();
                        String consentReq = consentRecord.toXml(ActivityESDocCanvas.this);
                        consentReq = "<parameters>" + consentReq + "</parameters>";

                        // Offline: store the record locally.

                        signatureStore.savePendingRequest(app.userId, consentReq);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AppLog.logException(ActivityESDocCanvas.this, logTag, e);
                }
                // The screen finishes with status 0 even when recording the rejection threw.
                Intent result = new Intent();
                result.putExtra("signStatus", 0);
                setResult(RESULT_OK, result);
                consentAlert.cancel();
                finish();
            }
        }else{
            try {
                if (ConnectionUtils.isConnected(this,false)) {
                    ConsentRecord consentRecord = new ConsentRecord();
                    consentRecord.userId = app.userId;
                    consentRecord.ownerId = app.userId;
                    consentRecord.senderId = app.userId;
                    consentRecord.accountId = app.userId;
                    consentRecord.action = SignConstants.CONSENT_REJECTED;  // Set operation code to consent rejected status.
                    consentRecord.description = "Consent Rejected for doc id: " + document.getReferenceNo();
                    String consentReq = consentRecord.toXml(ActivityESDocCanvas.this);
                    consentReq = "<parameters>" + consentReq + "</parameters>";

                    String response = TelnobexApp.apiClient.sendRequest(app.userId, consentReq);

                    if (response == null) {
                        response = "false";
                    }
                    // When the network update fails, store the consent record locally.
                    if (response.equals("false")) {
                        signatureStore.savePendingRequest(app.userId, consentReq);
                    }

                }else {
                    ConsentRecord consentRecord = new ConsentRecord();
                    consentRecord.userId = app.userId;
                    consentRecord.ownerId = app.userId;
                    consentRecord.senderId = app.userId;
                    consentRecord.accountId = app.userId;
                    consentRecord.action = SignConstants.CONSENT_REJECTED;  // Set operation code to consent rejected status.
                    consentRecord.description = "Consent Rejected for doc id: " + document.getReferenceNo();
                    String consentReq = consentRecord.toXml(ActivityESDocCanvas.this);
                    consentReq = "<parameters>" + consentReq + "</parameters>";

                    // Offline: store the record locally.

                    signatureStore.savePendingRequest(app.userId, consentReq);
                }
            }catch (Exception e){
                e.printStackTrace();
                AppLog.logException(ActivityESDocCanvas.this, logTag, e);
            }
            Intent result = new Intent();
            result.putExtra("signStatus", 0);
            setResult(RESULT_OK, result);
            consentAlert.cancel();
            finish();
        }
    }

    /**
     * The rejection is sent together with the submission as consent status "Rejected", while the
     * status argument is "Signed". Nothing is sent without a connection, but the consent dialog
     * still closes.
     */
    private void sendConsentRejected(AlertDialog alert, DialogInterface dialogInterface, int i) {
        try {
            if (ConnectionUtils.isConnected(this,true)) {
                ConsentRecord consent = new ConsentRecord();
                consent.userId = app.userId;
                consent.ownerId = app.userId;
                consent.senderId = app.userId;
                consent.accountId = app.userId;
                consent.action = SignConstants.CONSENT_REJECTED;
                consent.description = "Consent Rejected for doc id: " + document.getReferenceNo();

                String consentReq = consent.toXml(ActivityESDocCanvas.this);
                consentReq = "<parameters>" + consentReq + "</parameters>";

                new SubmitSignTask(this,"Signed",consentReq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TelnobexApp.accountSettings.getServerAddress(), document.getReferenceNo(),
                        esToken, document.getDocumentId(), app.userId, signBase64, initialsBase64, stampBase64, "Signed","Rejected", signerRef,
                        dateStamp, arabicDate, englishDate, signerNameText, signerEmailText, signerTitleText,
                        signerCompanyText, signerLocationText,String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.x))),
                        String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.y))),String.valueOf(companyStampEnabled),
                        "");
            }
        }catch (Exception e){
            e.printStackTrace();
            AppLog.logException(ActivityESDocCanvas.this, logTag, e);
        }
        alert.cancel();
    }

    /**
     * This runs only once the terms box has enabled the button. The consent record travels with
     * the submission. Without a connection nothing is sent, but the dialog still closes.
     */
    private void acceptConsent(AlertDialog decisionDialog, View view) {

        if(ConnectionUtils.isConnected(this,true)){
            ConsentRecord consentRecord = new ConsentRecord();
            consentRecord.userId = app.userId;
            consentRecord.ownerId = app.userId;
            consentRecord.senderId = app.userId;
            consentRecord.accountId = app.userId;
            consentRecord.action = SignConstants.CONSENT_ACCEPTED;
            consentRecord.description = "Consent Accepted for doc id: " + document.getReferenceNo();
            String consentReq = consentRecord.toXml(ActivityESDocCanvas.this);
            consentReq = "<parameters>" + consentReq + "</parameters>";

            new SubmitSignTask(this,"Signed",consentReq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TelnobexApp.accountSettings.getServerAddress(), document.getReferenceNo(),
                    esToken, document.getDocumentId(), app.userId, signBase64, initialsBase64, stampBase64, "Signed","Accepted", signerRef,
                    dateStamp, arabicDate, englishDate, signerNameText, signerEmailText, signerTitleText,
                    signerCompanyText, signerLocationText,String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.x))),
                    String.valueOf(Double.parseDouble(String.valueOf(stampDefaultSize.y))),String.valueOf(companyStampEnabled),
                    "");
        }
        decisionDialog.cancel();

    }

    // Redraw the page with the given 1-based page number.
    private void invalidatePage(int pageNumber) {
        // pageNumber is 1-based, so page 1 redraws child 0. A number outside 1 to childCount
        // redraws nothing.
        int pageCount = 0;
        for(int i1= 0; i1 < pageContainer.getChildCount();i1++){
            pageCount++;
            if(pageNumber == pageCount) {
                // Force only the target page container to redraw after an overlay update.

                pageContainer.getChildAt(i1).invalidate();
                break;
            }
        }
    }

    private void onNotConfiguredOk(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra("signStatus", 0);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Builds the Hijri date strings for the date placeholders.
     */
    private static class HijriDateHelper {

        // API 26+ formats the date with HijrahChronology.
        static String formatArabic() {
            // On API 26 and later, the Arabic text comes from java.time. Older versions use the
            // arithmetic in hijriDateParts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Date date = new Date();
                Calendar instance = Calendar.getInstance();
                instance.setTime(date);
                int year = instance.get(Calendar.YEAR);
                int month = instance.get(Calendar.MONTH) + 1;
                int day = instance.get(Calendar.DAY_OF_MONTH);
                LocalDate localDate = LocalDate.of(year, month, day);
                // Today's Calendar fields are turned into a LocalDate and then converted to the
                // Hijrah chronology. The output is formatted with the "ar"/"sa" locale.
                String formattedDate = HijrahChronology.INSTANCE.date(localDate).format(DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy G", new Locale("ar", "sa")));
                return formattedDate;
            } else {
                return calculateHijriDateOldApi();
            }
        }

        /**
         * This path uses hijriDateParts on every API level. The resource arrays are indexed with
         * 0-based values, so they need 7 weekday names and 12 month names.
         */
        static String formatEnglish(Context context) {
            String[] daysList = context.getResources().getStringArray(R.array.wdNamesEn);
            String[] monthsList = context.getResources().getStringArray(R.array.iMonthNames);
            int[] hijriParts = hijriDateParts(true);
            return daysList[hijriParts[4]] + ", " + hijriParts[5] + " " + monthsList[hijriParts[6]]
                    + " " + hijriParts[7] + " AH";
        }

        // Calculate the fallback date for OS versions prior to API 26's java.time calendar.
        private static String calculateHijriDateOldApi() {
            // The arrays are indexed by parts[4] and parts[6], so they must keep exactly 7 and 12
            // entries.
            final String[] daysList = {"\u0627\u0644\u0623\u062d\u062f", "\u0627\u0644\u0627\u062b\u0646\u064a\u0646",
                    "\u0627\u0644\u062b\u0644\u0627\u062b\u0627\u0621",
                    "\u0627\u0644\u0623\u0631\u0628\u0639\u0627\u0621", "\u0627\u0644\u062e\u0645\u064a\u0633",
                    "\u062c\u0645\u0639\u0629", "\u0627\u0644\u0633\u0628\u062a"};
            final String[] monthsList = {"\u0671\u0644\u0652\u0645\u064f\u062d\u064e\u0631\u064e\u0651\u0645",
                    "\u0635\u064e\u0641\u064e\u0631",
                    "\u0631\u064e\u0628\u0650\u064a\u0639 \u0671\u0644\u0652\u0623\u064e\u0648\u064e\u0651\u0644",
                    "\u0631\u064e\u0628\u0650\u064a\u0639 \u0671\u0644\u0652\u0622\u062e\u0650\u0631",
                    "\u062c\u064f\u0645\u064e\u0627\u062f\u064e\u0649\u0670 \u0671\u0644\u0652\u0623\u064f\u0648\u0644\u064e\u0649\u0670",
                    "\u062c\u064f\u0645\u064e\u0627\u062f\u064e\u0649\u0670 \u0671\u0644\u0652\u0622\u062e\u0650\u0631\u064e\u0629",
                    "\u0631\u064e\u062c\u064e\u0628", "\u0634\u064e\u0639\u0652\u0628\u064e\u0627\u0646",
                    "\u0631\u064e\u0645\u064e\u0636\u064e\u0627\u0646", "\u0634\u064e\u0648\u064e\u0651\u0627\u0644",
                    "\u0630\u064f\u0648 \u0671\u0644\u0652\u0642\u064e\u0639\u0652\u062f\u064e\u0629",
                    "\u0630\u064f\u0648 \u0671\u0644\u0652\u062d\u0650\u062c\u064e\u0651\u0629"};
            int[] hijriParts = hijriDateParts(true);
            return daysList[hijriParts[4]] + ", " + hijriParts[5] + " " + monthsList[hijriParts[6]]
                    + " " + hijriParts[7] + " \u0647\u0640";
        }

        // Computes Gregorian and Hijri date parts: day, month, year, julian day, weekday, Hijri day, month and year.
        static int[] hijriDateParts(boolean forToday) {
            // Returns eight values. Index 0 is the Gregorian day, 1 the 0-based month, 2 the year,
            // 3 is jd - 1, 4 the weekday index 0 to 6, 5 the Hijri day, 6 the 0-based Hijri month,
            // and 7 the Hijri year.
            Calendar cal = Calendar.getInstance();
            // When forToday is true, adjust is 0, so the calendar stays at the current moment.
            int adjust = !forToday ? 1 : 0;
            //defining the date to be reviewed
            if (forToday) {
                cal.setTimeInMillis(cal.getTimeInMillis() + adjust * 86400000);
            }
            double y = cal.get(Calendar.DAY_OF_MONTH);
            double month = cal.get(Calendar.MONTH);
            double z = cal.get(Calendar.YEAR);
            double m = month + 1.0;
            // January and February are counted as months 13 and 14 of the previous year. A January
            // input therefore gives m = 13 and z one less.
            if (m < 3) {
                z -= 1;
                m += 12;
            }
            // When z = 1999, a = 19 and b = 2 - 19 + 4 = -13.
            double a = Math.floor(z / 100.0);
            double b = 2 - a + Math.floor(a / 4.0);
            double add = 0;
            if (z < 1583) {
                b = 0;
            }
            if (z == 1582) {
                if (m > 10) {
                    b = -10;
                }
                if (m == 10) {
                    b = y > 4 ? -10 : 0;
                }
            }
            // Continuing that example with y = 1 and m = 13: floor(6715 × 365.25) = 2452653 and
            // floor(14 × 30.6001) = 428, so jd = 2452653 + 428 + 1 - 13 - 1524 = 2451545.
            double jd = Math.floor((z + 4716) * 365.25) + Math.floor((m + 1) * 30.6001) + y + b - 1524;
            if (jd > 2299160) {
                double alpha = Math.floor((jd - 1867216.25) / 36524.25);
                add = alpha + 1 - Math.floor(alpha / 4);
            }
            double bb = jd + add + 1524;
            double cc = Math.floor((bb - 122.1) / 365.25);
            double dd = bb - Math.floor(365.25 * cc);
            double ee = Math.floor(dd / 30.6001);
            double day = dd - Math.floor(30.6001 * ee);
            double gMonth = ee - 1;
            if (ee > 13) {
                cc = cc + 1;
                gMonth = ee - 13;
            }
            double year = cc - 4716;
            // positiveModulo keeps the remainder in 0 to 6 for any jd. For jd = 2451545, (jd + 1)
            // mod 7 = 6, so wd = 7 and the returned weekday index is 6.
            double wd = positiveModulo((jd + 1), 7) + 1;
            double iyear = 354.3666666666667;
            double shift1 = 0.1335;
            double z1 = jd - 1948084;
            // 10631 equals 30 × iyear, so cyc counts whole 30-year cycles and iy = 30 × cyc + j.
            // For jd = 2451545: z1 = 503461, cyc = 47, z2 = 3804, j = 10, and iy = 1420.
            double cyc = Math.floor(z1 / 10631.0);
            double z2 = z1 - 10631 * cyc;
            double j = Math.floor((z2 - shift1) / iyear);
            double iy = 30 * cyc + j;
            double z3 = z2 - Math.floor(j * iyear + shift1);
            // In the same example, z3 = 261, which gives im = 9. The returned Hijri day is 261 -
            // 236 = 25 and the month index is 8.
            double im = Math.floor((z3 + 28.5001) / 29.5);
            // Days at the very end of the year can give 13, so the value is capped to keep the
            // month index at most 11.
            if (im == 13) {
                im = 12;
            }
            return new int[]{(int) day, (int) gMonth - 1, (int) year, (int) jd - 1,
                    (int) wd - 1, (int) (z3 - Math.floor(29.5001 * im - 29)), (int) im - 1, (int) iy};
        }

        /**
         * Unlike %, the result is never negative. For n = -3 and m = 7 it returns 4.
         */
        static double positiveModulo(double n, double m) {
            return ((n % m) + m) % m;
        }

    }
}
