package com.telnobex.galaxkeyandroid.Sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;

import java.util.List;

/**
 * A shared access point to the local greenDAO database. All of its state lives in static fields,
 * so every instance sees the same helper, connection and session. Each query method opens the
 * database, runs a full query and closes it again. The one exception is fnGetPendingUploadFileObj,
 * which hands back a DAO while the database is still open. Close calls end the current session, so
 * any session-bound object obtained before fnCloseDb should not be used after it.
 */
public class GSSDataSource {

    private static final String DEBUG_STRING = "GSSDataSource.java";

    private static Context mContext;

    private static final String gssDatabase = "telnobexGSS.db";

    private static DaoMaster.DevOpenHelper helper;
    private static SQLiteDatabase db;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    private static GSSDataSource mInstance ;

    public static GSSDataSource getInstance(Context myContext)
    {
        // On the first call, the constructor then replaces this value with the application
        // context, so the helper below is built with the application context. On later calls, the
        // passed context stays, but it is only used for logging.
        mContext = myContext;
        if (mInstance == null)
        {
            // This constructor is public. Calling it directly also overwrites the shared static
            // mContext.
            mInstance = new GSSDataSource(mContext.getApplicationContext());
        }
        if(helper == null)
        {
            helper = new DaoMaster.DevOpenHelper(mContext, gssDatabase, null);
        }
        return mInstance;
    }

    public GSSDataSource(Context pContext) {
        mContext= pContext;
    }

    /**
     * Opens the database only when no connection exists or the last one was closed; an already
     * open connection is reused. Any exception is logged and not rethrown, so the session fields
     * keep whatever values they had before.
     */
    private void fnOpenDb()
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " GSS database opened for Writable mode");
        try {
            if(db != null) {
                if (!db.isOpen()) {
                    // After fnCloseDb, db is closed but not null, so this branch reopens it and
                    // builds a fresh session.
                    db = helper.getWritableDatabase();
                    daoMaster = new DaoMaster(db);
                    daoSession = daoMaster.newSession();
                }
            }else {
                db = helper.getWritableDatabase();
                daoMaster = new DaoMaster(db);
                daoSession = daoMaster.newSession();
            }
        }catch(Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
        }
    }

    /**
     * The steps run in order inside one try block. If db or daoSession is null, the exception
     * stops every later step.
     */
    public void fnCloseDb()
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "in close");
        try {
            db.close();
            helper.close();
            daoMaster = null ;
            daoSession.clear();
            daoSession = null ;
        }catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
        }
    }

    public List<TwoStep> fnGetItemsUserId()
    {
        fnOpenDb();
        // The full result list is loaded before the close, so the returned list stays readable
        // afterwards.
        List<TwoStep> Items = daoSession.getTwoStepDao().queryBuilder().list();
        fnCloseDb();
        return Items;
    }

    public int fnGetPendingUploadFileCount() {
        fnOpenDb();
        // Loads every row just to count them, so the cost grows with the table size.
        int Count = daoSession.getAwsFilesToUploadDao().queryBuilder().list().size();
        fnCloseDb();
        return Count;
    }

    // Leaves the database open for the caller
    public AwsFilesToUploadDao fnGetPendingUploadFileObj() {
        fnOpenDb();
        return daoSession.getAwsFilesToUploadDao();
    }
}
