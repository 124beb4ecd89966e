/*
 * Secures and hands off one composed email in the background, keeping the work alive across
 * activity re-creation. onCreate starts SecureAndSendTask once, and the retained fragment keeps
 * the task and its result fields while the composer is destroyed and re-created. doInBackground
 * writes the mail as a MIME .eml in the cache and registers the sender and deduplicated recipients
 * with the app's shared GXKFileHandler. It then secures the .eml into a .gxk under the app data
 * path and deletes the .eml. onPostExecute passes one outcome to the composer through
 * runWhenReady, which holds it until the fragment is ready again.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.GXKEmailStatus;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.Symm;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Headless task fragment of the composer: builds the composed mail as an .eml, secures it into a
 * .gxk for the sender and every recipient, and hands the .gxk back to the composer, which sends it
 * through the mail app or SMTP and stores the sent copy (appliance or S3).
 */
@SuppressLint("ValidFragment")
public class TelnobexSecureAndSendFragment extends Fragment {

    String DEBUG_STRING = getClass().getName();

    /**
     * Callback interface through which the fragment reports the result back to the Activity.
     */
    public interface SecuredAndSendCallBacks {
        void onSecuredAndSendSuccess();

        /**
         * Receives the user-facing licence block message.
         */
        void onLicenseBlock(String strBlockCode);

        void onSecuredAndSendFailure(String strErrMsg);

        /**
         * Receives a failure title, the sender address and the app's last login id, so the
         * composer can sign the user in again.
         */
        void SecuredAndSendReauthenticate(String title, String emailId, String accountId);

        /**
         * Success path: receives the .gxk path, the carrier mail text, the sender address, the
         * signature (empty when not signing) and a From/To summary line.
         */
        void onGxkFileCreatedForNonGmsEmail(String path, String body, String emailIdentifier, String digitalSignature, String userEmailDetailLine);
    }

    Context mContext;
    TelnobexApp mApp;
    private SecuredAndSendCallBacks mCallbacks;
    private SecureAndSendTask mTask;
    ProgressDialog m_progressDialog = null;
    /**
     * True while callbacks can run on the activity at once. From onDestroyView or onDetach until
     * the next onAttach or onResume it is false, and runWhenReady queues them in
     * mListPendingCallBacks instead.
     */
    boolean mBReady = true;
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();

    /**
     * Message inputs. Only the argument constructor fills them; the no-argument one leaves them
     * empty.
     */
    String m_strFrom = "";
    ArrayList<String> m_listTo = new ArrayList<String>();
    ArrayList<String> m_listCC = new ArrayList<String>();
    String m_strSubject = "";
    String m_strHtmlBody = "";
    String[] m_arrAttachments = new String[0];
    ArrayList<String> m_listInlineAttachments = new ArrayList<String>();
    boolean m_bShouldSign = false;
    String m_strClassification = "";

    /**
     * Constructor required for activation
     */
    public TelnobexSecureAndSendFragment() {
    }

