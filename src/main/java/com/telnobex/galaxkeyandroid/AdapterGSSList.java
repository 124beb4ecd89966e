/*
 * Binds a list of GreenDAO File records to row_file_list rows and hides any entry whose path is
 * "Emails" or "Emails/". Directory rows get folder icons, and paths containing "~GShare" or "#"
 * are shown as shared. File rows get a type icon, a date, a formatted size and an optional "shared
 * by" line. A FilesFilter swaps mlistofItems between the full list and a name-matched subset.
 * notifyDataSetChanged re-sorts both lists before each refresh.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.File;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AdapterGSSList extends ArrayAdapter implements Filterable {
    private Context mContext;
    /**
     * List the rows are currently built from; filtering replaces it with a new list, and resetData
     * restores the full list.
     */
    public List<File> mlistofItems;
    private List<File> mOriginalItems;
    private String mStrSharedBy;
    Filter fileFilter;
    String DEBUG_STRING = this.getClass().getName();

    public AdapterGSSList(Context context, List<File> listItems, String strSharedBy) {
        super(context, R.layout.row_file_list, R.id.text1, listItems);

        this.mContext = context;
        this.mlistofItems = listItems;
        this.mStrSharedBy = strSharedBy;
        // This is the same list object as mlistofItems, so the removals and sort below also change
        // mOriginalItems and the caller's list.
        this.mOriginalItems = listItems;

        //Remove the Emails folder entries
        for (int nIndex = 0; nIndex < mlistofItems.size(); nIndex++) {
            File file_item = mlistofItems.get(nIndex);
            if (file_item.getPath().equals("Emails/") || file_item.getPath().equals("Emails")) {
                mlistofItems.remove(nIndex);
                // Setting the index to -1 makes the loop start again at 0 after the increment.
                // Every removal shifts later entries left, so restarting prevents skipping the
                // entry that moves into the removed slot.
                nIndex = -1;
            }
        }

        // Sorting uses File's own natural ordering.
        Collections.sort(mlistofItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon1);
        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        TextView tvBottomTextview = (TextView) rowView.findViewById(R.id.shared_summary);
        TextView fileSize = (TextView) rowView.findViewById(R.id.filesize);
        TextView lastmodifiedText = (TextView) rowView.findViewById(R.id.last_modif);
        ImageView imageviewRight = (ImageView) rowView.findViewById(R.id.icon_tick);
        LinearLayout layoutsize = (LinearLayout) rowView.findViewById(R.id.layoutsize);
        LinearLayout parentLayout = (LinearLayout) rowView.findViewById(R.id.parentLayout);

        // Reads from mlistofItems rather than the base adapter's list, so the filtered subset is
        // what gets drawn.
        File file = (File) mlistofItems.get(position);
        tvBottomTextview.setText("");
        if (file.getIsDirectory()) {
            // Folder entries named "Emails" are drawn with no name or icon changes, although the
            // constructor has already removed them.
            if (!file.getPath().equals("Emails/") && !file.getPath().equals("Emails")) {

                imageView.setImageResource(R.drawable.ic_folder_red);
                // Slashes are stripped for display; for example "Docs/" is shown as "Docs".
                textView.setText(file.getPath().replace("/", ""));

                imageviewRight.setVisibility(View.VISIBLE);
                imageviewRight.setImageResource(R.drawable.ic_right_nav);

                if (file.getPath().contains("~GShare")) {
                    imageView.setImageResource(R.drawable.ic_folder_shared_red);
                    textView.setText(file.getPath().replace("~GShare/", getContext().getString(R.string.shared_for_me)));

                }

                layoutsize.setVisibility(View.GONE);

                // A path such as "owner#Folder" is split on '#'. The part after it becomes the
                // title and the part before it becomes the shared summary. The replace on the
                // whole string simply yields strarray[1].
                if (file.getPath().contains("#")) {
                    imageView.setImageResource(R.drawable.ic_folder_shared_red);
                    String originalStr = file.getPath();
                    String strarray[] = originalStr.split("#");
                    String output = originalStr.replace(originalStr, strarray[1]);
                    textView.setText(output);

                    tvBottomTextview.setText(strarray[0]);
                    tvBottomTextview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share, 0, 0, 0);
                }
            }

        } else {
            imageviewRight.setVisibility(View.INVISIBLE);
            imageviewRight.setImageResource(0);
            // This intent is only used to find an app icon in the default case below; nothing is
            // started.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri selectedUri = Uri.fromFile(new java.io.File(file.getPath()));
            intent.setData(selectedUri);

            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());

            imageView.setImageResource(R.drawable.ic_file_icon);

            if (extension != null) {

                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            }
            // A specific icon is chosen only when Android knows a MIME type for the extension;
            // otherwise the generic file icon set above stays.
            if (type != null) {

                // Takes everything from the last dot onward, dot included, so it matches the case
                // labels, for example ".docx".
                String ext = selectedUri.toString().substring(selectedUri.toString().lastIndexOf("."));
                switch (ext) {
                    case ".doc":
                    case ".dot":
                    case ".wbk":
                    case ".docx":
                    case ".docm":
                    case ".dotx":
                    case ".dotm":
                    case ".docb":
                    case ".odt":
                        imageView.setImageResource(R.drawable.ic_word);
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
                        imageView.setImageResource(R.drawable.ic_excel);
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
                        imageView.setImageResource(R.drawable.ic_powerpoint);
                        break;

                    case ".accdb":
                    case ".accde":
                    case ".accdt":
                    case ".accdr":
                        imageView.setImageResource(R.drawable.ic_access);
                        break;

                    case ".pdf":
                        imageView.setImageResource(R.drawable.ic_pdf);
                        break;

                    case ".zip":
                    case ".rar":
                    case ".tar":
                    case ".jar":
                        imageView.setImageResource(R.drawable.ic_zip);
                        break;
                    case ".gxk":
                        imageView.setImageResource(R.drawable.ic_launcher);
                        break;
                    case ".txt":
                        imageView.setImageResource(R.drawable.ic_text);
                        break;
                    default:
                        // Use the icon of the first app that can open this type
                        intent.setType(type);
                        List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent, 0);

                        for (ResolveInfo resolveInfo : list) {
                            imageView.setImageDrawable(resolveInfo.loadIcon(mContext.getPackageManager()));
                            break;
                        }
                        break;
                }
            }

            textView.setText(file.getPath());

            layoutsize.setVisibility(View.VISIBLE);


            try {
                // The stored timestamp is parsed as day/month/year with hours and minutes, and
                // only the date part is shown. If parsing fails, the exception is logged and the
                // date text is left unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date d = sdf.parse(file.getlastModified());
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                lastmodifiedText.setText(sdf.format(d));
                lastmodifiedText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }


            DecimalFormat df = new DecimalFormat("0.00");
            float sizeInBytes = file.getSize();
            String size_val_txt = "";

            // The thresholds are binary units, 1024, 1024² and 1024³. For example, 2621440 bytes
            // is at least 1048576, so it shows as 2621440 / 1048576 = "2.50 MB". Sizes at or above
            // the last bound leave the text empty.
            if (sizeInBytes < 1048576f) {
                size_val_txt = df.format(sizeInBytes / 1024f) + " KB";
            } else if (sizeInBytes < 1073741824f) {
                size_val_txt = df.format(sizeInBytes / 1048576f) + " MB";
            } else if (sizeInBytes < 1099511628000f) {
                size_val_txt = df.format(sizeInBytes / 1073741824f) + " GB";
            }

            // A non-empty sharer name shows the "shared by" summary with a share icon; otherwise
            // the summary is hidden.
            if (this.mStrSharedBy != null && this.mStrSharedBy.length() > 0) {

                //changes in summary for file sharing
                tvBottomTextview.setText(LocalizationFormatter.fnGetString(getContext(), R.string.shared_by, this
                        .mStrSharedBy));
                tvBottomTextview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share, 0, 0, 0);

                fileSize.setText(size_val_txt);

            } else {
                tvBottomTextview.setVisibility(View.GONE);

                fileSize.setText(size_val_txt);
            }

        }

        // Rows are recycled, so every view's visibility is reset from its current text rather than
        // left as a previous row set it.
        if (tvBottomTextview.getText().toString().isEmpty()) {
            tvBottomTextview.setVisibility(View.GONE);
        } else {
            tvBottomTextview.setVisibility(View.VISIBLE);
        }
        if (lastmodifiedText.getText().toString().isEmpty()) {
            lastmodifiedText.setVisibility(View.GONE);
        }
        // The size/date strip is hidden only when both texts are empty, as they are for folders.
        if (fileSize.getText().toString().isEmpty() && lastmodifiedText.getText().toString().isEmpty()) {
            layoutsize.setVisibility(View.GONE);
        }
        // A file that has a location on disk gets the green tick, which overrides the arrow or the
        // blank set earlier.
        if (file.getLocationOnDisk() != null) {
            imageviewRight.setVisibility(View.VISIBLE);
            imageviewRight.setImageResource(R.drawable.ic_green_tick);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        if (mlistofItems != null)
            return mlistofItems.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        return mlistofItems.get(position);
    }

    public void resetData() {
        // Undoes a filter by pointing back at the full list; the caller still has to call
        // notifyDataSetChanged to redraw.
        mlistofItems = mOriginalItems;
    }

    @Override
    public void notifyDataSetChanged() {

        // Both lists are re-sorted before every redraw, so rows stay ordered after items are added
        // or a filter is applied.
        Collections.sort(this.mlistofItems);
        Collections.sort(this.mOriginalItems);
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // One filter is created on first use and reused afterwards.
        if (fileFilter == null)
            fileFilter = new FilesFilter();

        return fileFilter;
    }

    private class FilesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // An empty query returns the full list itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = mOriginalItems;
                filterResults.count = mOriginalItems.size();

            } else {
                List<File> lstFilter = new ArrayList<File>();

                for (int nFile = 0; nFile < mOriginalItems.size(); nFile++) {
                    File fObject = mOriginalItems.get(nFile);

                    // Matches ignore case and are checked against two forms of the path: with
                    // slashes removed, and with "~GShare/" replaced by the localized "shared for
                    // me" label, so typing that label finds the shared folder.
                    String strFileName = fObject.getPath().replace("/", "");

                    if (strFileName.toLowerCase().contains((constraint.toString()).toLowerCase()) || fObject.getPath
                            ().replace("~GShare/", getContext().getString(R.string.shared_for_me)).toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        lstFilter.add(fObject);
                    }
                }

                filterResults.values = lstFilter;
                filterResults.count = lstFilter.size();

            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Only the displayed list is replaced; mOriginalItems keeps every entry, so later
            // queries always search the full set.
            mlistofItems = (List<File>) results.values;

            // Let the adapter know about the updated list
            notifyDataSetChanged();
        }

    }
}
