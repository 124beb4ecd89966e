package com.telnobex.galaxkeycorelib;

import android.content.Context;

public class LocalizationFormatter {

    public static String fnGetString(Context actContext, int resource, String... arguments) {
        String format = actContext.getResources().getString(resource);
        int count = 1;
        while(count <= arguments.length) {
            format = format.replace("%" +count, arguments[count - 1]);
            count++;
        }
        return format;
    }
}
