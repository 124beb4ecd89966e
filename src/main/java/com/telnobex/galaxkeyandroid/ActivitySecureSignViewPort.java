/*
 * Shows a PDF whose path arrives in the launching intent and lets the current identity add a drawn
 * signature to it, packaging files as .gxk containers and sending them to a remote service. On
 * creation SignedImageFile fetches a previously stored signature container for the current
 * identity and writes it to the cache. importData then loads it, picks a matching logged-in
 * identity and adds a RestoreFileFragment, whose onSuccess callback shows the restored image in a
 * dialog. The save menu item runs SecuredFile, which packages the PDF for its owner and listed
 * signatories and uploads it. The new-sign item opens a drawing dialog whose saved PNG
 * PutSignedImage packages and uploads the same way. Activity fields carry state between these
 * steps: path, signPath (written by MyDrawView.saveFile), fm and restoreFileFragment (set by
 * importData, used by onSuccess), and the menu toggle flags.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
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

import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.Symm;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.SecuredDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class ActivitySecureSignViewPort extends  AppCompatActivity
                                        implements PDFReader.PDFReaderListener, ColorPickerDialog.OnColorChangedListener, RestoreFileFragment.TaskCallbacks
{
    /**
     * Log prefix for importData; each AsyncTask below declares its own DEBUG_STRING field that
     * shadows this one inside that task.
     */
    private static String DEBUG_STRING = "SignedFile";

    private PDFReader m_reader = null;
    private PDFThumbView m_thumb = null;
    /**
     * Created at construction so openDoc can call Close on it before the first Open without a null
     * check.
     */
    private Document m_doc = new com.radaee.pdf.Document();
    private RelativeLayout m_layout;

    File sdDir = Environment.getExternalStorageDirectory();
    String strBasePath;

    /**
     * Each flag mirrors its menu icon's tint, green when on and white when off; newSignActive and
     * oldSignActive are kept mutually exclusive, while stampActive toggles independently.
     */
    private boolean newSignActive = false;
    private boolean oldSignActive = false;
    private boolean stampActive = false;
    /**
     * Assigned only inside importData; onSuccess depends on it, which works because the restore
     * fragment that triggers onSuccess is only ever added after fm is set.
     */
    FragmentManager fm;
    /**
     * Colour swatch in the signing dialog header, recoloured by colorChanged so it matches the pen
     * colour.
     */
    View clrBar;
    /**
     * Replaced by a fresh view every time newSign runs, so colorChanged and the dialog buttons
     * always act on the latest pad.
     */
    MyDrawView myDrawView;
    /**
     * Kept from onCreateOptionsMenu; the toggles assume item index 0 is the new-sign entry and
     * index 1 the existing-sign entry, so reordering the menu resource changes which icons get
     * reset.
     */
    Menu menu;
    private RelativeLayout mContentView;
    /**
     * Gxk type of the first document in the container most recently loaded by importData.
     */
    int nGxkType;

    /**
     * Absolute path of the signature PNG, set by MyDrawView.saveFile and read by PutSignedImage as
     * the file to package.
     */
    String signPath;
    Context mContext;


    /**
     * PDF path from the "PDFPath" intent extra; it is both opened in the reader and used as the
     * source file by SecuredFile.
     */
    String path;
    /**
     * Local path of the container loaded by importData, also handed to RestoreFileFragment.
     */
    String m_strFilePath = "";
    RestoreFileFragment restoreFileFragment;
    private String m_strLoginId;
    private String m_strPassword;
    /**
     * E-mail ids of all users listed in the loaded container, one slot per user in file order.
     */
    String[]    m_arrLoginId        = null;


    Bitmap signedBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the theme provides no support action bar, getSupportActionBar returns null and the
        // resulting exception is caught here, so the activity still starts.
        try
        {
            mContext = this;
            getSupportActionBar().setTitle(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null when the extra is absent; openDoc then receives null and the reader stays empty.
        path=getIntent().getStringExtra("PDFPath");


        try
        {
            // Library initialisation comes before the reader layout is inflated and the document
            // opened; any failure in this block is only printed, which can leave the activity
            // without a content view.
            Global.Init(this);
            final LayoutInflater inf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_layout = (RelativeLayout)inf.inflate(R.layout.pdfreader, null, false);
            m_reader = (PDFReader) m_layout.findViewById(R.id.view);
            setContentView(m_layout);
            openDoc(path);
        }catch (Exception e){
            e.printStackTrace();
        }



        // From API 11 AsyncTask.execute runs tasks one at a time on a shared serial executor, so
        // the thread pool executor is chosen to let the signature fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
             new SignedImageFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
             new SignedImageFile().execute();
        }
    }
    /**
     * Closes any previously opened document first, then opens the new one with no password; only a
     * return of 0 gives the reader a document, and any other code leaves the view empty without a
     * message.
     */
    public void openDoc(String path)
    {
        m_doc.Close();
        int ret = m_doc.Open(path, null);
        if( ret == 0 )
        {
            // The document's cache file lives in the library's temp directory, the same area
            // cleared by Global.RemoveTmp in onDestroy.
            m_doc.SetCache(Global.tmp_path + "/pdftemp.dat");
            m_reader.PDFOpen(m_doc, false, this);
        }
    }
    @Override
    protected void onDestroy() {
        // Teardown goes thumbnails, then reader, then document, so the views stop using the
        // document before it is closed.
        if( m_thumb != null )
        {
            m_thumb.thumbClose();
            m_thumb = null;
        }
        if( m_reader != null )
            m_reader.PDFClose();
        if( m_doc != null )
            m_doc.Close();
        Global.RemoveTmp();
        super.onDestroy();
    }

    @Override
    public void OnPageChanged(int pageno) {
    }

    @Override
    public void OnOpenURI(String uri) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_secure_sign, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every handled item; the undo entry is handled but does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_undo:{

            }break;
            case R.id.action_save:{

                // Same executor choice as onCreate, so packaging the PDF is not queued behind
                // other AsyncTasks.
                if (Build.VERSION.SDK_INT >= 11) {
                    new SecuredFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SecuredFile().execute();
                }
            }break;
            case R.id.action_exsign:{
                // Turning the existing-sign toggle on also clears the new-sign toggle and its
                // tint; turning it off leaves the other toggle as it is.
                if (oldSignActive) {
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = false;
                } else {
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = true;
                    menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                }
            }break;
            case R.id.action_newsign:{
                // Turning new-sign on opens the drawing dialog straight away; the flag is cleared
                // again by the dialog's Cancel button or by a successful save, not by turning the
                // toggle off.
                if (newSignActive) {
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                } else {
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    newSignActive = true;
                    menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    oldSignActive = false;
                    newSign();
                }
            }break;
            case R.id.action_stamp:{
                // Only the tint and stampActive change; nothing else in this class reads
                // stampActive.
                if (stampActive) {
                    item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    stampActive = false;
                } else {
                    item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    stampActive = true;
                }
            }break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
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
    public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {
    }

    @Override
    public void OnSelectEnd(String text) {

    }

    @Override
    public void OnPageModified(int pageno) {

    }

    /**
     * strResult is the path of the restored file; the other arguments are not used here. The
     * fragment is removed first, then the image is shown only when that file exists, so a missing
     * file ends silently.
     */
    @Override
    public void onSuccess(String strResult, String strSPP, String strSS_SymKey, String strSymKey, String gxkId) {

        fm.beginTransaction().remove(restoreFileFragment).commit();

        File imgFile = new File(strResult);
        if(imgFile.exists()) {

            // decodeFile returns null for data that is not a decodable image, in which case the
            // dialog shows an empty ImageView.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ImageView imgView = new ImageView(this);
            LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgView.setLayoutParams(lp);
            imgView.setImageBitmap(myBitmap);
            new AlertDialog.Builder(this)
                    .setTitle("Image")
                    .setView(imgView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

    }

    @Override
    public void onErrorOccured(String strResult, String strSecDoc) {
        // Both error callbacks show the same toast and leave the restore fragment attached.
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String strError) {
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }

    /**
     * Signature pad: finished strokes are painted into an offscreen bitmap sized to the view,
     * while the stroke in progress stays in mPath; onDraw paints the bitmap first and the live
     * path on top.
     */
    class MyDrawView extends View {

        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private Paint mPaint;

        /**
         * Pixel distance a finger must move on at least one axis before a point is added; from
         * (10,10), a move to (12,13) has dx 2 and dy 3 and is ignored, while (14,10) has dx 4 and
         * is accepted.
         */
        private static final float TOUCH_TOLERANCE = 4;
        /**
         * Last accepted point of the current stroke, updated only when a move passes
         * TOUCH_TOLERANCE.
         */
        private float mX, mY;
        /**
         * View size saved by onSizeChanged; saveFile uses it for the exported bitmap.
         */
        int w;
        int h;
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
            // A new blank bitmap is made on every size change, so strokes drawn before a resize
            // are lost.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            this.w = w;
            this.h =h;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Because both specs passed on are EXACTLY, the view takes the parent's width and 300
            // px height, so on a 1080 px wide parent onSizeChanged gives a 1080×300 ARGB bitmap of
            // 1080*300*4 = 1,296,000 bytes.
            int parentViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentViewHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Full parent width, fixed height of 300px for the signature pad
            super.onMeasure(MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }
        /**
         * Changes the colour for the stroke in progress and all later strokes; strokes already
         * committed to the bitmap keep their colour.
         */
        public void  setColor(int color){
            mPaint.setColor(color);
        }
        /**
         * Starts a new stroke, dropping anything left in mPath.
         */
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The curve uses the previous point as control and ends at the midpoint of the
                // previous and new points; with previous (0,0) and new (10,6) it ends at (5,3),
                // which rounds the corners between touch samples.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
            // The stroke is closed at the last accepted point, not at the lift-off position, so a
            // final movement shorter than TOUCH_TOLERANCE is not drawn.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The raw action value is compared, so cancel events and pointer events of further
            // fingers fall outside these cases; every event is still consumed by returning true.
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
            return true;
        }
        /**
         * Erases committed strokes only; mPath is already empty between strokes because touch_up
         * resets it.
         */
        public void clear() {
            mBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
            System.gc();
        }

        /**
         * Writes the pad as an opaque PNG in the cache directory and returns true only if writing
         * completed; any exception is printed and yields false. signPath is set before the pixels
         * are written, so it already points at the file when a later step fails.
         */
        public boolean saveFile(Context context, String filename) {

            try
            {
                // The dialog always passes "signature.png", so each save reuses the same file;
                // createNewFile leaves an existing file as it is and FileOutputStream then
                // truncates it.
                File f = new File(context.getCacheDir(), filename);
                f.createNewFile();
                signPath = f.getAbsolutePath();

                int signatureWidth ,signatureHeight;
                Bitmap signature;

                mBitmap.setHasAlpha(true);
                Bitmap bitmap = mBitmap;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bb = bos.toByteArray();

                // Draw the signature onto an opaque white background
                signature = mBitmap;
                signatureWidth = signature.getWidth();
                signatureHeight = signature.getHeight();
                // mBitmap and output both come from the same onSizeChanged values, so the source
                // and destination rectangles below are equal and the strokes are copied 1:1 onto
                // the white background.
                Bitmap output = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                Canvas canvas = new Canvas( output );
                canvas.drawRect( new Rect(0,0,w, h) , paint);
                canvas.drawBitmap(signature, new Rect(0, 0, signatureWidth, signatureHeight), new Rect(0, 0, w, h), null);

                FileOutputStream fos = new FileOutputStream(f);
                output.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
                fos.close();
                return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds the signing dialog from two layouts: a custom header with the colour-picker label and
     * swatch, and a body that holds a new MyDrawView. Buttons get null listeners in the builder
     * and real ones after show(), because builder listeners always dismiss the dialog, whereas
     * these handlers let a failed save or a Clear keep it open.
     */
    private void newSign(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout canvas = ( LinearLayout ) inflater.inflate(R.layout.dialog_wetsign_canvas, null, false);
        LinearLayout header = ( LinearLayout ) inflater.inflate(R.layout.dialog_wetsign_header, null, false);

        TextView lbl_clrPick = (TextView)header.findViewById(R.id.lbl_clrPick);
        TextView lbl_title = (TextView)header.findViewById(R.id.lbl_title);
        lbl_title.setText(getResources().getString(R.string.clr_dlg_title));
        clrBar = header.findViewById(R.id.view_clr);

        lbl_clrPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This activity is both the context and the OnColorChangedListener, so a picked
                // colour arrives in colorChanged; the dialog is given black and white as its
                // colour arguments.
                ColorPickerDialog color = new ColorPickerDialog(ActivitySecureSignViewPort.this, ActivitySecureSignViewPort.this, "picker",
                        Color.BLACK, Color.WHITE);
                color.show();
            }
        });
        myDrawView = new MyDrawView(this);
        canvas.addView(myDrawView);
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        // Not cancellable, so the toggles cannot be left on by closing the dialog with Back; only
        // Cancel or a successful OK reset them.
        builder.setCancelable(false);
        builder.setView(canvas);

        builder.setTitle(getResources().getString(R.string.clr_dlg_title));
        builder.setPositiveButton(getResources().getString(R.string.clr_dlg_btn_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.clr_dlg_btn_cancel), null);
        builder.setNeutralButton(getResources().getString(R.string.clr_dlg_btn_clear), null);
        builder.setCustomTitle(header);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // AlertDialog.getButton returns the buttons only after show(), which is why this setup
        // follows alertDialog.show().
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParamsPositiveButton = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
        layoutParamsPositiveButton.weight = 10;
        positiveButton.setLayoutParams(layoutParamsPositiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a successful save both toggles and their tints are reset, the dialog closes
                // and the PNG is packaged and uploaded; on failure a toast appears and the drawing
                // stays available for another try.
                if (myDrawView.saveFile(ActivitySecureSignViewPort.this, "signature.png")) {
                    menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    menu.getItem(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    newSignActive = false;
                    oldSignActive = false;
                    alertDialog.dismiss();
                    if (Build.VERSION.SDK_INT >= 11) {
                        new PutSignedImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new PutSignedImage().execute();
                    }

                } else {
                    Toast.makeText(ActivitySecureSignViewPort.this, getResources().getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParamsNegativeButton = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
        layoutParamsNegativeButton.weight = 10;
        positiveButton.setLayoutParams(layoutParamsNegativeButton);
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

        Button clearButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParamsClearButton = (LinearLayout.LayoutParams)clearButton.getLayoutParams();
        layoutParamsClearButton.weight = 10;
        positiveButton.setLayoutParams(layoutParamsClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Wipes the pad without closing the dialog or touching the toggles.
              myDrawView.clear();
            }
        });


    }
    @Override
    public void colorChanged(String key, int color) {
        myDrawView.setColor(color);
        clrBar.setBackgroundColor(color);
    }

    //==============

    private void importData(Uri filePath){
        String scheme = filePath.getScheme();

        try{
            fm     = getSupportFragmentManager();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // Looking the fragment up by tag first means a repeated call while one is attached
                // does not add a second one.
                ResolveGxkFileFragment downLoadFragment = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
                if (downLoadFragment == null) {
                    downLoadFragment = new ResolveGxkFileFragment(filePath);
                    fm.beginTransaction().add(downLoadFragment, "ResolveGXK").commit();
                }

            } else {

                GXK myGXK = new GXK(mContext);
                myGXK.setAppDataPath(getApplicationInfo().dataDir);
                strBasePath = getCacheDir().getAbsolutePath();


                m_strFilePath = filePath.getPath() ;

                myGXK.loadGXK(m_strFilePath);
                // Reads the type of the first document; a container with no documents throws here
                // and the exception is only logged by the catch at the end.
                nGxkType = ((SecuredDocument) myGXK.getDocumentList().get(0)).getFileType().getGxkType();

                int nSize = myGXK.getUserList().size();
                m_arrLoginId = new String[nSize];
                for (int i = 0; i < nSize; i++) {
                    m_arrLoginId[i] = myGXK.getUserList().get(i).getEmailId();
                }
                //-----------------------------
                // Get Last used password and login id from TELNOBEX APP

                TelnobexApp app = (TelnobexApp)getApplicationContext();
                // Restore is attempted only when a password is stored; otherwise the method ends
                // without loading the image or showing any message.
                if (SharedPrefManager.getPassword().length() > 0){ // A user has already logged in

                    KIdentity loggedinIdentity = null;

                    Boolean bFound = false;

                    // Any one of the loaded email ids should match with the stored identities
                    for(TelnobexUser user: myGXK.getUserList()){

                        for (KIdentity identity : app.mListUserLoggedInIdentities) {
                            identity.getEmailId();
                            user.getEmailId().trim();
                            if (identity.getEmailId().compareToIgnoreCase(user.getEmailId().trim()) == 0) {
                                bFound = true;
                                loggedinIdentity = identity ;
                                app.mCurrentSelectedIdentity =identity;
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current selected identity is- " + app.mCurrentSelectedIdentity);
                                break;
                            }
                        }
                        if (bFound){
                            break;
                        }
                    }

                    if (bFound) {

                            // An attached RestoreFileFragment is reused, in which case no new
                            // credentials are passed; the field is kept so onSuccess can remove
                            // that fragment.
                            restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                            if (restoreFileFragment == null) {

                                m_strLoginId =  loggedinIdentity.getEmailId().trim();
                                m_strPassword = SharedPrefManager.getPassword();
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending data to restore the gxk file");

                                // Credentials are the matched identity's trimmed e-mail and the
                                // stored password, and output goes to the cache directory held in
                                // strBasePath.
                                restoreFileFragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, false);
                                // add the fragment

                                fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();

                        }
                    }
                }

            }

        }catch (Exception e) {
            // Every failure in this method is only logged; the user sees no message.
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING + ": ", e);
        }
    }
    //==============


