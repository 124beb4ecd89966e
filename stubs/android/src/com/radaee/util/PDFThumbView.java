// Stand-in for com.radaee.util.PDFThumbView of the Radaee PDF SDK (not served by any registry).
// A (blank) thumbnail strip view; thumbClose releases it.
package com.radaee.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PDFThumbView extends View {

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only redraws; Radaee's thumbClose shuts down the thumbnail view.
     */
    public void thumbClose() {
        invalidate();
    }
}
