/*
 * Lets the user browse external storage and pick a destination directory, then hands that choice
 * back to the caller as an activity result. Navigation is a stack of DirectoryState entries: an
 * empty stack shows the storage roots, otherwise the top entry's directory is listed. refreshList
 * rebuilds the shared files list from the stack and notifies FileAdapter, which reads that same
 * list. Tapping a directory pushes onto the stack, back pops it and restores the scroll position,
 * and paste-here returns the path shown in pathView together with the operation extra.
 */
package photo.view.hd.gallery.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lb.library.AndroidUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.base.BaseActivity;
import photo.view.hd.gallery.tool.DisplayUtil;
import photo.view.hd.gallery.tool.MediaUtils;

/**
 *
 * 选择粘贴位置
 */

public class PasteActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView fileList;
    private TextView pathView;
    private View newFolderButton;
    private View pasteHereButton;
    private TextView operationText;
    private BaseAdapter adapter;

    /**
     * Filled once by loadStorageRoots, which always leaves at least one entry, so the root level
     * is never empty.
     */
    private final List<File> storageRoots = new LinkedList<>();
    /**
     * The top entry is the directory currently listed; entries below it are its ancestors in the
     * order they were opened.
     */
    private final Stack<DirectoryState> history = new Stack<>();
    private final List<File> files = new ArrayList<File>();

    /**
     * Directories sort before files, and names then sort case-insensitively, so a folder "b"
     * precedes "A.jpg", and "a.jpg" precedes "B.png".
     */
    private Comparator<File> fileComparator = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            return compareFiles(file1, file2);
        }

        public int compareFiles(File file1, File file2) {
            if (file1.isDirectory() && !file2.isDirectory()) {
                return -1;
            } else if (!file1.isDirectory() && file2.isDirectory()) {
                return 1;
            } else {
                return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paste);
        initViews();
        loadStorageRoots();
        refreshList();
    }

    private void initViews() {
        fileList = (ListView) findViewById(R.id.paste_grid);
        adapter = new FileAdapter(getLayoutInflater());
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(this);

        pathView = (TextView) findViewById(R.id.paste_dir);
        newFolderButton = findViewById(R.id.new_folder);
        pasteHereButton = findViewById(R.id.paste_here);
        operationText = (TextView) findViewById(R.id.move_text);

        // The operation stays 0 when there is no intent; 4 selects the move label, 3 the copy
        // label, and any other value keeps the layout's text.
        int operation = 0;
        Intent intent = getIntent();
        if (intent != null) {
            operation = intent.getIntExtra("operation", 0);
        }

        if (operation == 4) {
            operationText.setText(R.string.move);
        } else if (operation == 3) {
            operationText.setText(R.string.copy);
        }

        newFolderButton.setOnClickListener(this);
        pasteHereButton.setOnClickListener(this);
        findViewById(R.id.paste_back).setOnClickListener(this);

        TextView newFolderText = (TextView) findViewById(R.id.new_folder_text);
        TextView pasteHereText = (TextView) findViewById(R.id.paste_here_text);

        styleButton(newFolderText, R.drawable.new_folder);
        styleButton(pasteHereText, R.drawable.paste);
    }

    private void styleButton(TextView textView, int iconRes) {
        // setCompoundDrawables uses the drawable's existing bounds, so the icon is sized here to
        // an 18dp square before it is attached.
        final int size = DisplayUtil.dpToPx(18);
        Drawable drawable = getResources().getDrawable(iconRes);
        drawable.setBounds(0, 0, size, size);

        textView.setCompoundDrawables(drawable, null, null, null);

        final int padding = DisplayUtil.dpToPx(10);
        textView.setCompoundDrawablePadding(padding);
    }

    private void refreshList() {
        files.clear();
        // At the root level pathView shows "/", which is not a storage directory; both buttons
        // read pathView as their target, so they are disabled there.
        if (history.isEmpty()) {
            files.addAll(storageRoots);
            pathView.setText("/");
            newFolderButton.setEnabled(false);
            pasteHereButton.setEnabled(false);
        } else {
            File directory = history.peek().directory;
            pathView.setText(directory.getAbsolutePath());
            // listFiles returns null when the directory cannot be read, and the list then stays
            // empty.
            File[] children = directory.listFiles();
            if (children != null && children.length != 0) {
                for (File file : children) {
                    // The hidden check applies only to directories, so a hidden file with a
                    // matching extension is still listed; the suffix match is case-sensitive, so
                    // "IMG.JPG" is skipped.
                    if ((!file.isHidden() && file.isDirectory()) || file.getName().endsWith(".jpg")
                            || file.getName().endsWith(".mp4") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".avi")
                            || file.getName().endsWith(".gif") || file.getName().endsWith(".png")) {
                        files.add(file);
                    }
                }
            }
            // Sorting happens only inside a directory, so storage roots keep the order in which
            // they were found.
            Collections.sort(files, fileComparator);
            newFolderButton.setEnabled(true);
            pasteHereButton.setEnabled(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (history.isEmpty()) {
            super.onBackPressed();
        } else {
            // The popped entry holds the scroll position of its parent's list, captured when the
            // directory was opened, so it is restored after the parent is re-listed.
            DirectoryState state = history.pop();
            refreshList();
            fileList.setSelectionFromTop(state.firstVisible, state.topOffset);
        }
    }

    /**
     * 加载所有的外部存储根目录
     */
    private void loadStorageRoots() {
        storageRoots.clear();

        StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
        String[] volumePaths = null;
        try {
            // getVolumePaths is looked up by reflection; any exception is printed and leaves
            // volumePaths null, which falls through to the fallback below.
            Method method = storageManager.getClass().getMethod("getVolumePaths");
            volumePaths = (String[]) method.invoke(storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (volumePaths != null) {
            for (String path : volumePaths) {
                if (MediaUtils.isValidStorage(path)) {
                    storageRoots.add(new File(path));
                }
            }
        }
        // Used when reflection fails or no path passes isValidStorage, so the root list always has
        // at least one entry.
        if (storageRoots.isEmpty()) {
            storageRoots.add(Environment.getExternalStorageDirectory());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        // Media files are listed only for preview; tapping one does nothing.
        if (!file.isDirectory()) {
            return;
        }

        // The current scroll position is captured before the push so that onBackPressed can bring
        // this list back to the same place; the offset is the pixel top of the first visible row,
        // or 0 when no rows are laid out.
        int topIndex = fileList.getFirstVisiblePosition();
        int topOffset = fileList.getChildCount() > 0 ? fileList.getChildAt(0).getTop() : 0;
        history.push(new DirectoryState(topIndex, topOffset, file));
        refreshList();
    }

    /**
     * One entry per opened directory: the directory itself plus the scroll position of the list it
     * was opened from.
     */
    private class DirectoryState {

        int firstVisible;
        int topOffset;
        File directory;

        public DirectoryState(int firstVisible, int topOffset, File directory) {
            this.firstVisible = firstVisible;
            this.topOffset = topOffset;
            this.directory = directory;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_folder:
                View dialogView = getLayoutInflater().inflate(R.layout.layout_paste_edit, null);
                final EditText editText = (EditText) dialogView.findViewById(R.id.edit);
                editText.setHint(R.string.new_folder);
                new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A trimmed empty name, or a failed mkdir (for example, when the
                                // name already exists), shows the error toast instead of
                                // refreshing.
                                String name = editText.getText().toString().trim();
                                boolean valid = !name.isEmpty();
                                File file;
                                if (valid) {
                                    // pathView holds the current directory's absolute path, so the
                                    // new folder is created inside the directory being shown.
                                    file = new File(pathView.getText().toString(), name);
                                    valid = file.mkdir();
                                }
                                if (!valid) {
                                    Toast.makeText(PasteActivity.this, R.string.new_folder_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    dialog.dismiss();
                                    refreshList();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.paste_back:
                onBackPressed();
                break;
            case R.id.paste_here:
                String pastePath = pathView.getText().toString();
                // The default here is -1, whereas initViews uses 0; the value is passed back
                // unchanged so the caller knows which operation to perform.
                int operation = getIntent().getIntExtra("operation", -1);
                Intent intent = new Intent();
                intent.putExtra("path", pastePath);
                intent.putExtra("operation", operation);
                setResult(RESULT_OK, intent);
                AndroidUtil.end(this);
                break;
        }
    }

    /**
     * The adapter has no copy of its own; it reads the activity's files list, so each change made
     * by refreshList must be followed by notifyDataSetChanged.
     */
    private final class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        FileAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        public File getFile(int position) {
            return files.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFile(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list is rebuilt on every navigation.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when none is recycled; the holder is cached in the tag to
            // avoid repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_paste_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.paste_item_title);
                holder.preview = (ImageView) convertView.findViewById(R.id.pre_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(getFile(position).getName());

            // Media files get a Glide thumbnail decoded at 400x400 and center-cropped; for
            // folders, clear cancels any pending load on a recycled row so an earlier image cannot
            // replace the folder icon.
            if (!files.get(position).isDirectory()) {
                Glide.with(getApplicationContext()).load(files.get(position).getPath()).override(400, 400).centerCrop().into(holder.preview);
            } else {
                Glide.with(getApplicationContext()).clear(holder.preview);
                holder.preview.setImageResource(R.drawable.folder);
            }


            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView title;
        public ImageView preview;
    }

}