//=====================================================================================================================
class SecuredFile extends AsyncTask<String, Integer, String> {
    StringBuilder m_strResult = new StringBuilder("");
    /**
     * Field initialisers run when the task is constructed on the UI thread, so this reads the
     * application object there.
     */
    TelnobexApp app = (TelnobexApp) getApplicationContext();
    private String DEBUG_STRING = "SecureSignDocToGXK";

    /**
     * Passed to SecureDocument and never set to true in this task.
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

    protected void onPreExecute() {
        super.onPreExecute();
        m_progressDialog = ProgressDialog.show(ActivitySecureSignViewPort.this, null, getString(R.string.saving_docs), true, false, null);
    }

    @Override
    protected String doInBackground(String... arrParams) {
        try {
            docreference = getIntent().getStringExtra("docreference");
            mStrFromEmailId = getIntent().getStringExtra("docowner");
            docfilename=getIntent().getStringExtra("docfilename");
            mStrToEmailId = getIntent().getStringExtra("signatories");

            String rece[];
            // The extra is split on commas; for "A,, B" this yields "A", "" and " B", the empty
            // entry is skipped and " B" is passed on untrimmed. A missing extra makes trim()
            // throw, so the task returns null and shows the failure toast.
            rece = mStrToEmailId.trim().toString().split(",");

            // The shared handler is used only for this status lookup; a fresh handler is built
            // below so the users added next do not go into the shared one.
            GXKFileHandler objGxk = app.mObjGxk;
            for (String e : rece) {
                if (e.trim().length() > 0) {
                    // Addresses whose status is -1 are left out of the recipient list.
                    if (objGxk.fnGetEmailStatusFor(e) != -1) {
                        mListToAddress.add(e);
                    }
                }
            }

            objGxk = new GXKFileHandler(mContext);
            objGxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
            objGxk.setAppDataPath(getApplicationInfo().dataDir);

            //-----------------------------------------------------------------------------------------------------
           LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .gxk file");

            //Generate temporary gxk name
        UUID uuid = UUID.randomUUID();
        // A random UUID name lets each save write its own file in the app data directory instead
        // of replacing a previous one.
        String strTemporaryFileName = uuid.toString();


            //==================================================================== Add FromUser
            TelnobexUser fromUser = new TelnobexUser();
            // The owner is the document owner from the intent, which need not be the current
            // identity; the upload itself is made under the current identity's e-mail.
            fromUser.setEmailId(mStrFromEmailId);
            fromUser.setOwner(true);
            fromUser.setForceConfirm(false);
            objGxk.fnAddUser(fromUser);

            //-------------------- Add ToUsers
            for(String toAddress : mListToAddress){
                TelnobexUser toUser = new TelnobexUser();
                toUser.setEmailId(toAddress);
                toUser.setOwner(false);
                toUser.setForceConfirm(false);
                objGxk.fnAddUser(toUser);
            }

            //=============Add document
            SecuredDocument secDoc = new SecuredDocument();
            secDoc.setSourcePath(path);
            secDoc.setFileType(SecuredDocument.GXKFILETYPE.OTHER);
            secDoc.setDocumentName(docfilename);
            secDoc.setDocumentNameAsSubject(docfilename);

            //------------------Get Decrypted Private Key

            Symm secure = new Symm();
            String pvtKey = app.mCurrentSelectedIdentity.getPrivateKey();
            String strPassword = app.mCurrentSelectedIdentity.getRawPass();
            // Falls back to the stored password when the identity holds no raw password.
            if(strPassword == null || strPassword.length() == 0) {
                strPassword = SharedPrefManager.getPassword();
            }
            // The stored private key is Base64-decoded, then AES-decrypted with that password and
            // turned into a string for SecureDocument.
            String strDecryptPVTKey = new String(secure.AESDecrypt(Base64.decode(pvtKey.getBytes(), Base64.DEFAULT), strPassword));

            //-----------------Add security and generate gxk

            objGxk.fnAddDocumen(secDoc);
            mStrGxkFilePath = objGxk.getAppDataPath() + "/" + strTemporaryFileName + ".gxk";
            Log.d("TelnobexDocGXK", "File Path: " + mStrGxkFilePath);

            // A return of 0 means the container was written; any other value records the handler's
            // error message and leaves strRes null, which onPostExecute reports as a failed
            // upload.
            if (objGxk.SecureDocument(mStrGxkFilePath, strDecryptPVTKey, m_bShouldSign, GXK.muserList.get(0).getBRF()) == 0) {

                // get Selected Identity
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file created successfully");
                KIdentity objSelectedUser = ((TelnobexApp) getApplicationContext()).mCurrentSelectedIdentity;
                KSecure kSecure = new KSecure(mContext);

                // strRes holds the service's reply, which onPostExecute compares with "true".
                strRes = kSecure.fnSecSignPutDocFile(mContext, objSelectedUser.getEmailId(), mStrGxkFilePath,docreference,mStrFromEmailId);

            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to create .gxk file");
                m_strResult.append(objGxk.getErrorMessage());
            }

        }catch (Exception e){
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING + ": ", e);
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
            // A null reply makes equalsIgnoreCase throw; the catch leaves result false, so a null
            // counts as failure.
            if (strParameter.equalsIgnoreCase("true")) {
                result = true;
            } else {
                result = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(result == true) {
            Toast.makeText(ActivitySecureSignViewPort.this, "File uploaded", Toast.LENGTH_LONG).show();

            // Closes the viewer once the upload is confirmed; on failure the activity stays open
            // so the user can try again.
            finish();
        }
        else {
            Toast.makeText(ActivitySecureSignViewPort.this, "File upload failed", Toast.LENGTH_LONG).show();
        }

    }

}

    /**
     * Same packaging and upload steps as SecuredFile, but the packaged file is the signature PNG
     * at signPath and the upload goes through fnPutSignImgFile; a "true" reply closes the
     * activity.
     */
    class PutSignedImage extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        private String DEBUG_STRING = "SecureSignImgToGXK";

