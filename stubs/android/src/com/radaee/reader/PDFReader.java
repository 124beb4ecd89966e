// Stand-in for com.radaee.reader.PDFReader of the Radaee PDF SDK (not served by any registry).
// A View that shows the opened Document as a plain placeholder page (a white page with the file
// name on a grey background); it renders no PDF content. PDFReaderListener has the callbacks the
// app implements; this stand-in never fires them (there are no pages, links or annotations).
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.io.File;

public class PDFReader extends View {

    public interface PDFReaderListener {
        void OnPageChanged(int pageno);

        void OnOpenURI(String uri);

        void OnOpenMovie(String path);

        void OnOpenSound(int[] paras, String path);

        void OnOpenAttachment(String path);

        void OnOpen3D(String path);

        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

        void OnSelectEnd(String text);

        void OnPageModified(int pageno);
    }

    private Document m_doc;
    private PDFReaderListener m_listener;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here rtol is ignored and the listener is only kept, and nothing calls it; Radaee's reader
     * lays pages out from right to left when rtol is true and reports page changes through the
     * listener.
     */
    public void PDFOpen(Document doc, boolean rtol, PDFReaderListener listener) {
        m_doc = doc;
        m_listener = listener;
        invalidate();
    }

    public void PDFClose() {
        m_doc = null;
        m_listener = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (m_doc == null || !m_doc.IsOpened()) {
            return;
        }
        // an A4-shaped page, centred, with a margin of 1/20 of the view's width
        float margin = getWidth() / 20f;
        float pageWidth = Math.min(getWidth() - 2 * margin, (getHeight() - 2 * margin) * 210f / 297f);
        float pageHeight = pageWidth * 297f / 210f;
        float left = (getWidth() - pageWidth) / 2;
        float top = (getHeight() - pageHeight) / 2;
        m_paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + pageWidth, top + pageHeight, m_paint);
        m_paint.setColor(Color.DKGRAY);
        m_paint.setTextSize(pageWidth / 20);
        m_paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(new File(m_doc.GetPath()).getName(), getWidth() / 2f, top + pageHeight / 2, m_paint);
    }
}
