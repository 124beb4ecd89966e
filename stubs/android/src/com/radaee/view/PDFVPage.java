// Stand-in for com.radaee.view.PDFVPage of the Radaee PDF SDK (not served by any registry).
// Only used as a parameter type of PDFReaderListener.OnAnnotClicked; the stand-in reader never creates one.
package com.radaee.view;

/**
 * No members here, unlike Radaee's PDFVPage.
 */
public class PDFVPage {
}
