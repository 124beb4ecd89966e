/*
 * Starts the sending of queued audit entries. Each start command logs its progress and runs a new
 * AuditlogTask on the application context. Binding is not supported.
 */
package com.telnobex.galaxkeyandroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

/**
 * Sends the audit entries queued in the local database (auditLog_Login starts it when some are
 * waiting). The work runs in AuditlogTask, which stops this service when it is done.
 */
public class Service_Audit_Log extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoggerTelnobex.fnLogProgress("Service_Audit_Log: Service Started...");
        // AuditlogTask needs the TelnobexApp instance, which is the application context.
        new AuditlogTask(getApplicationContext()).execute();
        // Not sticky: queued entries stay in the database for the next login if the service is
        // killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: no client gets a binder.
        return null;
    }
}
