/*
 * Shows a PDF, fetches the user's stored signature image, and lets the user draw a new signature.
 * On creation the activity opens the PDF named by the "PDFPath" extra in a PDFReader view. It also
 * starts SignedImageFile, which downloads the current identity's signature as Base64 GXK data,
 * writes it to the cache and passes it to importData. importData restores the file through
 * RestoreFileFragment, whose onSuccess shows the image in a dialog. Menu items toggle signing
 * modes, open a drawing dialog built on MyDrawView, or start SecuredFile. PutSignedImage (the
 * drawn PNG, found through signPath) and SecuredFile (the PDF) each pack their file with the owner
 * and signatories into a new GXK file and upload it.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Adapters.ColorPickerDialog;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;

import telnobex.GXK;
import telnobex.TelnobexUser;
import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;
import telnobex.SecuredDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SecureSignViewPort extends AppCompatActivity implements PDFReader.PDFReaderListener, ColorPickerDialog.OnColorChangedListener, RestoreFileFragment.TaskCallbacks {
    /**
     * Prefix for importData's log lines; each inner task declares its own DEBUG_STRING field that
     * shadows this one.
     */
    private static String DEBUG_STRING = "SignedFile";
    Context mContext;
    /**
     * Reader view taken from the inflated layout; openDoc binds it to m_doc and onDestroy closes
     * it.
     */
    private PDFReader m_reader = null;
    private PDFThumbView m_thumb = null;

    /**
     * Created with the activity, so openDoc can call Close before Open even the first time;
     * onDestroy closes it again.
     */
    private Document m_doc = new Document();
    File sdDir = Environment.getExternalStorageDirectory();
    private RelativeLayout m_layout;
    /**
     * Menu toggles; turning on newSignActive clears oldSignActive and the reverse, so at most one
     * of the two is true after any menu action.
     */
    private boolean newSignActive = false;
    private boolean oldSignActive = false;
    private boolean stampActive = false;
    private RelativeLayout mContentView;
    /**
     * Captured in onCreateOptionsMenu; the toggle code treats getItem(0) as the new-sign entry and
     * getItem(1) as the existing-sign entry.
     */
    Menu menu;
    /**
     * Colour swatch in the current drawing dialog's header; colorChanged repaints it.
     */
    View clrBar;
    /**
     * Assigned in importData; onSuccess uses it to remove the restore fragment.
     */
    FragmentManager fm;
    private String m_strLoginId;
    private String m_strPassword;
    /**
     * GXK type of the first document in the most recently imported file.
     */
    int nGxkType;
    /**
     * PDF path from the launching intent; it is both displayed and uploaded as the source document
     * by SecuredFile.
     */
    String path;
    String strBasePath;
    /**
     * Replaced each time newSign builds a dialog; colorChanged and the dialog buttons act on the
     * current instance.
     */
    MyDrawView myDrawView;
    Bitmap signedBitmap;
    /**
     * Absolute path of the last PNG written by MyDrawView.saveFile; PutSignedImage reads it as the
     * document to secure.
     */
    String signPath;
    private Document doc;

    /**
     * Email ids of every user listed in the imported GXK file, in list order.
     */
    String[] m_arrLoginId=null;
    RestoreFileFragment restoreFileFragment;
    String m_strFilePath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mContext = this;
            // A missing action bar or other failure here is only printed, so setup continues with
            // the PDF below.
            getSupportActionBar().setTitle(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        path = this.getIntent().getStringExtra("PDFPath");
        try {

            // The PDF library is initialised before the reader layout is inflated and before any
            // Document is opened.
            Global.Init(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);

            m_layout = (RelativeLayout)inflater.inflate(R.layout.pdfreader, null, false);
            m_reader = (PDFReader) m_layout.findViewById(R.id.view);
            setContentView(m_layout);
            openDoc(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature fetch starts whether or not the PDF opened, because failures above are
        // only printed. From API 11 the thread-pool executor keeps it from queuing behind other
        // tasks on AsyncTask's serial default executor.
        if (Build.VERSION.SDK_INT >= 11)
            new SignedImageFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else new SignedImageFile().execute();
    }

    /**
     * Closes any open document and opens the path with a null password. Only a return of 0 sets
     * the cache file in the library's temp directory and hands the document to the reader. Any
     * other result leaves the reader empty, with no message.
     */
    public void openDoc(String path) {
        m_doc.Close();
        int ret = m_doc.Open(path, null);
        if (ret == 0) {
            m_doc.SetCache(Global.tmp_path + "/pdftemp.dat");
            m_reader.PDFOpen(m_doc, false, this);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases in order: thumbnail view, reader, document, then the library's temp files, all
        // before the activity itself is torn down.
        if( m_thumb != null )
        {
            m_thumb.thumbClose();
            m_thumb = null;
        }
        if( m_reader != null )
        {
            m_reader.PDFClose();
        }
        if( m_doc != null )
            m_doc.Close();
        Global.RemoveTmp();
        super.onDestroy();
    }

    /**
     * The reader callbacks below are empty; the viewer does not react to page, annotation, link or
     * media events.
     */
    @Override
    public void OnPageModified(int pageno) {

    }

    @Override
    public void OnPageChanged(int pageno) {

    }

    @Override
    public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {

    }

    @Override
    public void OnSelectEnd(String text) {

    }

    @Override
    public void OnOpenURI(String uri) {

    }

    @Override
    public void OnOpenMovie(String path) {

    }

    @Override
    public void OnOpenSound(int[] paras, String path) {

    }

    @Override
    public void OnOpenAttachment(String path) {

    }

    @Override
    public void OnOpen3D(String path) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_secure_sign, menu);
        // Kept so the toggle and dialog code can reset the sign icons later.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An icon that is turned on is tinted green; multiplying by white leaves it as drawn,
        // which marks it as off.
        switch (item.getItemId()) {
            case R.id.action_exsign:
                // Turning existing-sign mode on only changes flags and tints and clears new-sign
                // mode; it starts nothing else.
                if (oldSignActive) {
                    // none
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = false;
                } else {
                    //green
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = true;
                    menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                }
                break;
            case R.id.action_newsign:
                // Turning new-sign mode on clears existing-sign mode and opens the drawing dialog;
                // turning it off only resets the tint and flag.
                if (newSignActive) {
                    // none
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                } else {
                    //green
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    newSignActive = true;
                    menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = false;
                    newSign();
                }
                break;
            case R.id.action_save:
                // Uploads the viewed PDF whatever the sign or stamp flags are.
                if (Build.VERSION.SDK_INT >= 11)
                    new SecuredFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else new SecuredFile().execute();
                break;
            case R.id.action_stamp:
                // Stamp mode toggles on its own and does not clear either sign mode.
                if (stampActive) {
                    // none
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    stampActive = false;
                } else {
                    //green
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    stampActive = true;
                }
                break;
            // Undo is consumed with no action.
            case R.id.action_undo:
                break;
            default:
                // Unhandled items go to the superclass; every handled item returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSuccess(String strResult, String strSPP, String strSS_SymKey, String strSymKey, String gxkId) {
        // RestoreFileFragment callback. The fragment is removed first, then strResult is treated
        // as the path of the restored image. If no file exists there, nothing is shown. The key
        // and id arguments are not used.
        fm.beginTransaction().remove(restoreFileFragment).commit();
        File imgFile = new  File(strResult);

        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView imgView = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgView.setLayoutParams(lp);
            imgView.setImageBitmap(myBitmap);
            // Shows the decoded image at its natural size; OK only closes the dialog.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Image")
                    .setView(imgView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .show();
        }
    }

    @Override
    public void onErrorOccured(String strResult, String strSecDoc) {
        // Both error callbacks show the same toast; the error text passed in is not shown.
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String strError) {
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }


    /**
     * Builds a modal drawing dialog: a custom header with title, colour-picker label and swatch,
     * and a canvas holding a new MyDrawView. The buttons are registered with null listeners and
     * given real handlers after show(). A plain listener would close the dialog on every click.
     * Overriding them keeps it open after a failed save and on Clear.
     */
    private void newSign() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout canvas = (LinearLayout) inflater.inflate(R.layout.dialog_wetsign_canvas, null,
                false);
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.dialog_wetsign_header, null,
                false);

        TextView lbl_clrPick = (TextView) header.findViewById(R.id.lbl_clrPick);
        TextView lbl_title = (TextView) header.findViewById(R.id.lbl_title);
        lbl_title.setText(getResources().getString(R.string.clr_dlg_title));

        clrBar = (View) header.findViewById(R.id.view_clr);

        lbl_clrPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker reports the chosen colour back through colorChanged, which this
                // activity implements.
                ColorPickerDialog color = new ColorPickerDialog(SecureSignViewPort.this, SecureSignViewPort.this, "picker", Color.BLACK, Color.WHITE);
                color.show();
            }
        });

        myDrawView = new MyDrawView(this);
        canvas.addView(myDrawView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot close it; only OK (after a successful
        // save) or Cancel close it, and both reset the mode flags and icons.
        builder.setCancelable(false);
        builder.setView(canvas);
        builder.setTitle(getResources().getString(R.string.clr_dlg_title));
        builder.setPositiveButton(getResources().getString(R.string.clr_dlg_btn_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.clr_dlg_btn_cancel), null);
        builder.setNeutralButton(getResources().getString(R.string.clr_dlg_btn_clear), null);
        builder.setCustomTitle(header);

        final AlertDialog alertDialog = builder.create();

        // The buttons exist only once the dialog is shown, so getButton must come after show().
        alertDialog.show();

        // set positive button

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParamsPositiveButton = (LinearLayout.LayoutParams) positiveButton
                .getLayoutParams();
        // All three buttons get the same weight, so they share the row width evenly.
        layoutParamsPositiveButton.weight = 10;
        positiveButton.setLayoutParams(layoutParamsPositiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing is written to the cache first. Only if that succeeds are both icons
                // and flags reset, the dialog closed and the upload started. On failure the dialog
                // stays open with the drawing intact.
                if (myDrawView.saveFile(SecureSignViewPort.this, "signature.png")) {
                    menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                    oldSignActive = false;
                    alertDialog.dismiss();
                    if (Build.VERSION.SDK_INT >= 11)
                        new PutSignedImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else new PutSignedImage().execute();

                } else {
                    Toast.makeText(SecureSignViewPort.this, getResources().getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                }

            }
        });

        // set negative button
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParamsNegativeButton = (LinearLayout.LayoutParams) negativeButton
                .getLayoutParams();
        layoutParamsNegativeButton.weight = 10;
        negativeButton.setLayoutParams(layoutParamsNegativeButton);

        // Closes without saving and discards the drawing; signPath keeps any earlier value.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                newSignActive = false;
                oldSignActive = false;
                alertDialog.dismiss();

            }
        });

        // set clear button
        Button clearButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParamsClearButton = (LinearLayout.LayoutParams) clearButton
                .getLayoutParams();
        layoutParamsClearButton.weight = 10;
        clearButton.setLayoutParams(layoutParamsClearButton);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erases committed strokes but keeps the dialog open and the chosen colour.
                myDrawView.clear();

            }
        });
    }


    /**
     * The key is ignored. The new colour applies to the stroke in progress and to later strokes;
     * strokes already committed to the bitmap keep their colour.
     */
    @Override
    public void colorChanged(String key, int color) {
          myDrawView.setColor(color);
         clrBar.setBackgroundColor(color);
    }

    /**
     * Finger-drawing surface. While the finger is down, the stroke builds up in mPath and is drawn
     * over the off-screen bitmap. On lift it is painted into the bitmap and the path is cleared.
     * saveFile exports that bitmap.
     */
    class MyDrawView extends View {
        /**
         * Last size from onSizeChanged; saveFile uses it as the exported image size.
         */
        int w;
        int h;
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private Paint mPaint;
        private float mX, mY;
        /**
         * A move shorter than 4 px on both axes adds no segment. From (10,10), a move to (12,13)
         * has dx 2 and dy 3 and is skipped; a move to (15,11) has dx 5 and adds a curve.
         */
        private static final float TOUCH_TOLERANCE = 4;

        public MyDrawView(Context c) {
            super(c);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(3);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A fresh blank bitmap is made on every size change, so strokes drawn before a resize
            // are lost. mBitmap and mCanvas exist only after the first layout pass.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            this.w = w;
            this.h = h;
        }

        /**
         * Takes the full width offered by the parent and a fixed height of 300 pixels whatever the
         * parent allows; a 720-px-wide parent gives a 720x300 canvas.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentViewHeight = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Committed strokes first, then the live path on top, so the current stroke shows
            // before the finger lifts.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }


        public void setColor(int color) {
            mPaint.setColor(color);
        }

        private void touch_start(float x, float y) {
            // Resetting drops any path left over from a gesture that never reached ACTION_UP.
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The previous point is the control point and the midpoint is the end point, which
                // gives smooth curves. Example: from (0,0), a touch at (8,4) curves to (4,2) and
                // stores (8,4) as the new previous point.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touch_up() {
            // The curve ends at the last midpoint, so a straight line reaches the final stored
            // point. The path is then painted into the bitmap and reset, so onDraw does not draw
            // it twice.
            mPath.lineTo(mX, mY);

            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Only down, move and up are handled; other actions such as cancel leave the path as
            // it is until the next down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returns true for every event so the view receives the rest of the gesture.
            return true;
        }

        public void clear() {
            // Clears to transparent; saveFile later puts the result over white.
            mBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
            System.gc();
        }

        /**
         * Writes the drawing as a PNG named filename in the app cache, replacing an earlier file
         * of that name. signPath is set before the image is written, so it points at this file
         * even if a later step fails. Returns true only when every step finishes without an
         * exception.
         */
        public boolean saveFile(Context context, String filename) {
            boolean isFileSaved = false;
            try {

                File f = new File(context.getCacheDir(), filename);
                f.createNewFile();
                signPath = f.getAbsolutePath();
                mBitmap.setHasAlpha(true);
                Bitmap bm = mBitmap;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 0/*Ignored for PNGs*/, bos);
                byte[] bitmapdata = bos.toByteArray();
                Bitmap bitmap = mBitmap;
                // Composite at the view size: a solid white rectangle, then the drawing scaled
                // from the bitmap's size to w x h. The two sizes normally match, so it copies 1:1
                // and transparent areas come out white.
                Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                Canvas now = new Canvas(output);
                // white background under the drawn signature
                now.drawRect(new Rect(0, 0, w, h), paint);
                now.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, w, h), null);
                FileOutputStream fos = new FileOutputStream(f);
                output.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                isFileSaved = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isFileSaved;
        }


    }


    /**
     * Two routes, chosen by URI scheme. A content URI goes to a ResolveGxkFileFragment. Anything
     * else is read as a file path and loaded here. Uri.parse on an absolute path such as the one
     * SignedImageFile builds has a null scheme, so that path takes the file branch.
     */
    private void importData(Uri filePath) {
        String strScheme = filePath.getScheme();
        try {
            fm = getFragmentManager();

            if (ContentResolver.SCHEME_CONTENT.equals(strScheme)) {
                // Looking up the tag first means a repeated import does not add a second resolver
                // while one exists.
                ResolveGxkFileFragment downLoadFragment = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
                if (downLoadFragment == null) {
                    ResolveGxkFileFragment downLoadFragment1 = new ResolveGxkFileFragment(filePath);
                    fm.beginTransaction().add(downLoadFragment1, "ResolveGXK").commit();
                }
            } else {
                final TelnobexApp app = (TelnobexApp) getApplicationContext();
                GXK myGXK = new GXK(mContext);
                myGXK.setAppDataPath(getApplicationInfo().dataDir);

                strBasePath = getCacheDir().getAbsolutePath();

                m_strFilePath = filePath.getPath();

                myGXK.loadGXK(m_strFilePath);
                List<SecuredDocument> sec = myGXK.getDocumentList();
                // Only the first document's type is recorded.
                SecuredDocument securedDocument = sec.get(0);
                nGxkType = securedDocument.getFileType().getGxkType();
                List<TelnobexUser> Temp = myGXK.getUserList();
                int nSize = Temp.size();
                m_arrLoginId = new String[nSize];
                for (int i = 0; i < nSize; i++)
                    m_arrLoginId[i] = ((TelnobexUser) myGXK.getUserList().get(i)).getEmailId();

                // Restore runs only if a previous password is known; otherwise the import ends
                // here and no fragment callback follows.
                if (app.fnGetLastPasswordUsed().length() > 0) {
                    KIdentity loggedinIdentity = null;
                    Boolean bFound = false;
                    {
                        for (TelnobexUser user : myGXK.getUserList()) {
                            for (KIdentity identity : app.mListUserLoggedInIdentities) {

                                String strIdentity, strUser;
                                strIdentity = identity.getEmailId();
                                strUser = user.getEmailId().trim();
                                if (identity.getEmailId().compareToIgnoreCase(user.getEmailId().trim()) == 0) {

                                    bFound = true;
                                    loggedinIdentity = identity;
                                    app.mCurrentSelectedIdentity = identity;
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current selected identity is- " + app.mCurrentSelectedIdentity);
                                    break;
                                }
                            }
                            if (bFound)
                                break;
                        }
                    }
                    if (bFound) {
                        // A restore is added only when none is registered under the tag. Its
                        // outcome arrives through onSuccess, onErrorOccured or onError.
                        restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                        if (restoreFileFragment == null) {
                            m_strLoginId = loggedinIdentity.getEmailId().trim();
                            // The app's last-used password is sent, not one stored on the matched
                            // identity.
                            m_strPassword = app.mLastPasswordUsed;
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending data to restore the gxk file");
                            // restore the gxk using the fragment
                            restoreFileFragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, false);
                            fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();


                        }
                    }


                }
            }
        } catch (Exception e) {
            // Failures are only logged; the user gets no message.
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }


    /**
     * Uploads the drawn signature. In the background it reads the document extras, keeps the
     * usable signatories and builds a new GXK file owned by "docowner". The file holds the PNG at
     * signPath and is secured with the current identity's decrypted private key. It is then
     * uploaded with fnPutSignImgFile. The task counts as successful only when the upload returns
     * "true".
     */
    class PutSignedImage extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        private String DEBUG_STRING = "SecureSignImgToGXK";
        /**
         * Never changed here, so SecureDocument always receives false.
         */
        boolean m_bShouldSign = false;
        String mStrGxkFilePath = null;
        String mStrFromEmailId = null;
        String mStrToEmailId = null;
        String docfilename = null;
        String docreference = null;
        String strRes = null;
        ArrayList<String> mListToAddress = new ArrayList<String>();
        ProgressDialog m_progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits for the task to finish.
            m_progressDialog = ProgressDialog.show(SecureSignViewPort.this, null, getString(R.string.saving_sign), true, false, null);
        }

        @Override
        protected String doInBackground(String... arrParams) {
            try {
                docreference = getIntent().getStringExtra("docreference");
                mStrFromEmailId = getIntent().getStringExtra("docowner");
                docfilename = getIntent().getStringExtra("docfilename");
                mStrToEmailId = getIntent().getStringExtra("signatories");
                String[] rece = mStrToEmailId.trim().toString().split(",");

                GXK objGxk = app.mObjGxk;
                //Check for all emails in signatories
                for (String e : rece) {
                    if (e.trim().length() > 0) {
                        // An entry whose status on the app-wide GXK is -1 is left out of the
                        // recipients.
                        if (objGxk.fnGetEmailStatusFor(e) != -1) {
                            mListToAddress.add(e);
                        }

                    }
                }
                // A fresh GXK object is used, so users and documents added here do not build up
                // on the app-wide instance.
                objGxk = new GXK(mContext);
                // The service point comes from the identity chosen during import.
                objGxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
                objGxk.setAppDataPath(getApplicationInfo().dataDir);


                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .gxk file");
                // A random name gives each upload its own file in the app data directory.
                UUID uuid = UUID.randomUUID();
                String strTemporaryFileName = uuid.toString();
                //add from user
                TelnobexUser fromUser = new TelnobexUser();
                fromUser.setEmailId(mStrFromEmailId);
                fromUser.setOwner(true);
                fromUser.setForceConfirm(false);
                objGxk.fnAddUser(fromUser);
                for (String toAddress : mListToAddress) {
                    TelnobexUser toUser = new TelnobexUser();
                    toUser.setEmailId(toAddress);
                    toUser.setOwner(false);
                    toUser.setForceConfirm(false);
                    objGxk.fnAddUser(toUser);
                }
                //Adding source file
                SecuredDocument secDoc = new SecuredDocument();
                secDoc.setSourcePath(signPath);
                secDoc.setFileType(SecuredDocument.GXKFILETYPE.OTHER);
                secDoc.setDocumentName(docfilename);
                secDoc.setDocumentNameAsSubject(docfilename);
                KSecure secure = new KSecure(SecureSignViewPort.this);
                // The stored key is Base64 text of AES-encrypted bytes. The identity's raw
                // password is used to decrypt it, and the app's last password if that is null.
                String pvtKey = app.mCurrentSelectedIdentity.getPrivateKey();
                String strPassword = app.mCurrentSelectedIdentity.getRawPass();
                if (strPassword == null)
                    strPassword = app.mLastPasswordUsed;
                byte[] decodePrivateKey = Base64.decode(pvtKey.getBytes(), Base64.DEFAULT);
                byte[] decryptedPrivateKey = secure.AESDecrypt(decodePrivateKey, strPassword);
                // Converted with the platform default charset.
                String strDecryptPVTKey = new String(decryptedPrivateKey);


                objGxk.fnAddDocumen(secDoc);
                mStrGxkFilePath = objGxk.getAppDataPath() + "/" + strTemporaryFileName + ".gxk";

                Log.d("TelnobexDocGXK", "File Path: " + mStrGxkFilePath);
                // 0 means the file was written; the BRF value comes from the app-wide GXK, not the
                // fresh one.
                int ret = objGxk.SecureDocument(mStrGxkFilePath, strDecryptPVTKey, m_bShouldSign, app.mObjGxk.getBRF());
                if (ret == 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file created successfully");
                    KIdentity objSelectedUser = ((TelnobexApp) getApplicationContext()).mCurrentSelectedIdentity;
                    KSecure kSecure = new KSecure(mContext);
                    // The upload result becomes the task result; on a creation failure strRes
                    // stays null.
                    strRes = kSecure.fnPutSignImgFile(mContext, objSelectedUser.getEmailId(), mStrGxkFilePath, docreference,mStrFromEmailId);

                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to create .gxk file");
                    m_strResult.append(objGxk.getErrorMessage());
                }
            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
                m_strResult.append(e.getMessage());
            }
            // Null on every path that fails before or during the upload.
            return strRes;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            m_progressDialog.setMessage(getString(R.string.saving_sign));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String strParameter) {
            super.onPostExecute(strParameter);
            m_progressDialog.dismiss();
            boolean result = false;
            try {
                // A null result makes equalsIgnoreCase throw; the catch leaves result false, so it
                // is reported as a failed upload.
                if (strParameter.equalsIgnoreCase("true")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result) {
                Toast.makeText(SecureSignViewPort.this, "File uploaded", Toast.LENGTH_LONG).show();
                // Success closes the viewer; on failure it stays open so the user can retry.
                SecureSignViewPort.this.finish();
            } else {
                Toast.makeText(SecureSignViewPort.this, "File upload failed", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Started from onCreate. Fetches the current identity's signature as a Base64 string, writes
     * the decoded bytes to a fixed cache file and imports it. A null reply shows "Image not
     * found".
     */
    class SignedImageFile extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        private String DEBUG_STRING = "SecureSignGetSignedImage";
        String strRes = null;
        ProgressDialog m_progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_progressDialog = ProgressDialog.show(SecureSignViewPort.this, null, getString(R.string.loading), true, false, null);
        }

        @Override
        protected String doInBackground(String... arrParams) {
            try {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": requesting for signed image file");
                // Same application object as the field; this local simply shadows it.
                TelnobexApp app = (TelnobexApp) getApplicationContext();
                KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                KSecure kSecure = new KSecure(mContext);
                // Throws if no identity is selected; the catch leaves strRes null, which leads to
                // the "Image not found" path.
                strRes = kSecure.fnGetSignedImage(mContext, objSelectedUser.getEmailId());

            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
                m_strResult.append(e.getMessage());
            }
            return strRes;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            m_progressDialog.setMessage(getString(R.string.loading));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String strParameter) {
            super.onPostExecute(strParameter);
            m_progressDialog.dismiss();
            // Tests the field rather than the parameter; both hold the same value, since
            // doInBackground returns the field.
            if (strRes != null) {
                try {

                    byte[] gxkfile = Base64.decode(strRes, Base64.DEFAULT);
                    ByteArrayInputStream bis = new ByteArrayInputStream(gxkfile);
                    // Fixed name, so each fetch overwrites the previous file.
                    String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + "signedfilegxk.gxk";
                    File file = new File(filePath);
                    BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));
                    writer.write(gxkfile);
                    writer.flush();
                    writer.close();
                    // Passes a scheme-less URI, so importData loads the file directly.
                    importData(Uri.parse(filePath));
                } catch (IOException e) {
                    Log.v("SaveFileSecDocGXK", "" + e);
                }
            } else {
                Toast.makeText(SecureSignViewPort.this, "Image not found", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Same flow as PutSignedImage, but the secured document is the viewed PDF at path. It is
     * uploaded with fnSecSignPutDocFile and shows the saving_docs message.
     */
    class SecuredFile extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        private String DEBUG_STRING = "SecureSignDocToGXK";
        boolean m_bShouldSign = false;
        String mStrGxkFilePath = null;
        String mStrFromEmailId = null;
        String mStrToEmailId = null;
        String docfilename = null;
        String docreference = null;
        String strRes = null;
        ArrayList<String> mListToAddress = new ArrayList<String>();
        ProgressDialog m_progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_progressDialog = ProgressDialog.show(SecureSignViewPort.this, null, getString(R.string.saving_docs), true, false, null);
        }

        @Override
        protected String doInBackground(String... arrParams) {
            try {
                docreference = getIntent().getStringExtra("docreference");
                mStrFromEmailId = getIntent().getStringExtra("docowner");
                docfilename = getIntent().getStringExtra("docfilename");
                mStrToEmailId = getIntent().getStringExtra("signatories");
                // Same signatory parsing as the image upload: empty entries are skipped and -1
                // status entries are excluded.
                String[] rece = mStrToEmailId.trim().toString().split(",");

                GXK objGxk = app.mObjGxk;
                //Check for all emails in signatories
                for (String e : rece) {
                    if (e.trim().length() > 0) {
                        if (objGxk.fnGetEmailStatusFor(e) != -1) {
                            mListToAddress.add(e);
                        }

                    }
                }
                // A new GXK per save, so users and documents from an earlier save are not carried
                // over.
                objGxk = new GXK(mContext);
                objGxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
                objGxk.setAppDataPath(getApplicationInfo().dataDir);


                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .gxk file");
                UUID uuid = UUID.randomUUID();
                String strTemporaryFileName = uuid.toString();
                //add from user
                TelnobexUser fromUser = new TelnobexUser();
                fromUser.setEmailId(mStrFromEmailId);
                fromUser.setOwner(true);
                fromUser.setForceConfirm(false);
                objGxk.fnAddUser(fromUser);
                for (String toAddress : mListToAddress) {
                    TelnobexUser toUser = new TelnobexUser();
                    toUser.setEmailId(toAddress);
                    toUser.setOwner(false);
                    toUser.setForceConfirm(false);
                    objGxk.fnAddUser(toUser);
                }
                //Adding source file
                SecuredDocument secDoc = new SecuredDocument();
                // The original PDF file is secured, not a copy with any signature on it.
                secDoc.setSourcePath(path);
                secDoc.setFileType(SecuredDocument.GXKFILETYPE.OTHER);
                secDoc.setDocumentName(docfilename);
                secDoc.setDocumentNameAsSubject(docfilename);
                KSecure secure = new KSecure(SecureSignViewPort.this);
                String pvtKey = app.mCurrentSelectedIdentity.getPrivateKey();
                String strPassword = app.mCurrentSelectedIdentity.getRawPass();
                if (strPassword == null)
                    strPassword = app.mLastPasswordUsed;
                byte[] decodePrivateKey = Base64.decode(pvtKey.getBytes(), Base64.DEFAULT);
                byte[] decryptedPrivateKey = secure.AESDecrypt(decodePrivateKey, strPassword);
                String strDecryptPVTKey = new String(decryptedPrivateKey);


                objGxk.fnAddDocumen(secDoc);
                mStrGxkFilePath = objGxk.getAppDataPath() + "/" + strTemporaryFileName + ".gxk";

                Log.d("TelnobexDocGXK", "File Path: " + mStrGxkFilePath);
                // 0 means the file was written; any other value leaves strRes null and reports a
                // failed upload.
                int ret = objGxk.SecureDocument(mStrGxkFilePath, strDecryptPVTKey, m_bShouldSign, app.mObjGxk.getBRF());
                if (ret == 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file created successfully");
                    KIdentity objSelectedUser = ((TelnobexApp) getApplicationContext()).mCurrentSelectedIdentity;
                    KSecure kSecure = new KSecure(mContext);
                    // The reference and owner from the intent tie the upload to the document being
                    // signed.
                    strRes = kSecure.fnSecSignPutDocFile(mContext, objSelectedUser.getEmailId(), mStrGxkFilePath, docreference,mStrFromEmailId);

                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to create .gxk file");
                    m_strResult.append(objGxk.getErrorMessage());
                }
            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
                m_strResult.append(e.getMessage());
            }
            return strRes;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            m_progressDialog.setMessage(getString(R.string.saving_docs));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String strParameter) {
            super.onPostExecute(strParameter);
            m_progressDialog.dismiss();
            boolean result = false;
            try {
                // As in PutSignedImage, a null result is caught and reported as a failure.
                if (strParameter.equalsIgnoreCase("true")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result) {
                Toast.makeText(SecureSignViewPort.this, "File uploaded", Toast.LENGTH_LONG).show();
                // Success closes the viewer; failure leaves it open.
                SecureSignViewPort.this.finish();
            } else {
                Toast.makeText(SecureSignViewPort.this, "File upload failed", Toast.LENGTH_LONG).show();
            }
        }
    }

}
