/*
 * Shows one file as a row with an icon and a label inside a file dialog, and passes taps on to
 * registered listeners. Setting a file writes its name into the label and picks an icon. Folders
 * get a folder drawable and known extensions get a matching drawable. Other types with a known
 * MIME type borrow the icon of the first app that can view them, and everything else gets a
 * generic or grey document. Changing the selectable flag picks the icon again and, when false,
 * greys the row and stops passing on taps.
 */
package ar.com.calrovia.afiledialog.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.calrovia.afiledialog.R;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FileItem extends LinearLayout {
    private File file;
    private TextView label;
    public String strLabel;
    private ImageView icon;
    /**
     * Starts true; when false the row shows the grey document and inactive colour, and taps are
     * not passed on.
     */
    private boolean selectable;
    /**
     * Kept in registration order; duplicates are allowed, so a listener added twice is called
     * twice per tap.
     */
    private List<OnFileClickListener> listeners;
    /** Underlying layout parameters. */
    LayoutParams layoutParams;
    /** The Context this view is running in, through which it can access the current theme, resources, etc. */
    private Context mContext;

    /** The mWidth of the bitmap, in pixels. */
    private int    mWidth    = 0;
    /** The mHeight of the bitmap, in pixels. */
    private int    mHeight   = 0;

    /**
     * Receives the tapped item itself, so a listener can read the file through getFile.
     */
    public interface OnFileClickListener {
        void onClick(FileItem file);
    }

    public FileItem(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the row layout straight into this LinearLayout, so the icon and label found
        // below are children of this item.
        inflater.inflate(R.layout.calrovia_file_item, this, true);

        file = null;
        selectable = true;
        icon = (ImageView) findViewById(R.id.imageViewIcon);
        label = (TextView) findViewById(R.id.textViewLabel);
        listeners = new LinkedList<FileItem.OnFileClickListener>();

        // Every tap goes through clickListener, which checks selectable when the tap happens
        // rather than here.
        setOnClickListener(clickListener);
    }

    public FileItem(Context context, File file) {
        this(context);
        this.mContext = context;
        // A null file leaves the item with no label or chosen icon, since setFile ignores null.
        setFile(file);
    }

    public FileItem(Context context, File file, String label) {
        this(context, file);
        this.mContext = context;
        // Runs after setFile, so the given text replaces the file name that setFile wrote.
        setLabel(label);
        this.strLabel = strLabel;
    }

    public void setFile(File file) {
        if (file != null) {
            this.file = file;
            setLabel(file.getName());
            this.strLabel = strLabel;
            // The icon depends on the file, so it is chosen again on each non-null assignment.
            updateIcon();
        }
    }

    public File getFile() {
        return file;
    }

    public void setLabel(String label) {
        // Null is shown as an empty label rather than passed to the TextView.
        label = label == null ? "" : label;
        this.label.setText(label);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Re-evaluates the icon and label colour at once, so the row greys out or comes back
        // without a new file.
        updateIcon();
    }

    private void updateIcon() {
        // resourceId stays 0 while no drawable resource is chosen; a 0 after the branching means
        // the grey document, unless an app icon was applied.
        int resourceId = 0;
        // Set when an application icon was used instead of a drawable resource.
        int no_resourceId = 0;

        // Unselectable items skip all detection and end with the grey document.
        if (selectable) {
            if (file != null && file.isDirectory()) {
                resourceId = R.drawable.folder;
            } else {
                try {
                    // If file is null here, getPath throws and the catch block gives the generic
                    // document icon.
                    String path =file.getPath();
                    File pathFile = new File(path);
                    Uri uri = Uri.fromFile(pathFile);
                    String mimeType = null;

                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri
                            .toString());
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension);
                    }

                    // Takes the text from the last dot of the whole URI, so "/sdcard/a.b/report"
                    // gives ".b/report" and "report.PDF" gives ".PDF", neither of which matches a
                    // case. With no dot at all, lastIndexOf returns -1, substring throws, and the
                    // catch gives the generic document icon.
                    String extension2 = uri.toString().substring(
                            uri.toString().lastIndexOf("."));
                    if (mimeType != null || extension2 != null) {
                        switch (extension2) {

                            case ".pdf":
                                resourceId = R.drawable.ic_pdf;
                                break;

                            case ".docx":
                            case ".docm":
                            case ".dotx":
                            case ".dotm":
                            case ".doc":
                            case ".docb":
                            case ".dot":
                            case ".wbk":
                            case ".odt":
                                resourceId = R.drawable.ic_word;
                                break;

                            case ".xls":
                            case ".xlt":
                            case ".xlm":
                            case ".xlsx":
                            case ".xlsm":
                            case ".xltx":
                            case ".xltm":
                            case ".xlsb":
                            case ".xla":
                            case ".xlam":
                            case ".xll":
                            case ".xlw":
                                resourceId = R.drawable.ic_excel;
                                break;

                            case ".ppt":
                            case ".pot":
                            case ".pps":
                            case ".pptx":
                            case ".pptm":
                            case ".potx":
                            case ".potm":
                            case ".ppam":
                            case ".ppsx":
                            case ".ppsm":
                            case ".sldx":
                            case ".sldm":
                                resourceId = R.drawable.ic_powerpoint;
                                break;

                            case ".accdb":
                            case ".accde":
                            case ".accdt":
                            case ".accdr":
                                resourceId = R.drawable.ic_access;
                                break;

                            case ".zip":
                            case ".rar":
                            case ".tar":
                            case ".jar":
                                resourceId = R.drawable.ic_zip;
                                break;

                            case ".txt":
                                resourceId = R.drawable.ic_text;
                                break;

                            case ".gxk":
                                resourceId = R.drawable.ic_gxkfile;
                                break;

                            default:
                                // An unmatched extension with a MIME type borrows the icon of the
                                // first activity that can view it, and the loop stops after one.
                                // If no activity matches, resourceId stays 0, so a selectable file
                                // still ends with the grey document and inactive colour.
                                if (mimeType != null) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    intent.setType(mimeType);
                                    PackageManager pm = mContext
                                            .getPackageManager();
                                    List<ResolveInfo> apps = pm
                                            .queryIntentActivities(intent, 0);

                                    for (Iterator<ResolveInfo> i = apps
                                            .iterator(); i.hasNext();) {
                                        ResolveInfo app = (ResolveInfo) i
                                                .next();
                                        Drawable appIcon = app
                                                .loadIcon(mContext
                                                        .getPackageManager());
                                        this.icon.setImageDrawable(appIcon);
                                        // The 20 pixel padding on each side is applied only to app
                                        // icons, not to drawable resources.
                                        this.icon.setPadding(20, 20, 20, 20);
                                        // Marks that an icon is already shown, so the
                                        // resource-based assignments below leave it alone.
                                        no_resourceId =1;
                                        break;
                                    }
                                } else
                                    resourceId = R.drawable.document;

                                break;
                        }
                    }

                } catch (Exception e) {
                    // Any failure during detection, such as a missing dot or a null file, is
                    // printed and falls back to the generic document icon.
                    e.printStackTrace();
                    resourceId = R.drawable.document;
                }
            }
        }

        if (resourceId != 0 && no_resourceId == 0) {
            icon.setImageDrawable(getResources().getDrawable(resourceId));
        }

        // Reached when the item is unselectable, or when a selectable file's MIME type has no
        // viewing app.
        if (resourceId == 0 && no_resourceId == 0) {
            resourceId = R.drawable.document_gray;
            icon.setImageDrawable(getResources().getDrawable(resourceId));
        }

        //Gets the size of the image for setting the layout parameters.

        if(mWidth == 0 || mHeight == 0)
        {
            // Measures the folder drawable through a throwaway ImageView; this runs once per item,
            // while either size is still 0.
            ImageView i = new ImageView(mContext);
            i.setImageDrawable(getResources().getDrawable(R.drawable.folder));
            mWidth = i.getDrawable().getIntrinsicWidth();
            mHeight = i.getDrawable().getIntrinsicHeight();

            // Enlarges the box by half: a 48 by 48 pixel folder drawable gives 72 by 72 layout
            // parameters, reused for every icon this item shows later.
            int incrementWidth = (int)(mWidth + (mWidth*0.5));
            int incrementHeight = (int)(mHeight + (mHeight*0.5));
            layoutParams = new LayoutParams(incrementWidth, incrementHeight);
        }

        //Sets the layout parameters to the respective icon.
        if(layoutParams != null){
            icon.setLayoutParams(layoutParams);
        }else{
            icon.setLayoutParams(new LayoutParams(mWidth, mHeight));
        }

        // Colour follows the icon: only the grey document gets the inactive colour, and app icons
        // leave resourceId at 0, so they count as active.
        if (resourceId != R.drawable.document_gray) {
            label.setTextColor(getResources().getColor(R.color.calrovia_active_file));
        } else {
            label.setTextColor(getResources().getColor(R.color.calrovia_inactive_file));
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            // Checked on each tap, so setSelectable takes effect without registering listeners
            // again.
            if (selectable) {
                for (int i = 0; i < listeners.size(); ++i) {
                    // Listeners are called in the order they were added, each with this item.
                    listeners.get(i).onClick(FileItem.this);
                }
            }
        }
    };

    public void addListener(OnFileClickListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(OnFileClickListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        this.listeners.remove(listener);
    }

    public void removeAllListeners() {
        // After this, taps still arrive but reach no one.
        this.listeners.clear();
    }
}