    /**
     * Attachments and inline images are file names under dataDir/AttachmentsForDraft, as the
     * composer stores them.
     */
    public TelnobexSecureAndSendFragment(String strFrom, ArrayList<String> listTo, ArrayList<String> listCC, String strSubject,
                                         String strHtmlBody, String[] arrAttachments, ArrayList<String> listInlineAttachments,
                                         boolean bShouldSign, String strClassification) {
        // The lists and the array are kept by reference, not copied.
        m_strFrom = strFrom;
        m_listTo = listTo;
        m_listCC = listCC;
        m_strSubject = strSubject;
        m_strHtmlBody = strHtmlBody;
        m_arrAttachments = arrAttachments;
        m_listInlineAttachments = listInlineAttachments;
        m_bShouldSign = bShouldSign;
        m_strClassification = strClassification;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            // An activity that does not implement SecuredAndSendCallBacks makes this cast throw.
            // The catch logs it, mCallbacks stays null, and the result is later dropped.
            mCallbacks = (SecuredAndSendCallBacks) activity;
            mBReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the first activity; it is used only for logging.
        mContext = getActivity();
        try {
            // Retained, so the task runs once and its result reaches the re-created composer.
            setRetainInstance(true);
            mApp = (TelnobexApp) getActivity().getApplicationContext();

            // The task is created here and nowhere else, so with the retained instance the mail is
            // secured once per fragment.
            mTask = new SecureAndSendTask();
            // From API 11 the task runs on the shared thread pool, so it does not wait behind
            // other AsyncTasks on the serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * Runs _lambda on the UI thread now if the fragment is ready; otherwise it keeps it for
     * onResume, where queued runnables run in the order they were added.
     */
    public void runWhenReady(Runnable _lambda) {
        if (mBReady) {
            getActivity().runOnUiThread(_lambda);
        } else {
            mListPendingCallBacks.add(_lambda);
        }
    }

    @Override
    public void onResume() {
        mBReady = true;
        // Run the callbacks queued while the fragment was not ready
        int iSize = mListPendingCallBacks.size();
        // The count is taken once before the loop, so it runs exactly the entries present at that
        // point, removing each one before running it.
        while (iSize-- > 0) {
            Runnable _r = mListPendingCallBacks.remove(0);
            getActivity().runOnUiThread(_r);
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // A finished task shows no new dialog when the composer is re-created.
            if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                // The dialog is tied to the current activity, so each re-creation builds a new one
                // while the task is pending or running. The user cannot cancel it.
                m_progressDialog = new ProgressDialog(getActivity());
                m_progressDialog.setIcon(R.drawable.ic_launcher);
                m_progressDialog.setTitle(getActivity().getString(R.string.telnobex));
                m_progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                m_progressDialog.setCancelable(false);
                m_progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // From here until the next onAttach or onResume, results are queued instead of
            // delivered.
            mBReady = false;
            // The dialog belongs to the activity whose view is going away, so it is dismissed
            // here; onActivityCreated builds a new one if the task is still running.
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            // With mCallbacks null, a result delivered after this point only dismisses the dialog
            // and stops.
            mCallbacks = null;
            mBReady = false;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * A non-static inner task that reads the fragment's message fields, mApp and the callbacks
     * directly. doInBackground always returns an empty string; the outcome travels in the fields
     * below, which onPostExecute reads on the UI thread.
     */
    class SecureAndSendTask extends AsyncTask<String, Integer, String> {

        /**
         * Error text; empty means success unless m_bLicenseBlock is set.
         */
        StringBuilder m_strResult = new StringBuilder("");
        boolean m_bLicenseBlock = false;
        boolean m_bReauthenticate = false;
        /**
         * Filled only on success, for onGxkFileCreatedForNonGmsEmail.
         */
        String m_strGxkPath = "";
        String m_strBody = "";
        String m_strSignature = "";
        String m_strDetailLine = "";

        @Override
        protected String doInBackground(String... params) {
            // Declared outside the try so the finally block can delete it on every path.
            File emlFile = null;
            try {
                // Licence: secure sending must be enabled for the account
                if (!KSecure.bAllowSecureSendEmail) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Send Secured Email under licensing model is- " + KSecure.bAllowSecureSendEmail);
                    m_bLicenseBlock = true;
                    return "";
                }

                // The handler is the app's shared one. It is pointed at the selected identity's
                // service point and at the data directory, and the .gxk path below is built from
                // objGxk.getAppDataPath().
                KIdentity identity = mApp.mCurrentSelectedIdentity;
                GXKFileHandler objGxk = mApp.mObjGxk;
                objGxk.setServicePoint(identity.getServicePoint());
                objGxk.setAppDataPath(mApp.getApplicationInfo().dataDir);

                // The gxk id is also the file name, which the stored copy is filed under
                String strGxkId = UUID.randomUUID().toString();

                //-------------------- Build the .eml
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .eml file");
                String strDraftDir = mApp.getApplicationInfo().dataDir + "/AttachmentsForDraft";
                // The .eml is named after the same id, as <id>.eml in the cache, next to the final
                // <id>.gxk in the data directory.
                emlFile = new File(mApp.getCacheDir(), strGxkId + ".eml");

                // A session with empty properties is enough here because it is only used to build
                // and write the message; nothing is sent through it.
                Session session = Session.getInstance(new Properties());
                MimeMessage message = new MimeMessage(session);
                // A malformed sender or recipient address throws here and ends the task through
                // the catch, with the exception text as the error.
                message.setFrom(new InternetAddress(m_strFrom));
                for (String strTo : m_listTo) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(strTo));
                }
                for (String strCc : m_listCC) {
                    message.addRecipient(Message.RecipientType.CC, new InternetAddress(strCc));
                }
                // Encodes the subject as UTF-8 so non-ASCII text survives in the header.
                message.setSubject(m_strSubject, "UTF-8");
                message.setSentDate(new Date());
                // Read back by the reader to keep the classification of the email chain
                if (!TextUtils.isEmpty(m_strClassification)) {
                    message.setHeader("x-telnobex_classify", m_strClassification);
                }

                // Inline images are referenced from the body as "file:NAME"; they go into a
                // related part and the body refers to them by content id.
                String strHtml = m_strHtmlBody == null ? "" : m_strHtmlBody;
                MimeMultipart relatedPart = new MimeMultipart("related");
                for (String strInline : m_listInlineAttachments) {
                    File inlineFile = new File(strDraftDir, strInline);
                    if (inlineFile.exists()) {
                        MimeBodyPart inlinePart = new MimeBodyPart();
                        inlinePart.attachFile(inlineFile);
                        inlinePart.setContentID("<" + strInline + ">");
                        inlinePart.setDisposition(Part.INLINE);
                        relatedPart.addBodyPart(inlinePart);
                        // Rewrites both forms of reference. For the inline file img1.png,
                        // src="file:img1.png" and src="img1.png" both become cid:img1.png,
                        // matching the content id <img1.png> set above. Files that no longer exist
                        // are skipped, and their references are left as they are.
                        strHtml = strHtml.replace("file:" + strInline, "cid:" + strInline);
                        strHtml = strHtml.replace("\"" + strInline + "\"", "\"cid:" + strInline + "\"");
                    }
                }
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setText(strHtml, "UTF-8", "html");

                MimeMultipart mixedPart = new MimeMultipart();
                // With inline images, the tree is mixed > related > (HTML first, then the images),
                // followed by the attachments. The HTML is inserted at index 0 because the first
                // part of a related multipart is its root. Without inline images, the HTML sits
                // directly in the mixed part.
                if (relatedPart.getCount() > 0) {
                    relatedPart.addBodyPart(htmlPart, 0);
                    MimeBodyPart bodyPart = new MimeBodyPart();
                    bodyPart.setContent(relatedPart);
                    mixedPart.addBodyPart(bodyPart);
                } else {
                    mixedPart.addBodyPart(htmlPart);
                }
                // Each attachment becomes its own part of the mixed multipart, in array order.
                for (String strAttachment : m_arrAttachments) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.attachFile(new File(strDraftDir, strAttachment));
                    mixedPart.addBodyPart(attachmentPart);
                }
                message.setContent(mixedPart);
                // saveChanges fills in the MIME headers from the content before the message is
                // written out.
                message.saveChanges();

                FileOutputStream emlStream = new FileOutputStream(emlFile);
                message.writeTo(emlStream);
                emlStream.close();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Email having " + m_arrAttachments.length + " attachments written to .eml");

                //-------------------- Users: the sender as owner, then every recipient
                // The first user of the email chain carries the inherited restriction, the
                // original owner and the validity dates chosen in the confirmation dialog.
                TelnobexUser chainUser = null;
                // GXK.muserList is static. When it is empty, the mail starts a new chain with no
                // inherited restrictions, the sender as original owner and no validity dates.
                if (GXK.muserList.size() > 0)
                    chainUser = GXK.muserList.get(0);
                int nInheritedBRF = chainUser != null ? chainUser.getBRF() : 0;
                String strOriginalOwner = (chainUser != null && !TextUtils.isEmpty(chainUser.getOO())) ? chainUser.getOO() : m_strFrom;

                // Runs before any user or document is added to the shared handler.
                objGxk.clearLists();

                // The sender is always added first, as owner and without a forced confirmation.
                TelnobexUser fromUser = new TelnobexUser();
                fromUser.setEmailId(m_strFrom);
                fromUser.setOwner(true);
                fromUser.setForceConfirm(false);
                fromUser.setOO(strOriginalOwner);
                fromUser.setGXKID(strGxkId);
                objGxk.fnAddUser(fromUser);

                // Merges To and CC, then removes duplicates ignoring case, checking against the
                // sender and earlier entries. With sender A, To [B, a] and CC [b, C], only B and C
                // are added.
                ArrayList<String> listRecipients = new ArrayList<String>(m_listTo);
                listRecipients.addAll(m_listCC);
                ArrayList<String> listAdded = new ArrayList<String>();
                listAdded.add(m_strFrom.toLowerCase());
                int nDocBRF = 0;
                for (String strRecipient : listRecipients) {
                    if (listAdded.contains(strRecipient.toLowerCase()))
                        continue;
                    listAdded.add(strRecipient.toLowerCase());

                    // Options picked per recipient in the confirmation dialog
                    boolean bNotify = false;
                    int nBRF = nInheritedBRF;
                    // The first status with the same address, ignoring case, supplies the options;
                    // with none, the recipient gets no notification and only the inherited flags.
                    // Block flags are OR-ed onto the inherited value: an inherited
                    // MODE_BLOCK_REPLY plus a forward block gives both bits.
                    for (GXKEmailStatus status : objGxk.getGXK().listEmailStatus) {
                        if (status.getEmailId().equalsIgnoreCase(strRecipient)) {
                            bNotify = status.getShouldNotify();
                            if (status.getShouldFwdBlock())
                                nBRF |= GXK.MODE_BLOCK_FORWARD;
                            if (status.getShouldRplyBlock())
                                nBRF |= GXK.MODE_BLOCK_REPLY;
                            break;
                        }
                    }
                    // The document flag is the union of every recipient's flags and is passed to
                    // SecureDocument.
                    nDocBRF |= nBRF;

                    TelnobexUser toUser = new TelnobexUser();
                    toUser.setEmailId(strRecipient);
                    toUser.setOwner(false);
                    toUser.setForceConfirm(bNotify);
                    toUser.setBRF(nBRF);
                    toUser.setOO(strOriginalOwner);
                    toUser.setGXKID(strGxkId);
                    // Validity dates are copied only from a chain user; otherwise they are left
                    // unset.
                    if (chainUser != null) {
                        toUser.setValid_from(chainUser.getValid_from());
                        toUser.setValid_till(chainUser.getValid_till());
                    }
                    objGxk.fnAddUser(toUser);
                }

                //-------------------- Document
                SecuredDocument secDoc = new SecuredDocument();
                secDoc.setSourcePath(emlFile.getAbsolutePath());
                secDoc.setFileType(SecuredDocument.GXKFILETYPE.EML);
                secDoc.setDocumentName(m_strSubject);
                secDoc.setDocumentNameAsSubject(m_strSubject);
                objGxk.fnAddDocumen(secDoc);

                // Private key, needed only to sign
                String strDecryptPVTKey = "";
                if (m_bShouldSign) {
                    // The identity's raw password unlocks the private key, and the saved password
                    // from SharedPrefManager is used when it is empty. The stored key is
                    // Base64-encoded and AES-encrypted with that password.
                    String strPassword = identity.getRawPass();
                    if (TextUtils.isEmpty(strPassword))
                        strPassword = SharedPrefManager.getPassword();
                    strDecryptPVTKey = new String(new Symm().AESDecrypt(android.util.Base64.decode(identity.getPrivateKey(), android.util.Base64.DEFAULT), strPassword));
                }

                //-------------------- Invite the recipients without a key, then secure
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Inviting unregistered recipients");
                // Returns -1 on failure. The handler's error text, or a generic message when it
                // has none, becomes the result and securing is skipped.
                if (objGxk.inviteUsers(m_strFrom) == -1) {
                    m_strResult.append(TextUtils.isEmpty(objGxk.getErrorMessage()) ? mApp.getString(R.string.error_something) : objGxk.getErrorMessage());
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .gxk file");
                    // The .gxk is written to <app data path>/<id>.gxk.
                    m_strGxkPath = objGxk.getAppDataPath() + "/" + strGxkId + ".gxk";
                    // A return of 0 means the .gxk was written. The sign flag and the decrypted
                    // key are passed in, and nDocBRF sets the document restrictions.
                    if (objGxk.SecureDocument(m_strGxkPath, strDecryptPVTKey, m_bShouldSign, nDocBRF) == 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file created successfully");
                        if (m_bShouldSign)
                            m_strSignature = new KSecure(mApp).fnSign(strDecryptPVTKey, emlFile.getAbsolutePath());

                        // Text of the mail that carries the .gxk, as fetched at login
                        File customEmail = new File(mApp.getFilesDir(), "CustomEmail.txt");
                        // Without the file, the carrier body stays empty.
                        if (customEmail.exists())
                            m_strBody = mApp.readFromFile(customEmail.getAbsolutePath());

                        // Lists every To and CC address as entered, joined by ';', with duplicates
                        // included; To [B] and CC [C] give From: A, To: B;C.
                        m_strDetailLine = "From: " + m_strFrom + ", To: " + TextUtils.join(";", listRecipients);
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to create .gxk file");
                        m_strResult.append(TextUtils.isEmpty(objGxk.getErrorMessage()) ? mApp.getString(R.string.error_something) : objGxk.getErrorMessage());
                    }
                }

                // The server asks for the user to sign in again
                if (m_strResult.indexOf("NEED_AUTHENTICATION") >= 0) {
                    // Only error text from inviteUsers or SecureDocument reaches this check. When
                    // it contains NEED_AUTHENTICATION, the outcome becomes re-authentication
                    // instead of a failure.
                    m_bReauthenticate = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                // An exception replaces any error text gathered so far with its own message, or a
                // generic one. It is never treated as a re-authentication request.
                m_strResult.setLength(0);
                m_strResult.append(TextUtils.isEmpty(e.getMessage()) ? mApp.getString(R.string.error_something) : e.getMessage());
            } finally {
                // The plain .eml is not kept once secured
                if (emlFile != null && emlFile.exists())
                    emlFile.delete();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Delivery goes through runWhenReady, so a result that finishes
            // while the composer is being re-created waits for the new activity.
            super.onPostExecute(result);

            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    // Closes the current activity's dialog before reporting the outcome, even when
                    // no callback is attached.
                    if (m_progressDialog != null && m_progressDialog.isShowing()) {
                        m_progressDialog.dismiss();
                        m_progressDialog = null;
                    }
                    if (mCallbacks == null)
                        return;
                    // Checks outcomes in a fixed order: licence block, re-authentication, error
                    // text, then success.
                    if (m_bLicenseBlock) {
                        // The composer keeps this fragment on a licence block, so it goes by itself
                        getFragmentManager().beginTransaction().remove(TelnobexSecureAndSendFragment.this).commitAllowingStateLoss();
                        mCallbacks.onLicenseBlock(mApp.getString(R.string.lbl_dMsgSendSecMailBlock));
                    } else if (m_bReauthenticate) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Re-authentication needed- " + m_strResult);
                        // Passes the sender address and the app's last login id to identify the
                        // account to sign in again.
                        mCallbacks.SecuredAndSendReauthenticate(mApp.getString(R.string.error_authentication_failure), m_strFrom, mApp.mLastLoginId);
                    } else if (m_strResult.length() > 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred- " + m_strResult);
                        mCallbacks.onSecuredAndSendFailure(m_strResult.toString());
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file handed to the composer for sending");
                        // On success, the sender address is passed as the email identifier.
                        mCallbacks.onGxkFileCreatedForNonGmsEmail(m_strGxkPath, m_strBody, m_strFrom, m_strSignature, m_strDetailLine);
                    }
                }
            });
        }
    }
}
