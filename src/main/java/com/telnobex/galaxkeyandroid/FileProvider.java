/*
 * Serves files to other apps by name only. openFile resolves the URI's last path segment inside
 * the folder chosen by the static flags, refuses names that resolve outside that folder, and
 * returns a read-only descriptor. getType maps the name's extension to a MIME type. query, insert,
 * delete and update do nothing.
 */
package com.telnobex.galaxkeyandroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider for content://com.telnobex.TelnobexAndroid.FileProvider/<file name>, used to
 * hand decrypted files to viewer apps. The flags, set by the screen just before it starts the
 * viewer, say which folder the name is looked up in:
 * bAreWeShowingEmlFile - an attachment of the opened email (cache "Attachments", ActivityEmailReader),
 * bAreWeShowingDraft - a draft attachment (data dir "AttachmentsForDraft", ActivityEmailComposer),
 * bAreWeGivingGxkToEmailApp - the secured .gxk handed to a mail app (external "TelnobexTempFiles"),
 * none set - a restored document (the cache directory, ActivityAuthenticationIntentFilter).
 */
public class FileProvider extends ContentProvider {

    /**
     * These flags are static and shared by the whole process. If several are true, the one
     * fnGetFolder checks first wins.
     */
    public static boolean bAreWeShowingEmlFile = false;
    public static boolean bAreWeShowingDraft = false;
    public static boolean bAreWeGivingGxkToEmailApp = false;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fnGetFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Takes the extension from the whole URI string and lower-cases it, so Report.PDF gets the
        // same type as report.pdf. An unknown extension gives null.
        String strExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (strExtension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExtension.toLowerCase());
    }

    // The folder the current flags point at
    private File fnGetFolder() {
        if (bAreWeShowingEmlFile) {
            return new File(getContext().getCacheDir(), "Attachments");
        }
        if (bAreWeShowingDraft) {
            return new File(getContext().getApplicationInfo().dataDir, "AttachmentsForDraft");
        }
        if (bAreWeGivingGxkToEmailApp) {
            return new File(Environment.getExternalStorageDirectory(), "TelnobexTempFiles");
        }
        return getContext().getCacheDir();
    }

    // The file named by the last path segment, or null if the name leads out of the folder
    private File fnGetFile(Uri uri) {
        String strName = uri.getLastPathSegment();
        if (strName == null) {
            return null;
        }
        File folder = fnGetFolder();
        File file = new File(folder, strName);
        try {
            // Both paths are made canonical before comparing, so a name such as ../shared_prefs/x
            // that escapes the folder is rejected. Appending the separator stops a sibling folder
            // like Attachments2 from matching Attachments as a prefix. A path that cannot be
            // resolved is also refused.
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
