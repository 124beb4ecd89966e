/*
 * Keeps the app's local SQLite records: one draft per user, the last signed-in user id,
 * rights-management (RMS) requests, audit entries, downloaded email entries, login history and
 * appliance files waiting to upload. Every public method follows the same pattern: open() fetches
 * the writable database from the shared helper, the method runs its query, insert, update or
 * delete, and close() only logs. Failures are caught, printed and logged, and the method then
 * returns a default such as null, false, -1 or an empty string instead of throwing. Methods that
 * return a Cursor hand it to the caller, who must read and close it.
 */
package com.telnobex.galaxkeyandroid.Sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.Draft;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Apart from the helper, the only state an instance keeps is the dataBase reference that open()
 * refreshes. Any number of instances can therefore exist, and they all reach the same underlying
 * database.
 */
public class TelnobexDataSource {

    Context mContext;
    /**
     * Prefix for every progress message. It is joined to each message with no separator, so the
     * class name runs straight into the text.
     */
    String DEBUG_STRING = getClass().getName();
    /**
     * Set by open(). A method must call open() before using it, because it stays null until the
     * first call.
     */
    private SQLiteDatabase dataBase;
    private MySqliteHelper dbHelper;
    /**
     * Projection for the lastUser table, which setLastLoggedInUserId keeps to a single row.
     */
    private String[] allColumnsLoggedInUsers = {
            "lastUserId"
    };
    /**
     * Projection read by getDraft; cursorToDraft looks up each of these names by column index. A
     * column added to the drafts table must be listed here before cursorToDraft can read it.
     */
    private String[] allColumnsDraft = {
            "draftFrom",
            "draftTo",
            "draftCc",
            "draftSubject",
            "draftMessage",
            "draftsLoggedInUser",
            "draftAttachments",
            "i_brf",
            "oo",
            "validFrom",
            "validTill",
            "gxkid",
            "senton",
            "editfor",
            "classification",
            "classify_chain"
    };
    /**
     * Projection for rmsRequest rows. CheckRMSStatus reads "recipients", "status" and
     * "reasonfordeny" from it, and getRequestId reads "reqid".
     */
    private String[] allColumnsRMS = {
            "requester",
            "reqid",
            "gxkid",
            "recipients",
            "reasonforrequest",
            "status",
            "reasonfordeny",
            "created",
            "modified",
            "sender"
    };
    /**
     * Includes "id" so that a caller walking the cursor from getAudit_Entries can pass each row's
     * id to deleteAudit_Entries.
     */
    private String[] allColumnsAUDIT = {
            "id",
            "loggedInUser",
            "payload"
    };
    /**
     * Full projection returned by fnDbReadEmail. fnDbInsertEmail and fnDbReadEmailDateTime use
     * their own single-column projections instead.
     */
    private String[] allColumnsEMAILS = {
            "eml_id",
            "eml_logged_in_user",
            "eml_mode",
            "eml_gxkid",
            "eml_from",
            "eml_recipients",
            "eml_subject",
            "eml_datetime",
            "eml_path",
            "eml_type",
            "eml_read_state",
            "eml_downloaded_gxk",
            "eml_revoked"
    };
    /**
     * Projection returned by fnGetDbLoginHistory. One row exists per distinct identity and mode
     * pair.
     */
    private String[] allColumnsLoginHistory = {
            "login_identity",
            "login_mode"
    };
    /**
     * Projection returned by getPendingAppliance. It leaves out "pend_id", so callers identify a
     * row by the three values that deletePendingAppliance matches on.
     */
    private String[] allColumnsPendingAppliance = {
            "pend_identity",
            "pend_file_path",
            "pend_file_ref"
    };

