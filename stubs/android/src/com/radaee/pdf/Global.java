// Stand-in for com.radaee.pdf.Global of the Radaee PDF SDK (not served by any registry).
// Init makes the SDK's temp folder (tmp_path, under the app's cache dir); RemoveTmp deletes it.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {

    public static String tmp_path;

    /**
     * Always true here; Radaee's Init returns false when its licence check fails.
     */
    public static boolean Init(Context context) {
        File tmp = new File(context.getCacheDir(), "rdtmp");
        tmp.mkdirs();
        tmp_path = tmp.getAbsolutePath();
        return true;
    }

    public static void RemoveTmp() {
        if (tmp_path == null) {
            return;
        }
        File tmp = new File(tmp_path);
        File[] files = tmp.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        tmp.delete();
    }
}
