// Stand-in for ar.com.calrovia.afiledialog.FileChooserDialog of the file-chooser library (a renamed
// aFileDialog fork, not served by any registry); its row view view/FileItem.java is in the project.
// A Dialog that lists a folder (starting at the external storage folder): ".." for the parent
// folder, then its folders and files by name. A click on a folder opens it, a click on a file calls
// OnFileSelectedListener.onFileSelected(dialog, file). With setCanCreateFiles(true) a "New file"
// button asks for a name and calls onFileSelected(dialog, folder, name). The dialog stays open;
// listeners close it.
package ar.com.calrovia.afiledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ar.com.calrovia.afiledialog.view.FileItem;

public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
    private boolean canCreateFiles;
    private File currentFolder;
    private LinearLayout items;
    private Button newFileButton;

    public FileChooserDialog(Context context) {
        super(context);
        currentFolder = Environment.getExternalStorageDirectory();
    }

    public void setCanCreateFiles(boolean canCreateFiles) {
        this.canCreateFiles = canCreateFiles;
        if (newFileButton != null) {
            newFileButton.setVisibility(canCreateFiles ? View.VISIBLE : View.GONE);
        }
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        items = new LinearLayout(getContext());
        items.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(items);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        newFileButton = new Button(getContext());
        newFileButton.setText(R.string.calrovia_new_file);
        newFileButton.setVisibility(canCreateFiles ? View.VISIBLE : View.GONE);
        newFileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askNewFileName();
            }
        });
        root.addView(newFileButton);
        setContentView(root);
        loadFolder(currentFolder);
    }

    private void loadFolder(File folder) {
        currentFolder = folder;
        setTitle(folder.getAbsolutePath());
        items.removeAllViews();
        FileItem.OnFileClickListener clickListener = new FileItem.OnFileClickListener() {
            public void onClick(FileItem item) {
                File file = item.getFile();
                if (file.isDirectory()) {
                    loadFolder(file);
                } else {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onFileSelected(FileChooserDialog.this, file);
                    }
                }
            }
        };
        File parent = folder.getParentFile();
        if (parent != null) {
            FileItem up = new FileItem(getContext(), parent, "..");
            up.addListener(clickListener);
            items.addView(up);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : files) {
            FileItem item = new FileItem(getContext(), file);
            item.addListener(clickListener);
            items.addView(item);
        }
    }

    private void askNewFileName() {
        final EditText name = new EditText(getContext());
        name.setHint(R.string.calrovia_file_name);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.calrovia_new_file)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = name.getText().toString().trim();
                        if (fileName.length() > 0) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onFileSelected(FileChooserDialog.this, currentFolder, fileName);
                            }
                        }
                    }
                })
                .show();
    }
}
