package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class KSecure {

    /**
     * These settings are static, so every KSecure instance shares them and they persist across
     * license loads in the process.
     */
    public static String classificationConfiguration;
    public static boolean forceUserToClassify;
    public static String htmlTemplate1, htmlTemplate2;
    public static int classificationLocation;
    public static boolean addClassificationInSubject = true;
    public static boolean addClassificationInEmailBody = true;

    public static boolean bAllowAccessMobileDevices = true;
    public static boolean bAllowAuthorizedDataDistribution;
    public static boolean bAllowClassification;
    public static boolean bAllowDigitalDocumentSigning;
    public static boolean bAllowDigitalSign = true;
    public static boolean bAllowEmailRovoke = true;
    public static boolean bAllowFreeUser;
    public static boolean bAllowGeofence = true;
    public static boolean bAllowNotification = true;
    public static boolean bAllowSecureSendEmail = true;
    public static boolean bAllow_valid_from;
    public static boolean bAllow_valid_till;
    public static int iNewConfigTimeout;
    public static String prefixDigitallySigned;
    public static String secondaryPasswordRequestMessage;
    public static boolean showConfirmationDialogWhenSendingEmail = true;
    public static boolean storeSentEmailsWebAccess = true;

    /**
     * Shared by all instances. loadIdentitiesFromFile replaces its contents from telnobex.dat.
     */
    public static ArrayList<KIdentity> identities = new ArrayList<>();

    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    String DEBUG_STRING = this.getClass().getName();
    Context mContext;

    private String error = "";
    private String appDataPath = "";
    /**
     * Read once per instance, when it is created.
     */
    public String servicePoint = ServicePoint.getServicePoint();

    /**
     * Sets Configurations from a Licensing Module, returned by server information notified to client
     *
     * @param licensingModel takes {@link String} of licensingModel
     */
    public void setConfigurationsFromLicensingModel(String licensingModel) {
        // Failures are logged and swallowed, so the caller gets no signal and keeps whatever
        // settings were applied before the failure.
        try {
            Symm kSymm = new Symm();

            // Flag 2 is Base64.NO_WRAP. The license is Base64 text that is decoded, decrypted with
            // Symm.AESDecrypt, and decoded again to reach the JSON.
            byte[] decode = android.util.Base64.decode(licensingModel, 2);

            byte[] license = kSymm.AESDecrypt(decode, "LICENSE_KEY_PLACEHOLDER");
            byte[] decodedData = android.util.Base64.decode(license, 2);
            String mudulesXML = new String(decodedData, "UTF-8");
            JSONObject mainLicenseModel = new JSONObject(mudulesXML);

            // The extended settings are a separate Base64 JSON object carried as a string. It is
            // keyed by feature code, plus an optional "G" entry for general settings.
            String featureEncodedExtendedXml = mainLicenseModel.getString("feature_extended_conf_data");
            byte[] decodeExtendedFeatureXml = android.util.Base64.decode(featureEncodedExtendedXml, 2);
            String featureExtendedXML = new String(decodeExtendedFeatureXml, "UTF-8");

            JSONObject extendedFJsonObject = new JSONObject(featureExtendedXML);

            JSONArray jsonArray = mainLicenseModel.getJSONArray("products");
            // Only the first entry of "products" is read. Further products are ignored, and an
            // empty array throws.
            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
            JSONArray features = jsonObject1.getJSONArray("features");

            // Any exception outside the inner try blocks, such as a missing "code" or a
            // non-numeric GF1, ends the whole loop. Flags set for earlier features keep their new
            // values and later ones keep their old values.
            for (int i = 0; i < features.length(); i++) {
                JSONObject jsonObject = features.getJSONObject(i);
                String code = jsonObject.getString("code");
                String enabledForTheGroup = jsonObject.getString("bEnabledForTheGroup");
                boolean bEnabledForTheGroup;
                try {
                    // Boolean.parseBoolean yields true only for "true" in any case. Anything else,
                    // including "1" or "yes", disables the feature.
                    bEnabledForTheGroup = Boolean.parseBoolean(enabledForTheGroup.toLowerCase());
                } catch (Exception e) {
                    bEnabledForTheGroup = false;
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }

                // Codes not listed here leave their flag unchanged, so the field initializer
                // defaults stay in force until a license names that code.
                if (code.equals("L1")) {
                    //sec email
                    bAllowSecureSendEmail = bEnabledForTheGroup;
                }
                // One code sets both date-range flags together.
                if (code.equals("L2")) {
                    //valid dates
                    bAllow_valid_from = bEnabledForTheGroup;
                    bAllow_valid_till = bEnabledForTheGroup;
                }
                if (code.equals("L3")) {
                    //revoke
                    bAllowEmailRovoke = bEnabledForTheGroup;
                }
                if (code.equals("L4")) {
                    //notifications
                    bAllowNotification = bEnabledForTheGroup;
                }
                if (code.equals("L5")) {
                    //digital sign
                    bAllowDigitalSign = bEnabledForTheGroup;
                }
                if (code.equals("L8")) {
                    //Classification
                    bAllowClassification = bEnabledForTheGroup;
                }
                if (code.equals("L9")) {
                    //Digital Document Signing
                    bAllowDigitalDocumentSigning = bEnabledForTheGroup;
                }
                if (code.equals("L10")) {
                    //Authorised Data Distribution
                    bAllowAuthorizedDataDistribution = bEnabledForTheGroup;
                }
                if (code.equals("L13")) {
                    //Geofence
                    bAllowGeofence = bEnabledForTheGroup;
                }
                if (code.equals("L17")) {
                    //Free User
                    bAllowFreeUser = bEnabledForTheGroup;
                }


                if (extendedFJsonObject.has(code)) {
                    for (int p = 0; p < extendedFJsonObject.length(); p++) {
                        JSONObject extendedInnerJsonObject = extendedFJsonObject.getJSONObject(code);
                        Iterator iterator = extendedInnerJsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            //pick configuration variables from extended data
                            if (code.equals("L1")) {
                                // Parsing errors for L1 settings are caught per key, so the
                                // remaining keys are still read.
                                try {
                                    if (key.equals("L1F4")) {
                                        storeSentEmailsWebAccess = Boolean.parseBoolean(extendedInnerJsonObject.getString(key));
                                    }
                                    if (key.equals("L1F5")) {
                                        showConfirmationDialogWhenSendingEmail = Boolean.parseBoolean(extendedInnerJsonObject.getString(key));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                }
                            }

                            if (code.equals("L5")) {
                                if (key.equals("L5F1")) {
                                    prefixDigitallySigned = extendedInnerJsonObject.getString(key);
                                }
                            }
                            if (code.equals("L6")) {
                                if (key.equals("L6F1")) {
                                    secondaryPasswordRequestMessage = extendedInnerJsonObject.getString(key);
                                }
                            }
                        }
                        // The general "G" settings are applied only while handling a feature code
                        // that has extended data, never on their own.
                        if (extendedFJsonObject.has("G")) {
                            JSONObject generalObject = extendedFJsonObject.getJSONObject("G");
                            Iterator gController = generalObject.keys();
                            while (gController.hasNext()) {
                                String gKey = (String) gController.next();
                                //pick configuration variables from extended data
                                if (gKey.equals("GF1")) {
                                    // A non-numeric value throws NumberFormatException and aborts
                                    // the rest of the license processing.
                                    iNewConfigTimeout = Integer.parseInt(generalObject.getString(gKey));
                                }
                                if (gKey.equals("GF5")) {
                                    bAllowAccessMobileDevices = Boolean.parseBoolean(generalObject.getString(gKey));
                                }

                            }
                        }
                    }
                }

            }
        } catch (Exception e1) {
            e1.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e1);
        }
    }

    /**
     * Sets Classification Configuration from a Licensing Module, returned by server information notified to client
     *
     * @param licensingModel takes {@link String} of licensingModule
     */
    public void setClassificationConfigurationsFromLicensingModel(String licensingModel) {
        try {
            // Null or empty input changes nothing, and every setting below keeps its current
            // value.
            if (!TextUtils.isEmpty(licensingModel)) {
                Symm kSymm = new Symm();
                byte[] decode = android.util.Base64.decode(licensingModel, 2);
                byte[] license = kSymm.AESDecrypt(decode, "LICENSE_KEY_PLACEHOLDER");
                byte[] decodedData = android.util.Base64.decode(license, 2);
                String mudulesXML = new String(decodedData, "UTF-8");

                if (!TextUtils.isEmpty(mudulesXML)) {
                    JSONObject mainLicenseModel = new JSONObject(mudulesXML);

                    if (mainLicenseModel.has("L8")) {
                        for (int i = 0; i < mainLicenseModel.length(); i++) {
                            JSONObject classificationJSON = mainLicenseModel.getJSONObject("L8");
                            Iterator classObject = classificationJSON.keys();
                            while (classObject.hasNext()) {
                                String key = (String) classObject.next();


                                if (key.equals("L8F1")) {
                                    forceUserToClassify = Boolean.parseBoolean(classificationJSON.getString(key));
                                }
                                if (key.equals("L8F2")) {
                                    if (classificationJSON.getString(key) != null) {
                                        // The templates and configuration arrive Base64 encoded
                                        // (NO_WRAP) and are stored as UTF-8 text.
                                        byte[] htmlDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        htmlTemplate1 = new String(htmlDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F3")) {
                                    if (classificationJSON.getString(key) != null) {
                                        byte[] htmlDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        htmlTemplate2 = new String(htmlDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F4")) {
                                    // A non-numeric value throws and skips any L8 keys not yet
                                    // processed, leaving settings already applied in place.
                                    classificationLocation = Integer.parseInt(classificationJSON.getString(key));
                                }
                                if (key.equals("L8F5")) {
                                    if (classificationJSON.getString(key) != null) {
                                        byte[] textDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        classificationConfiguration = new String(textDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F6")) {
                                    if (classificationJSON.getString(key) != null) {
                                        addClassificationInSubject = Boolean.parseBoolean(classificationJSON.getString(key));
                                    }
                                }
                                if (key.equals("L8F7")) {
                                    if (classificationJSON.getString(key) != null) {
                                        addClassificationInEmailBody = Boolean.parseBoolean(classificationJSON.getString(key));
                                    }
                                }


                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        } catch (JSONException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }


    }


    /**
     * Notify the sender for eventName
     *
     * @param StrNotificationToEmail   Email ID to which the notification is to be sent to
     * @param StrNotificationFromEmail Email ID from which the notification is sent from
     * @param StrRefId                 Telnobex refId of the particular string for which the notification is sent
     * @param StrName                  Name of user as returned by the KUser
     * @param StrEvent                 Event for which notification needs to be sent
     * @return Integer code, 0 stands for Success<br>
     * -1 stands for Error in notifying the sender
     */
    public int notifySender(String StrNotificationToEmail,
                            String StrNotificationFromEmail,
                            String StrRefId,
                            String StrName,
                            String StrEvent) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notifying sender");

        int iRet = -1;
        try {
            String StrMachineName = android.os.Build.MODEL + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT;
            // Holds the build codename, which is sent as the operating system field.
            String StrPrivateIP = android.os.Build.VERSION.CODENAME;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Timestamps are sent in UTC, not the device's time zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateTime = simpleDateFormat.format(Calendar.getInstance().getTime());

            String details = "Name = " + StrName + " Machine Name = " + StrMachineName + " Operating System = " + StrPrivateIP;
            // Escape the values placed inside the XML parameters
            String toEmail = StrNotificationToEmail == null ? null : TextUtils.htmlEncode(StrNotificationToEmail);
            String fromEmail = StrNotificationFromEmail == null ? null : TextUtils.htmlEncode(StrNotificationFromEmail);
            String refId = StrRefId == null ? null : TextUtils.htmlEncode(StrRefId);
            String event = StrEvent == null ? null : TextUtils.htmlEncode(StrEvent);
            // The whole details string is escaped after assembly, so the name and device strings
            // are covered too.
            details = TextUtils.htmlEncode(details);
            String StrparamString = "<parameters><notification_to_email_identity>" + toEmail + "</notification_to_email_identity>" +
                    "<notification_from_email_identity>" + fromEmail + "</notification_from_email_identity><refid>" + refId +
                    "</refid><notification_datetime>" + dateTime + "</notification_datetime><details>" + details +
                    "</details><event>" + event + "</event></parameters>";


            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            // Requests go to the service point captured when this object was built.
            androidCommunication.mStrUrl = servicePoint;
            String returnedResponse = androidCommunication.executeCommand("ADDONS", "NOTIFICATION_CONFIRMATION", StrparamString);

            // iRet stays -1 unless getResult accepts the response. error is updated only on an
            // exception.
            if (getResult(returnedResponse)) {
                iRet = 0;
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully notified the sender");
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in notifying the sender");
            }
        } catch (
                Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            iRet = -1;
            error = ex.getLocalizedMessage();
        }

        return iRet;

    }

    /**
     * Load and configure Application Data from  .dat file
     *
     * @return int code -1 stands for exception<br>
     * 0 stands for success
     */
    private int loadIdentitiesFromFile() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading identities from file");
        String filePath;
        Symm kSymm = new Symm();
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        String loadError = null;
        boolean loaded = false;
        try {
            // An appDataPath already set is kept. The app's data directory is used only when the
            // path is empty and a context is present.
            if (mContext != null && TextUtils.isEmpty(appDataPath)) {
                appDataPath = mContext.getApplicationInfo().dataDir;
            }

            filePath = appDataPath + "/" + "telnobex.dat";
            File fl = new File(filePath);
            if (!fl.exists()) {
                // A missing file counts as success with nothing loaded.
                return 0;
            }

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": loadIdentitiesFromFile(), .dat file size = " + fl.length() + " in bytes.");
            // The list is cleared only after the file is found, so a missing file leaves
            // previously loaded identities in place.
            if (identities == null) {
                identities = new ArrayList();
            }
            identities.clear();
            int count;
            fileInputStream = new FileInputStream(fl);
            dataInputStream = new DataInputStream(fileInputStream);


            byte[] bMagicNumber = new byte[6];
            dataInputStream.read(bMagicNumber, 0, 6);

            String sMagicNumber = new String(bMagicNumber);

            // File layout is the 6-byte marker, a 4-byte big-endian entry count, then for each
            // entry a 4-byte length followed by that many bytes of Base64 text. A wrong marker
            // sets error but still returns 0 with identities emptied.
            if (sMagicNumber.compareTo("#GKDF#") == 0) {

                count = dataInputStream.readInt();

                // Each entry is a length-prefixed, Base64-encoded and encrypted identity XML
                for (int i = 0; i < count; i++) {
                    // Reading stops once the stream is exhausted, so a count larger than the
                    // stored entries loads only the entries actually present.
                    if (dataInputStream.available() > 0) {
                        int sz = dataInputStream.readInt();

                        byte[] bEncryptedIdentity = new byte[sz];
                        dataInputStream.read(bEncryptedIdentity, 0, sz);
                        char[] EncryptedIdentity1 = new String(bEncryptedIdentity).toCharArray();

                        // Flag 0 is Base64.DEFAULT here, unlike the NO_WRAP (2) used for license
                        // data.
                        byte[] de = android.util.Base64.decode(new String(EncryptedIdentity1), 0);
                        byte[] decryptedData1 = kSymm.AESDecrypt(de, "IDENTITY_KEY_PLACEHOLDER");

                        // Entries that fail to decrypt, or whose XML setXML rejects, are skipped
                        // without setting error.
                        if (decryptedData1 != null) {
                            String identityxml = new String(decryptedData1);
                            KIdentity kIdentity = new KIdentity();
                            if (kIdentity.setXML(identityxml)) {
                                // Identities are matched by email. A later entry for the same
                                // email replaces the earlier one and moves to the end, so file
                                // order a, b, a gives the list b, a.
                                if (identities.size() == 0) {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " added in identities 0th position");
                                    identities.add(kIdentity);
                                } else {
                                    int existingIndex = -1;
                                    for (int k = 0; k < identities.size(); k++) {
                                        if (identities.get(k).getEmailId().equals(kIdentity.getEmailId())) {
                                            existingIndex = k;
                                            break;
                                        }
                                    }
                                    if (existingIndex >= 0) {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " replacing existing added identity in identities");
                                        identities.remove(existingIndex);
                                        identities.add(kIdentity);
                                    } else {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " added in identities");
                                        identities.add(kIdentity);
                                    }
                                }
                            }
                        }
                    }


                }
            } else {
                error = filePath + " is not a valid telnobex data file";
            }

            dataInputStream.close();
            // These are nulled after closing so the finally block does not close them again.
            dataInputStream = null;
            fileInputStream.close();
            fileInputStream = null;
            loaded = true;
            return 0;


        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);

            // error is what callers see. loadError only tells the finally block that a failure was
            // recorded.
            error = ex.getLocalizedMessage();
            loadError = ex.getLocalizedMessage();
            return -1;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            error = ex.getLocalizedMessage();
            loadError = ex.getLocalizedMessage();
            return -1;
        } finally {
            // Remove the data file when it could not be read
            try {
                // Runs only when reading stopped before the success path and no error message was
                // recorded, for example an exception whose message is null or an Error other than
                // OutOfMemoryError. A missing file also reaches this check but has nothing to
                // delete.
                if (!loaded && TextUtils.isEmpty(loadError)) {
                    String appdata = mContext.getApplicationInfo().dataDir;
                    String filepath = appdata + "/" + "telnobex.dat";
                    File fl1 = new File(filepath);
                    if (fl1.exists()) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Deleting telnobex.dat while reading loadIdentitiesFromFile() and exception catch.");
                        fl1.delete();
                        // The in-memory list is emptied too, so it matches the deleted file.
                        identities.clear();
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            // On the success path these are already null, so this only closes streams left open by
            // an exception.
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }


    }
}