    /**
     * Only the shared helper is taken from the context. No database connection is made until
     * open() runs.
     */
    public TelnobexDataSource(Context context) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in constructor");
        dbHelper = MySqliteHelper.getInstance(context);
    }

    /**
     * Each public method calls this before touching dataBase. The helper is the one every data
     * source and thread shares (MySqliteHelper.getInstance), so close() leaves its database open:
     * closing it would end the queries other threads are running on it.
     */
    public void open() throws SQLException {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in open");
        dataBase = dbHelper.getWritableDatabase();
    }

    /**
     * Intentionally does nothing except log. Methods still call it so that every open() has a
     * matching close().
     */
    public void close() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in close");
    }

    /**
     * Removes every draft row of the given user. createDraft calls this first, which is how a user
     * is kept to a single draft.
     */
    public void DeleteDraft(String logedInId) {
        try {
            open();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in deletedraft");
            dataBase.delete("drafts", "draftsLoggedInUser"
                            + "= ?",
                    new String[]{logedInId});
            close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * Returns null when the user has no draft or when the query fails. Otherwise it returns the
     * first matching row as a Draft.
     */
    public Draft getDraft(String logedInId) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in getdraft");
        Draft draft = null;
        try {
            open();
            Cursor cursor;
            cursor = dataBase.query("drafts", allColumnsDraft,
                    "draftsLoggedInUser" + "= ?", new String[]{
                            logedInId}, null, null, null);
            if (cursor != null) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in cusrsor not null");
                // The return value is ignored here because cursorToDraft moves to the first row
                // again and checks the result itself.
                cursor.moveToFirst();
                draft = cursorToDraft(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
            close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return draft;
    }

    /**
     * Returns the rowid from the insert, or -1 if an exception was caught. SQLiteDatabase.insert
     * also returns -1 when the insert fails.
     */
    public long setLastLoggedInUserId(String lastUserid) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in setloggedinuserid");
        long id = -1;
        try {
            open();
            ContentValues values = new ContentValues();
            values.put("lastUserId", lastUserid);
            // Clearing the table before inserting keeps exactly one row, so getLastLoggedInUser
            // never has to choose between several rows.
            dataBase.delete("lastUser", null, null);
            id = dataBase.insert("lastUser", null, values);
            close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        return id;
    }

    /**
     * Returns "" when the table is empty or the query fails. If the stored column value is NULL,
     * getString returns null.
     */
    public String getLastLoggedInUser() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in getloggedinuserid");
        String userid = "";
        try {
            open();
            Cursor cursor = dataBase.query("lastUser",
                    allColumnsLoggedInUsers, null, null, null, null, null);
            // moveToFirst is false on an empty table, and userid then keeps its "" default.
            if (cursor.moveToFirst()) {
                userid = cursor.getString(cursor.getColumnIndex("lastUserId"));
            }
            if (cursor != null) {
                cursor.close();
            }
            close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        return userid;
    }


    /**
     * Replaces the user's draft with a new row built from the arguments. The return value is null
     * in every case, so callers read the draft back with getDraft.
     */
    public Draft createDraft(String from, String To, String CC, String body, String subject,
                             String logedInId, String[] attachments, int ibrf, String oo,
                             String validfrom, String validtill, String gxkid, String senton,
                             int editfor, String classification, String chain) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in create draft");
        try {
            // DeleteDraft opens the database itself, so the old draft is gone before the
            // attachment string is built and the insert runs.
            DeleteDraft(logedInId);
            StringBuilder arr = new StringBuilder("");
            String att = "";
            String sep = "";
            // Attachments are joined into one string with "<#-SEP#->" between items. For example,
            // {"a.pdf","b.jpg"} becomes "a.pdf<#-SEP#->b.jpg", and a null or empty array becomes
            // "".
            if (attachments != null) {
                for (String attachment : attachments) {
                    // On the first pass sep still holds the empty literal, so no separator goes
                    // before the first item.
                    if (sep != "") {
                        arr.append("<#-SEP#->");
                    }
                    arr.append(attachment);

                    sep = "<#-SEP#->";
                }
            }
            // The joined text is stored as is, and cursorToDraft hands it back to
            // Draft.setAttachments unsplit.
            att = arr.toString();
            open();
            ContentValues values = new ContentValues();
            values.put("draftFrom", from);
            values.put("draftTo", To);
            values.put("draftCc", CC);
            values.put("draftSubject", subject);
            values.put("draftMessage", body);
            values.put("draftsLoggedInUser", logedInId);
            values.put("draftAttachments", att);
            values.put("i_brf", ibrf);
            values.put("oo", oo);
            values.put("gxkid", gxkid);
            values.put("validFrom", validfrom);
            values.put("validTill", validtill);
            values.put("senton", senton);
            values.put("editfor", editfor);
            values.put("classification", classification);
            values.put("classify_chain", chain);
            // If this insert fails, the old draft has already been deleted and the user is left
            // with no draft.
            dataBase.insert("drafts", null, values);
            close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return null;
    }


    /**
     * Builds a Draft from the first row of the cursor and closes the cursor. It returns null when
     * the cursor has no rows or when draftsLoggedInUser is NULL.
     */
    private Draft cursorToDraft(Cursor cursor) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in cursortodraft");
        // Calls open() itself, because it uses the shared connection independently of the caller.
        open();
        Draft draft = null;
        if (cursor.moveToFirst()) {
            // A NULL owner column is treated as no draft. The early return skips the
            // cursor.close() below, and getDraft closes the cursor afterwards.
            if (cursor.getString(cursor.getColumnIndex("draftsLoggedInUser"))
                    == null) {
                return null;
            }
            draft = new Draft();
            draft.setLoggedinUserId(cursor.getString(cursor
                    .getColumnIndex("draftsLoggedInUser")));
            draft.setFrom(cursor.getString(cursor
                    .getColumnIndex("draftFrom")));
            draft.setTo(cursor.getString(cursor
                    .getColumnIndex("draftTo")));
            draft.setCC(cursor.getString(cursor
                    .getColumnIndex("draftCc")));
            draft.setSubject(cursor.getString(cursor
                    .getColumnIndex("draftSubject")));
            draft.setMessage(cursor.getString(cursor
                    .getColumnIndex("draftMessage")));
            draft.setAttachments(cursor.getString(cursor
                    .getColumnIndex("draftAttachments")));
            draft.setBRF(cursor.getInt(cursor
                    .getColumnIndex("i_brf")));
            draft.setOwner(cursor.getString(cursor
                    .getColumnIndex("oo")));
            draft.setGxkid(cursor.getString(cursor
                    .getColumnIndex("gxkid")));
            draft.setValidfrom(cursor.getString(cursor
                    .getColumnIndex("validFrom")));
            draft.setValidtill(cursor.getString(cursor
                    .getColumnIndex("validTill")));
            draft.setSenton(cursor.getString(cursor
                    .getColumnIndex("senton")));
            draft.setEditFor(cursor.getInt(cursor
                    .getColumnIndex("editfor")));
            draft.setClassification(cursor.getString(cursor
                    .getColumnIndex("classification")));
            draft.setClassificationChain(cursor.getString(cursor
                    .getColumnIndex("classify_chain")));
        }
        // make sure to close the cursor
        if (cursor != null) {
            cursor.close();
        }
        close();
        return draft;
    }

    /**
     * Returns a Bundle with "perm", "p_Status" and "p_DenyReason" that describes whether the
     * requester may access the item gxkid for the given recipients. Granted rows are checked
     * first, and other statuses only when the granted rows do not cover every recipient.
     */
    public Bundle CheckRMSStatus(String gxkid, String requester_id, String recipients,
                                 String userid) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in check already rms requested");
        boolean perm = false;
        Bundle b = new Bundle();
        // These defaults are returned unchanged when nothing matches. The status fields hold the
        // literal text "null", not a null reference.
        b.putBoolean("perm", perm);
        b.putString("p_Status", "null");
        b.putString("p_DenyReason", "null");
        Cursor cursor;

        // Strips every space, not only the ends, so "a@x, b@x" becomes "a@x,b@x". A null
        // requester_id or userid throws NullPointerException to the caller, because this runs
        // before the try.
        requester_id = requester_id.toString().trim().replaceAll(" ", "");
        if (recipients != null) {
            recipients = recipients.toString().trim().replaceAll(" ", "");
        }
        userid = userid.toString().trim().replaceAll(" ", "");
        try {
            open();

            // With recipients given, each comma-separated address must be covered. Without them,
            // any one granted row is enough (see the else branch).
            if (recipients != null) {

                String database_Recipients = "";
                String[] arr_All_Rec = recipients.split(",");
                // One flag per requested address. A flag is set once a granted row lists that
                // address or the address equals userid.
                boolean[] flagOfAll = new boolean[arr_All_Rec.length];

                //Set all flags to false
                for (int i = 0; i < arr_All_Rec.length; i++) {
                    flagOfAll[i] = false;
                }

                // Look up the requests already granted for this gxk and requester
                cursor = dataBase.query("rmsRequest", allColumnsRMS,
                        "gxkid = ? AND requester = ? AND status='Granted'",
                        new String[]{String.valueOf(gxkid), requester_id},
                        null, null, null);

                // Each granted row is checked against every requested address. Example: requested
                // "a,b", granted rows "a" and "c,b" → both flags become true across the two rows.
                if (cursor.moveToFirst()) {
                    do {
                        database_Recipients = cursor.getString(cursor
                                .getColumnIndex("recipients"));

                        // The stored recipients are split the same way as the requested ones. Both
                        // sides have had their spaces removed (here and in createRMSRequest), so
                        // contains() compares exact strings.
                        String arr3[] = database_Recipients.split(",");
                        ArrayList<String> reciplist = new ArrayList<String>(
                                Arrays.asList(arr3));

                        if (reciplist.size() > 0) {
                            // Flag each requested recipient covered by this granted request
                            // or being the user itself

                            for (int i = 0; i < arr_All_Rec.length; i++) {
                                if (reciplist.contains(arr_All_Rec[i])) {
                                    flagOfAll[i] = true;
                                } else if (userid.equals(arr_All_Rec[i])) {
                                    flagOfAll[i] = true;
                                }

                                // This count lets the loop stop checking further addresses of this
                                // row once all of them are flagged. The break leaves only this for
                                // loop; the do-while still moves on to the next row.
                                int count = 0;
                                for (int j = 0; j < flagOfAll.length; j++) {
                                    if (flagOfAll[j]) {
                                        count++;
                                    }
                                }
                                // count can reach the total only when every requested address is
                                // flagged.
                                if (count == arr_All_Rec.length) {
                                    break;
                                }
                            }

                        }

                    } while (cursor.moveToNext());
                    cursor.close();
                }

                //Here priority is granted
                //So count = how many are granted
                int count = 0;
                // Counts the flags left after all granted rows have been scanned.
                for (int i = 0; i < flagOfAll.length; i++) {
                    if (flagOfAll[i]) {
                        count++;
                    }
                }
                // Full coverage by granted rows gives permission with empty status strings. This
                // is different from the "null" defaults, so callers can tell it apart from no
                // match.
                if (count >= arr_All_Rec.length) {
                    b.putBoolean("perm", true);
                    b.putString("p_Status", "");
                    b.putString("p_DenyReason", "");
                } else {
                    // Fallback: every request for this item and requester, whatever its status.
                    // The status of a row that covers all requested addresses decides the result.
                    cursor = dataBase.query("rmsRequest", allColumnsRMS,
                            "gxkid = ? AND requester = ?",
                            new String[]{String.valueOf(gxkid), requester_id},
                            null, null, null);
                    if (cursor.moveToFirst()) {
                        do {

                            database_Recipients = cursor.getString(cursor
                                    .getColumnIndex("recipients"));

                            String arr3[] = database_Recipients.split(",");
                            ArrayList<String> reciplist = new ArrayList<String>(
                                    Arrays.asList(arr3));

                            if (reciplist.size() > 0) {
                                int i;
                                for (i = 0; i < arr_All_Rec.length; i++) {
                                    // The index i stops at the first requested address missing
                                    // from this row. It reaches arr_All_Rec.length only if the row
                                    // lists all of them.
                                    if (reciplist.contains(arr_All_Rec[i])) {
                                        continue;
                                    } else {
                                        break;
                                    }
                                }

                                // Only rows that cover every requested address change the Bundle.
                                // When several rows qualify, the last one in cursor order wins.
                                if (i == arr_All_Rec.length) {
                                    // The status is compared in upper case here, unlike the
                                    // granted query above, which matches 'Granted' exactly. Any
                                    // status other than granted, requested or denied leaves the
                                    // Bundle unchanged.
                                    if (cursor
                                            .getString(
                                                    cursor.getColumnIndex(
                                                            "status"))
                                            .toUpperCase()
                                            .equals("GRANTED")) {
                                        b.putBoolean("perm", true);
                                        b.putString("p_Status", cursor.getString(cursor
                                                .getColumnIndex(
                                                        "status")));
                                        b.putString("p_DenyReason", null);
                                    } else if (cursor
                                            .getString(
                                                    cursor.getColumnIndex(
                                                            "status"))
                                            .toUpperCase()
                                            .equals("REQUESTED")) {
                                        b.putBoolean("perm", false);
                                        b.putString("p_Status", cursor.getString(cursor
                                                .getColumnIndex(
                                                        "status")));
                                        b.putString("p_DenyReason", null);

                                    } else if (cursor
                                            .getString(
                                                    cursor.getColumnIndex(
                                                            "status"))
                                            .toUpperCase()
                                            .equals("DENIED")) {
                                        b.putBoolean("perm", false);
                                        b.putString("p_Status", cursor.getString(cursor
                                                .getColumnIndex(
                                                        "status")));
                                        b.putString("p_DenyReason", cursor.getString(cursor
                                                .getColumnIndex(
                                                        "reasonfordeny")));
                                    }
                                }
                            }

                        } while (cursor.moveToNext());

                    }

                    // make sure to close the cursor
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Without a recipient list, the first granted row for this item and requester
                // gives permission, and its stored status is copied into p_Status.
                cursor = dataBase.query("rmsRequest", allColumnsRMS,
                        "gxkid = ? AND requester = ? AND status='Granted'",
                        new String[]{String.valueOf(gxkid), requester_id},
                        null, null, null);

                if (cursor.moveToFirst()) {

                    b.putBoolean("perm", true);
                    b.putString("p_Status", cursor.getString(cursor
                            .getColumnIndex("status")));
                    b.putString("p_DenyReason", null);
                    // make sure to close the cursor
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
        close();
        return b;
    }

    /**
     * Returns the reqid of the last row in cursor order that matches all three values, or null if
     * none match. recipients must be in the space-free form that createRMSRequest stores, or the
     * equality test will not match.
     */
    public String getRequestId(String gxkid, String requester_id, String recipients) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in check already rms requested");
        String perm = null;
        Cursor cursor;

        try {
            open();
            cursor = dataBase.query("rmsRequest", allColumnsRMS,
                    "gxkid = ? AND requester = ? AND recipients = ?",
                    new String[]{String.valueOf(gxkid), String.valueOf(requester_id),
                            String.valueOf(recipients)},
                    null, null, null);
            if (cursor.moveToFirst()) {
                // Walks all matches and keeps overwriting perm, so only the last row's reqid
                // survives.
                do {
                    perm = cursor.getString(cursor
                            .getColumnIndex("reqid"));
                } while (cursor.moveToNext());
            }

            // make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        close();
        return perm;
    }

    /**
     * True when at least one row for this item and requester has status exactly 'Granted'.
     * Otherwise, or on failure, it returns false.
     */
    public boolean CheckRMSGXKStatus(String gxkid, String requester_id) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in check already rms request granted for gxk");
        Cursor cursor = null;

        try {
            open();

            cursor = dataBase.query("rmsRequest", allColumnsRMS,
                    "gxkid = ? AND requester = ? AND status='Granted'",
                    new String[]{String.valueOf(gxkid), String.valueOf(requester_id)},
                    null, null, null);
            // Returns at once on a match, so the close calls below run only on the false path.
            if (cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        // make sure to close the cursor
        if (cursor != null) {
            cursor.close();
        }
        close();

        return false;
    }

    /**
     * Inserts the request, or overwrites every column of the existing row with the same gxkid,
     * requester and reqid. It returns false only when an exception is caught inside the try.
     */
    public boolean createRMSRequest(String requester_Id, String reqId, String gxkId, String rec
            , String reasonforreq, String status, String reasonforDeny, String created_,
                                    String modified_, String sender) {
        // Variable Trim
        requester_Id = requester_Id.toString().trim().replaceAll(" ", "");
        // Spaces are stripped before storing, so that the contains() and equality checks in
        // CheckRMSStatus and getRequestId find these addresses. A null requester_Id, rec or sender
        // throws NullPointerException before the try.
        rec = rec.toString().trim().replaceAll(" ", "");
        sender = sender.toString().trim().replaceAll(" ", "");

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in create RMS Request");
        try {
            open();
            Cursor cursor;
            cursor = dataBase.query("rmsRequest", allColumnsRMS,
                    "gxkid = ? AND requester = ? AND reqid = ?",
                    new String[]{String.valueOf(gxkId), requester_Id, String.valueOf(reqId)},
                    null, null, null);
            // gxkid, requester and reqid together act as the key. A matching row is updated in
            // place, so repeated status changes do not add duplicate rows.
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("requester", requester_Id);
                values.put("reqid", reqId);
                values.put("gxkid", gxkId);
                values.put("recipients", rec);
                values.put("reasonforrequest", reasonforreq);
                values.put("status", status);
                values.put("reasonfordeny", reasonforDeny);
                values.put("created", created_);
                values.put("modified", modified_);
                values.put("sender", sender);
                // The WHERE clause matches the lookup above, so only the row just found is
                // rewritten.
                dataBase.update("rmsRequest", values,
                        "gxkid = ? AND requester = ? AND reqid = ?",
                        new String[]{gxkId, requester_Id, reqId});
            } else {
                ContentValues values = new ContentValues();
                values.put("requester", requester_Id);
                values.put("reqid", reqId);
                values.put("gxkid", gxkId);
                values.put("recipients", rec);
                values.put("reasonforrequest", reasonforreq);
                values.put("status", status);
                values.put("reasonfordeny", reasonforDeny);
                values.put("created", created_);
                values.put("modified", modified_);
                values.put("sender", sender);

                dataBase.insert("rmsRequest", null, values);
            }
            // make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        close();
        return true;
    }

    //create new entry of Audit in local database

    public boolean create_Audit_Entry(String loggedInUser, String payload) {
        // Adds one audit row holding the user and an opaque payload string. It returns false only
        // if the insert throws, since insert reports failure as -1 without throwing.
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in create new Audit Entry in local database");

        try {
            open();
            // create new entry in local database.
            ContentValues values = new ContentValues();
            values.put("loggedInUser", loggedInUser);
            values.put("payload", payload);

            dataBase.insert("audit_entries", null, values);

            close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        return true;
    }

    //Get all audit entries of the user from sqlite
    public Cursor getAudit_Entries(String loggedInUser) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " get all logs from sqlite and send to server while " +
                "network connected.");
        Cursor cursor = null;
        try {
            open();

            // The caller owns this cursor and must close it. It is null if open() or the query
            // threw.
            cursor = dataBase.query("audit_entries", allColumnsAUDIT,
                    "loggedInUser = ?",
                    new String[]{String.valueOf(loggedInUser)}, null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return cursor;
    }

    //delete log after successfully sent to server.
    public boolean deleteAudit_Entries(int id, String loggedInUser) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " delete log after successfully sent to server.");
        try {
            open();

            // Deletes by both id and owner, so an id taken from another user's rows deletes
            // nothing.
            int num = dataBase.delete("audit_entries", "id = ? AND loggedInUser = ?",
                    new String[]{String.valueOf(id), String.valueOf(loggedInUser)});
            // True only when a row was actually removed. An id that is already deleted gives
            // false.
            if (num > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        close();
        return false;
    }


    //create new entry of Emails in local database

    public boolean fnDbInsertEmail(ContentValues emailValues) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in create new Email entry in local database");

        try {
            open();

            // String.valueOf on a missing ContentValues key gives the text "null". Such an entry
            // is therefore checked against rows whose column holds "null".
            Cursor c = dataBase.query("emails", new String[]{"eml_gxkid"},
                    "eml_gxkid = ? AND eml_logged_in_user = ? AND eml_type = ?",
                    new String[]{String.valueOf(emailValues.get("eml_gxkid")),
                            String.valueOf(emailValues.get("eml_logged_in_user")),
                            String.valueOf(emailValues.get("eml_type"))},
                    null, null, null);

            // insert only when no matching entry exists yet
            if (c.getCount() == 0) {
                // Skips the insert when the same gxkid, user and type already exist. The method
                // still returns true in that case.
                dataBase.insert("emails", null, emailValues);
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        close();
        return true;
    }

    //Read emails from local database
    public Cursor fnDbReadEmail(String loggedInUser, String emlType) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Read emails from local database");
        Cursor emails = null;
        try {
            open();

            // The emlType argument is matched against the eml_mode column. The caller owns the
            // returned cursor and must close it, and it is null on failure.
            emails = dataBase.query("emails", allColumnsEMAILS,
                    "eml_logged_in_user = ? AND eml_mode = ?",
                    new String[]{String.valueOf(loggedInUser), String.valueOf(emlType)},
                    null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return emails;
    }

    //Delete email entries from local database
    public boolean fnDbDeleteEmail(String loggedInUser, String result, String gxkid) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "for refresh list items delete the already " +
                "existing list from local database");
        try {
            open();
            // A null gxkid clears every entry of this user and mode, for example before a list
            // refresh. Otherwise only that one entry is removed.
            if (gxkid == null) {
                dataBase.delete("emails",
                        "eml_logged_in_user = ? AND eml_mode = ?",
                        new String[]{String.valueOf(loggedInUser), String.valueOf(result)});
            } else {
                dataBase.delete("emails",
                        "eml_logged_in_user = ? AND eml_mode = ? AND eml_gxkid = ?",
                        new String[]{String.valueOf(loggedInUser), String.valueOf(result), gxkid});
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        close();
        return true;
    }

    //Mark the email entry as revoked
    public boolean fnDbRevokeEmail(String key) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "for refresh list items revoke the already " +
                "existing listitem in local database");
        try {
            open();

            ContentValues values = new ContentValues();
            values.put("eml_revoked", "true");

            // Marks every row with this gxkid as revoked, across all users and modes. The flag is
            // stored as the text "true".
            dataBase.update("emails", values,
                    "eml_gxkid = ? ",
                    new String[]{key});
            close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        return true;
    }

    /**
     * Returns the datetime of the first matching email entry. It returns null when there is none
     * or when the query fails.
     */
    public String fnDbReadEmailDateTime(String loggedInUser, String gxkid) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Read email datetime from local database");

        try {
            open();
            Cursor cursor = dataBase.query("emails",
                    new String[]{"eml_datetime"},
                    "eml_logged_in_user = ? AND eml_gxkid = ?",
                    new String[]{String.valueOf(loggedInUser), String.valueOf(gxkid)},
                    null, null, null);

            // The cursor has a single projected column, so index 0 is eml_datetime.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return null;
    }

    //create new entry of Identities in Login History database

    public boolean fnDbInsertLoginHistory(String identity, int loginMode) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": New identity entry in login history database");

        try {
            open();

            // loginMode is an int and is placed straight into the selection text, while identity
            // is bound as an argument. The same identity with a different mode gets its own row.
            Cursor cursor = dataBase.query("loginHistory", allColumnsLoginHistory,
                    "login_identity = ? AND login_mode=" + loginMode,
                    new String[]{String.valueOf(identity)}, null, null, null);

            // Inserts only when the pair is new, so repeated logins with the same identity and
            // mode add nothing.
            if (cursor.getCount() == 0) {

                // create new entry in local database.
                ContentValues values = new ContentValues();
                values.put("login_identity", identity);
                values.put("login_mode", loginMode);

                dataBase.insert("loginHistory", null, values);
            }

            if (cursor != null) {
                cursor.close();
            }

            close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        return true;
    }

    //Read identities from login history(Database)

    public Cursor fnGetDbLoginHistory() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Read login history identities from database");
        Cursor cursor = null;
        try {
            open();

            // Sorted by identity in ascending order. The caller owns this cursor and must close
            // it, and it is null on failure.
            cursor = dataBase.query("loginHistory", allColumnsLoginHistory,
                    null, null, null, null, "login_identity" + " ASC");

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        return cursor;
    }

    //create new entry of appliance in pending_appliance database

    public boolean fnDbInsertPendingAppliance(String identity, String filePath, String fileRefName) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " creating new appliance pending entry in local database");

        try {
            open();

            // Only the row count matters here, so a single column is projected.
            Cursor cursor = dataBase.query("pending_appliance", new String[]{"pend_id"},
                    "pend_identity = ? AND pend_file_path = ? AND pend_file_ref = ?",
                    new String[]{String.valueOf(identity), String.valueOf(filePath),
                            String.valueOf(fileRefName)},
                    null, null, null);

            // The same identity, path and reference triple is stored once. A repeated call still
            // returns true.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("pend_identity", identity);
                values.put("pend_file_path", filePath);
                values.put("pend_file_ref", fileRefName);

                dataBase.insert("pending_appliance", null, values);
            }
            cursor.close();
            close();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return false;
        }
        return true;
    }

    //Get all file path from pending_appliance database.

    public Cursor getPendingAppliance() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " getting all pending file entry from local database " +
                "for upload");
        Cursor cursor = null;
        try {
            open();

            // Every pending row for all identities, in unspecified order. The caller owns this
            // cursor and must close it.
            cursor = dataBase.query("pending_appliance", allColumnsPendingAppliance,
                    null,
                    null, null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return cursor;
    }

    //delete appliance pending file entry after successfully sent to server.
    public boolean deletePendingAppliance(String identity, String filePath, String fileRef) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " delete appliance pending file entry " +
                "after successfully sent to server.");
        try {
            open();

            // Matches all three values, so a caller must pass back exactly what
            // fnDbInsertPendingAppliance stored.
            int num = dataBase.delete("pending_appliance",
                    "pend_identity = ? AND pend_file_path = ? AND pend_file_ref = ?",
                    new String[]{String.valueOf(identity), String.valueOf(filePath),
                            String.valueOf(fileRef)});
            // True only when at least one row was deleted. A second call for the same file returns
            // false.
            if (num > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        close();
        return false;
    }

}
