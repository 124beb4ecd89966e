/*
 * Fills a list widget with one row per attachment file name, showing the name and an icon chosen
 * from the file's extension. Each name is resolved against an AttachmentsForDraft folder under the
 * app's data directory, and an icon is picked only when that path is an existing regular file.
 * Known office, PDF, archive, text and .gxk extensions map to bundled drawables. Any other file
 * takes the icon of the first installed app that can view its MIME type, or a generic file icon
 * when no app matches. Rows are recycled through a ViewHolder stored in each row view's tag.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.R;

import java.io.File;

public class AttachmentAdapter extends BaseAdapter {

    private Context context;
    /**
     * Attachment file names, not paths; getView appends each one to the draft attachment folder.
     * The array reference is kept as given, so a redraw shows whatever it holds then.
     */
    private String[] items;


    public AttachmentAdapter(Context context, String[] items) {

        this.context = context;
        this.items = items;


    }


    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow array order rather than the file itself.
        return i;


    }


    @Override
    public View getView(int position, View vi, ViewGroup viewGroup) {

        ViewHolder holder;

        // A null view means there is no row to reuse, so one is inflated and its two child views
        // are looked up once and kept in the tag; a reused row just reads its holder back.
        if (vi == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.single_item_layout, viewGroup, false);
            holder.singleItem = (TextView) vi.findViewById(R.id.singleItem);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);

            vi.setTag(holder);

        } else {

            holder = (ViewHolder) vi.getTag();
        }

        if (items != null) {

            // The label is set before the file check, so the name shows even when no icon is
            // chosen.
            holder.singleItem.setText(items[position].toString());
            // For the name a.pdf this gives dataDir followed by /AttachmentsForDraft/a.pdf.
            String uri = this.context.getApplicationInfo().dataDir + "/AttachmentsForDraft/" + items[position].toString();

            try {
                File file = new File(uri);
                // Only an existing regular file gets an icon here; for a missing path the icon
                // view is not touched.
                if (file.isFile()) {

                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);

                    if (extension == null && extension.isEmpty()) {


                    } else {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        // Suffix from the last dot of the whole path, dot included, so
                        // report.v2.docx gives .docx. The switch below compares it
                        // case-sensitively, so .PDF falls through to the default branch.
                        String s = uri.substring(uri.lastIndexOf("."));

                        if (mimeType == null && s == null) {
                        } else {
                            switch (s) {

                                case ".doc":
                                case ".dot":
                                case ".wbk":
                                case ".docx":
                                case ".docm":
                                case ".dotx":
                                case ".dotm":
                                case ".docb":
                                case ".odt":
                                    holder.icon.setImageResource(R.drawable.ic_word);
                                    holder.icon.setVisibility(View.VISIBLE);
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
                                    holder.icon.setImageResource(R.drawable.ic_excel);
                                    holder.icon.setVisibility(View.VISIBLE);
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
                                    holder.icon.setImageResource(R.drawable.ic_powerpoint);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;

                                case ".accdb":
                                case ".accde":
                                case ".accdt":
                                case ".accdr":
                                    holder.icon.setImageResource(R.drawable.ic_access);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;
                                case ".pdf":
                                    holder.icon.setImageResource(R.drawable.ic_pdf);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;
                                case ".zip":
                                case ".rar":
                                case ".tar":
                                case ".jar":
                                    holder.icon.setImageResource(R.drawable.ic_zip);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;
                                case ".txt":
                                    holder.icon.setImageResource(R.drawable.ic_text);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;
                                case ".gxk":
                                    holder.icon.setImageResource(R.drawable.ic_launcher);
                                    holder.icon.setVisibility(View.VISIBLE);
                                    break;
                                // For photo.png the MIME type is image/png, and an ACTION_VIEW
                                // intent with that type is resolved against installed activities.
                                // The loop breaks after its first pass, so only the first match's
                                // icon is used; with no match, hasIntent stays false and the
                                // generic file icon is shown.
                                default:
                                    // Use the icon of the first app that can view this MIME type
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setType(mimeType);
                                    boolean hasIntent = false;
                                    for (ResolveInfo resInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
                                        holder.icon.setImageDrawable(resInfo.loadIcon(context.getPackageManager()));
                                        holder.icon.setVisibility(View.VISIBLE);
                                        hasIntent = true;
                                        break;
                                    }

                                    if (!hasIntent) {
                                        holder.icon.setImageResource(R.drawable.ic_file_icon);
                                        holder.icon.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        }



                    }


                }
            } catch (Exception ex) {
                // Any failure during the icon lookup is printed, and the row keeps the label
                // already set.
                ex.printStackTrace();
            }
        }

        return vi;

    }


    /**
     * Caches a row's label and icon views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView singleItem;
        ImageView icon;

    }


}
