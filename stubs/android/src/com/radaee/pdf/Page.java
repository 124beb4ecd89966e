// Stand-in for com.radaee.pdf.Page of the Radaee PDF SDK (not served by any registry).
// Only the nested Annotation type is used (as a parameter of PDFReaderListener.OnAnnotClicked).
package com.radaee.pdf;

public class Page {

    /**
     * Empty here; Radaee's Page.Annotation has methods for the annotation's data.
     */
    public class Annotation {
    }
}