        boolean m_bShouldSign = false;
        String mStrGxkFilePath = null;
        String mStrFromEmailId = null;
        String mStrToEmailId = null;
        String docfilename = null;
        String docreference = null;

        String strRes = null;
        ArrayList<String> mListToAddress = new ArrayList<String>();
        ProgressDialog m_progressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            m_progressDialog = ProgressDialog.show(ActivitySecureSignViewPort.this, null, getString(R.string.saving_sign), true, false, null);
        }

        @Override
        protected String doInBackground(String... arrParams) {
            try {
                docreference = getIntent().getStringExtra("docreference");
                mStrFromEmailId = getIntent().getStringExtra("docowner");
                docfilename = getIntent().getStringExtra("docfilename");
                mStrToEmailId = getIntent().getStringExtra("signatories");

                String rece[];
                rece = mStrToEmailId.trim().toString().split(",");

                GXKFileHandler objGxk = app.mObjGxk;
                for (String e : rece) {
                    if (e.trim().length() > 0) {
                        if (objGxk.fnGetEmailStatusFor(e) != -1) {
                            mListToAddress.add(e);
                        }
                    }
                }

                objGxk = new GXKFileHandler(mContext);
                objGxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
                objGxk.setAppDataPath(getApplicationInfo().dataDir);

                //-----------------------------------------------------------------------------------------------------
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating .gxk file");


                //Generate temporary gxk name
                UUID uuid = UUID.randomUUID();
                String strTemporaryFileName = uuid.toString();


                //==================================================================== Add FromUser
                TelnobexUser fromUser = new TelnobexUser();
                fromUser.setEmailId(mStrFromEmailId);
                fromUser.setOwner(true);
                fromUser.setForceConfirm(false);
                objGxk.fnAddUser(fromUser);

                //-------------------- Add ToUsers
                for (String toAddress : mListToAddress) {
                    TelnobexUser toUser = new TelnobexUser();
                    toUser.setEmailId(toAddress);
                    toUser.setOwner(false);
                    toUser.setForceConfirm(false);
                    objGxk.fnAddUser(toUser);
                }

                //=============Add document
                SecuredDocument secDoc = new SecuredDocument();
                // signPath is set before this task starts, because the dialog runs the task only
                // after saveFile returned true.
                secDoc.setSourcePath(signPath);
                secDoc.setFileType(SecuredDocument.GXKFILETYPE.OTHER);
                secDoc.setDocumentName(docfilename);
                // named as the image, not the document: restoring it on open must not overwrite the restored document
                secDoc.setDocumentNameAsSubject(new File(signPath).getName());

                //------------------Get Decrypted Private Key

                Symm secure = new Symm();
                String pvtKey = app.mCurrentSelectedIdentity.getPrivateKey();
                String strPassword = app.mCurrentSelectedIdentity.getRawPass();
                if (strPassword == null || strPassword.length() == 0) {
                    strPassword = SharedPrefManager.getPassword();
                }
                String strDecryptPVTKey = new String(secure.AESDecrypt(Base64.decode(pvtKey.getBytes(), Base64.DEFAULT), strPassword));

                //-----------------Add security and generate gxk

                objGxk.fnAddDocumen(secDoc);
                mStrGxkFilePath = objGxk.getAppDataPath() + "/" + strTemporaryFileName + ".gxk";
                Log.d("TelnobexDocGXK", "File Path: " + mStrGxkFilePath);

                if (objGxk.SecureDocument(mStrGxkFilePath, strDecryptPVTKey, m_bShouldSign, GXK.muserList.get(0).getBRF()) == 0) {

                    // get Selected Identity
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Gxk file created successfully");
                    KIdentity objSelectedUser = ((TelnobexApp) getApplicationContext()).mCurrentSelectedIdentity;
                    KSecure kSecure = new KSecure(mContext);

                    strRes = kSecure.fnPutSignImgFile(mContext, objSelectedUser.getEmailId(), mStrGxkFilePath, docreference,mStrFromEmailId);

                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to create .gxk file");
                    m_strResult.append(objGxk.getErrorMessage());
                }

            } catch (Exception e) {
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING + ": ", e);
                m_strResult.append(e.getMessage());
            }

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
                if (strParameter.equalsIgnoreCase("true")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == true) {
                Toast.makeText(ActivitySecureSignViewPort.this, "File uploaded", Toast.LENGTH_LONG).show();

                finish();
            } else {
                Toast.makeText(ActivitySecureSignViewPort.this, "File upload failed", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * On start-up, fetches the current identity's stored signature as Base64 text, writes the
     * decoded bytes to a fixed cache file and hands its path to importData; a null reply shows
     * "Image not found".
     */
    class SignedImageFile extends AsyncTask<String, Integer, String> {

        StringBuilder m_strResult = new StringBuilder("");
        TelnobexApp app = (TelnobexApp) getApplicationContext();


        private String DEBUG_STRING = "SecureSignGetSignedImage";

        String strRes = null;
        ProgressDialog m_progressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            m_progressDialog = ProgressDialog.show(ActivitySecureSignViewPort.this, null, getString(R.string.loading), true, false, null);
        }

        @Override
        protected String doInBackground(String... arrParams) {

            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": requesting for signed image file");

                // If no identity is selected, the call below throws, the exception is logged and
                // strRes stays null, so onPostExecute reports that no image was found.
                TelnobexApp app = (TelnobexApp)getApplicationContext();

                KIdentity objSelectedUser = app.mCurrentSelectedIdentity ;
                KSecure kSecure = new KSecure(mContext);

                strRes = kSecure.fnGetSignedImage(mContext, objSelectedUser.getEmailId());

            } catch (Exception e) {
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING + ": ", e);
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

            // Reads the field instead of the parameter; they hold the same value because
            // doInBackground returns strRes.
            if(strRes != null){

                try {
                    byte [] buffer = Base64.decode(strRes, Base64.DEFAULT);

                    ByteArrayInputStream in = new ByteArrayInputStream(buffer);

                    // Store the received gxk in the cache and import it
                    String name="signedfilegxk.gxk";
                    // A fixed name, so every fetch overwrites the previous container.
                    String cachePath= getApplicationContext().getCacheDir().getAbsolutePath()+"/"+name;
                    File mFile=new File(cachePath);

                    BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(mFile));
                    writer.write(buffer);
                    writer.flush();
                    writer.close();
                    // The plain path has no scheme, so importData loads it as a local file and
                    // getPath returns the same path.
                    importData(Uri.parse(cachePath));

                } catch (IOException e) {
                    Log.v("SaveFileSecDocGXK", e + "");
                }


            }else {
                Toast.makeText(ActivitySecureSignViewPort.this, "Image not found", Toast.LENGTH_LONG).show();
            }
        }

    }
}
