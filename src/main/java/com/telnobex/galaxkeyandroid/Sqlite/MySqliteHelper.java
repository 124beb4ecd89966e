/*
 * Defines and versions the app's local SQLite database, which holds drafts, the last user, request
 * records, queued audit entries, downloaded emails, login history and pending appliance uploads.
 * Table and column names are public constants so other code can build queries from them, while the
 * CREATE statements stay private. A fresh install runs onCreate, which already builds every table
 * in its version-10 layout. An older database goes through onUpgrade instead, which walks forward
 * one version step at a time and uses isColumnExists to skip any ALTER whose column is already
 * there. getInstance keeps one shared helper in a static field, built from the application
 * context.
 */
package com.telnobex.galaxkeyandroid.Sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MySqliteHelper extends SQLiteOpenHelper {

    Context mContext;
    /**
     * Public, so callers can still build their own helpers alongside the shared one from
     * getInstance; all of them open the same named database file.
     */
    public MySqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Created lazily on the first getInstance call; passing the application context keeps the
     * shared helper from holding on to an activity's context.
     */
    private static MySqliteHelper mInstance = null;
    public static MySqliteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new MySqliteHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public static final String TABLE_DRAFTS = "drafts";
    /**
     * ID is also the primary key column of the request table, and AUDIT_ID has the same value "id"
     * for the audit table.
     */
    public static final String ID = "id";
    public static final String LOGGED_IN_USER = "draftsLoggedInUser";
    public static final String FROM = "draftFrom";
    public static final String TO = "draftTo";
    public static final String CC = "draftCc";
    public static final String SUBJECT = "draftSubject";
    public static final String MESSAGE = "draftMessage";
    public static final String ATTACHMENTS = "draftAttachments";
    public static final String BRF = "i_brf";
    public static final String OWNER = "oo";
    /**
     * GXKID and GXK_ID both name the column "gxkid": the first is used in drafts and the second in
     * the request table.
     */
    public static final String GXKID = "gxkid";
    public static final String VALIDFROM = "validFrom";
    public static final String VALIDTILL = "validTill";
    public static final String SENTON = "senton";
    public static final String EDITFOR = "editfor";
    public static final String CLASSIFY = "classification";
    public static final String CLASSIFY_CHAIN = "classify_chain";

    public static final String TABLE_LAST_USER = "lastUser";
    public static final String LAST_USER_ID = "lastUserId";

    public static final String TABLE_RMS = "rmsRequest";
    public static final String REQUESTER = "requester";
    public static final String GXK_ID = "gxkid";
    public static final String REQ_ID = "reqid";
    public static final String RECIPIENTS = "recipients";
    public static final String REQREASON = "reasonforrequest";
    public static final String STATUS = "status";
    public static final String DENYREASON = "reasonfordeny";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String SENDER = "sender";

    public static final String TABLE_AUDIT = "audit_entries";
    public static final String AUDIT_ID = "id";
    public static final String AUDIT_LOGGEDINUSER = "loggedInUser";
    public static final String AUDIT_PAYLOAD = "payload";

    public static final String TABLE_EMAILS = "emails";
    public static final String MAIL_ID = "eml_id";
    public static final String MAIL_LOGGED_IN_USER = "eml_logged_in_user";
    public static final String MAIL_MODE = "eml_mode";
    public static final String MAIL_GXKID = "eml_gxkid";
    public static final String MAIL_FROM = "eml_from";
    public static final String MAIL_RECIPIENTS = "eml_recipients";
    public static final String MAIL_SUBJECT = "eml_subject";
    public static final String MAIL_DATETIME = "eml_datetime";
    public static final String MAIL_PATH = "eml_path";
    public static final String MAIL_TYPE = "eml_type";
    public static final String MAIL_READ = "eml_read_state";
    public static final String MAIL_GXK = "eml_downloaded_gxk";
    public static final String MAIL_REVOKED = "eml_revoked";

    public static final String TABLE_LOGIN_HISTORY = "loginHistory";
    public static final String LOGIN_ID = "login_id";
    public static final String LOGIN_EMAIL = "login_identity";
    public static final String LOGIN_MODE = "login_mode";

    public static final String TABLE_PENDING_UPLOAD_APPLIANCE = "pending_appliance";
    public static final String PENDING_ID = "pend_id";
    public static final String PENDING_EMAIL = "pend_identity";
    public static final String PENDING_FILE_PATH = "pend_file_path";
    public static final String PENDING_FILE_REF_VALUE = "pend_file_ref";


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion,
     * and a database at version N-1 only gets the steps placed under case N.
     */
    private static final int DATABASE_VERSION = 10;

    private static final String DATABASE_NAME = "ActivityTelnobexDashboard.db";

    /**
     * Already includes every column that onUpgrade adds to drafts, so a new install needs no ALTER
     * steps; the table declares no primary key, so rows have only SQLite's implicit rowid.
     */
    private static final String TABLE_DRAFTS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_DRAFTS + "("
            + LOGGED_IN_USER + " text not null,"
            + FROM + " text, "
            + TO + " text,"
            + CC + " text,"
            + SUBJECT + " text,"
            + MESSAGE + " text,"
            + ATTACHMENTS + " text,"
            + BRF + " INTEGER,"
            + OWNER + " text,"
            + GXKID + " text,"
            + VALIDFROM + " text,"
            + VALIDTILL + " text,"
            + SENTON + " text,"
            + EDITFOR + " INTEGER,"
            + CLASSIFY + " text,"
            + CLASSIFY_CHAIN + " text"
            + ");";

    private static final String TABLE_LAST_USER_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_LAST_USER + "("
            + LAST_USER_ID + " text not null"
            + ");";

    /**
     * Every column except id is NOT NULL, so an insert must supply all of them or it fails.
     */
    private static final String TABLE_RMS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_RMS + "("
            + ID + " INTEGER PRIMARY KEY,"
            + REQUESTER + " text not null,"
            + REQ_ID + " text not null,"
            + GXK_ID + " text not null,"
            + RECIPIENTS + " text not null,"
            + REQREASON + " text not null,"
            + STATUS + " text not null,"
            + DENYREASON + " text not null,"
            + CREATED + " text not null,"
            + MODIFIED + " text not null,"
            + SENDER + " text not null"
            + ");";

    private static final String TABLE_AUDIT_ENTRIES = "CREATE TABLE IF NOT EXISTS " + TABLE_AUDIT + "("
            + AUDIT_ID + " INTEGER PRIMARY KEY,"
            + AUDIT_LOGGEDINUSER + " text not null,"
            + AUDIT_PAYLOAD + " text not null"
            + ");";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows; eml_revoked is already
     * present here, matching what the version-8 step adds.
     */
    private static final String TABLE_EMAILS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_EMAILS + "("
            + MAIL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MAIL_LOGGED_IN_USER + " text,"
            + MAIL_MODE + " text,"
            + MAIL_GXKID + " text,"
            + MAIL_FROM + " text,"
            + MAIL_RECIPIENTS + " text,"
            + MAIL_SUBJECT + " text,"
            + MAIL_DATETIME + " text,"
            + MAIL_PATH + " text,"
            + MAIL_TYPE + " text,"
            + MAIL_READ + " INTEGER,"
            + MAIL_GXK + " text,"
            + MAIL_REVOKED + " text"
            + ");";

    private static final String TABLE_LOGIN_HISTORY_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGIN_HISTORY + "("
            + LOGIN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + LOGIN_EMAIL + " text,"
            + LOGIN_MODE + " INTEGER"
            + ");";

    private static final String TABLE_PENDING_APPLIANCE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDING_UPLOAD_APPLIANCE + "("
            + PENDING_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + PENDING_EMAIL + " text,"
            + PENDING_FILE_PATH + " text,"
            + PENDING_FILE_REF_VALUE + " text"
            + ");";

    /**
     * Used only by the version-6 upgrade step; it empties the audit table but leaves the table in
     * place.
     */
    private static final String TABLE_CLEAR_AUDITLOG = "DELETE FROM " + TABLE_AUDIT
            + ";";



    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL(TABLE_DRAFTS_CREATE);
            database.execSQL(TABLE_LAST_USER_CREATE);
            database.execSQL(TABLE_RMS_CREATE);
            database.execSQL(TABLE_AUDIT_ENTRIES);
            database.execSQL(TABLE_EMAILS_CREATE);
            database.execSQL(TABLE_LOGIN_HISTORY_CREATE);
            database.execSQL(TABLE_PENDING_APPLIANCE_CREATE);
        } catch (Exception ex) {
            System.out.print(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            // Cases fall through so every step after the old version is applied
            switch (oldVersion + 1) {
                case 2:
                    db.execSQL(TABLE_RMS_CREATE);
                    db.execSQL(TABLE_AUDIT_ENTRIES);
                case 3:
                    // Each ALTER is guarded because ALTER TABLE ADD COLUMN fails when the column
                    // already exists.
                    if (!isColumnExists(db, TABLE_DRAFTS, BRF)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + BRF + " INTEGER ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, OWNER)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + OWNER + " TEXT ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, GXKID)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + GXKID + " TEXT ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, VALIDFROM)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + VALIDFROM + " TEXT ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, VALIDTILL)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + VALIDTILL + " TEXT ");
                    }
                case 4:
                    db.execSQL(TABLE_EMAILS_CREATE);
                case 5:
                    db.execSQL(TABLE_LOGIN_HISTORY_CREATE);
                // Runs for any database coming from version 5 or lower and deletes every queued
                // audit entry.
                case 6:
                    // Remove all previous audit entries
                    db.execSQL(TABLE_CLEAR_AUDITLOG);
                case 7:
                    db.execSQL(TABLE_PENDING_APPLIANCE_CREATE);
                case 8:
                    if (!isColumnExists(db, TABLE_EMAILS, MAIL_REVOKED)) {
                        db.execSQL("ALTER TABLE " + TABLE_EMAILS + " ADD COLUMN " + MAIL_REVOKED + " TEXT ");
                    }
                case 9:
                    if (!isColumnExists(db, TABLE_DRAFTS, SENTON)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + SENTON + " TEXT ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, EDITFOR)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + EDITFOR + " INTEGER ");
                    }
                // This is the last step, and its break ends the switch because no case follows.
                case 10:
                    if (!isColumnExists(db, TABLE_DRAFTS, CLASSIFY)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + CLASSIFY + " TEXT ");
                    }
                    if (!isColumnExists(db, TABLE_DRAFTS, CLASSIFY_CHAIN)) {
                        db.execSQL("ALTER TABLE " + TABLE_DRAFTS + " ADD COLUMN " + CLASSIFY_CHAIN + " TEXT ");
                    }
                    break;
            }

            Log.d("SQLite", "oldVersion=" + oldVersion + ",  newVersion=" + newVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the column names from the cursor's metadata, so the check works even on an empty
     * table; any error, such as a missing table, is logged and reported as false.
     */
    public boolean isColumnExists(SQLiteDatabase getReadableDatabase, String table, String column) {
        boolean columnExists = false;
        try {
            Cursor cur = getReadableDatabase.rawQuery(
                    "SELECT * FROM " + table, null);
            List<String> al_columnName = new ArrayList<>(
                    Arrays.asList(cur.getColumnNames()));
            columnExists = al_columnName.contains(column);
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("error", "Error: " + e.getMessage());
        }
        return columnExists;
    }

}
