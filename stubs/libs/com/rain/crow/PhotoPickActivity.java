// Stand-in for the PhotoPick library (com.rain.crow), which no registry here serves: the picker screen.
// Lists MediaStore images (mime type 1) or videos (2), newest first, in a GridView built in code
// (id android.R.id.list); a tap selects (with maxPickSize 1 it picks and closes), the "完成" button
// (id android.R.id.button1, shown when more than one may be picked) hands the selection back.
package com.rain.crow;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rain.crow.bean.MediaData;
import com.rain.crow.impl.ImageLoader;
import com.rain.crow.impl.PhotoSelectCallback;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_MIME_TYPE = "mimeType";
    public static final String EXTRA_MAX_PICK_SIZE = "maxPickSize";

    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxPickSize;
    private ImageLoader loader;
    private PhotoSelectCallback callback;
    private BaseAdapter adapter;
    private Button done;
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = PhotoPick.imageLoader;
        callback = PhotoPick.callback;
        boolean video = getIntent().getIntExtra(EXTRA_MIME_TYPE, 1) == 2;
        maxPickSize = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_PICK_SIZE, 1));
        setTitle(video ? "选择视频" : "选择图片");
        load(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        adapter = new Adapter();
        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText(video ? "没有视频" : "没有图片");
        empty.setGravity(Gravity.CENTER);
        grid.setEmptyView(empty);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (maxPickSize > 1) {
            done = new Button(this);
            done.setId(android.R.id.button1);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deliver();
                }
            });
            root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            updateDone();
        }
        setContentView(root);
    }

    private void load(Uri uri) {
        Cursor c;
        try {
            c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
        } catch (SecurityException e) { // no storage permission: nothing to show
            c = null;
        }
        if (c == null) return;
        try {
            int column = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            while (column >= 0 && c.moveToNext()) {
                String path = c.getString(column);
                if (!TextUtils.isEmpty(path)) paths.add(path);
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = paths.get(position);
        if (maxPickSize == 1) {
            selected.clear();
            selected.add(path);
            deliver();
            return;
        }
        if (!selected.remove(path)) {
            if (selected.size() >= maxPickSize) {
                Toast.makeText(this, "最多只能选择" + maxPickSize + "个", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        done.setText("完成(" + selected.size() + "/" + maxPickSize + ")");
        done.setEnabled(!selected.isEmpty());
    }

    /** Hands the selection (in tap order) to the caller's callback and closes. */
    private void deliver() {
        ArrayList<MediaData> result = new ArrayList<>();
        for (String path : selected) {
            MediaData data = new MediaData();
            data.setOriginalPath(path);
            result.add(data);
        }
        finish();
        if (delivered) return;
        delivered = true;
        if (callback != null && !result.isEmpty()) callback.selectResult(result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) { // the pick is over; forget it unless a newer pick has started
            if (PhotoPick.callback == callback) PhotoPick.callback = null;
            if (PhotoPick.imageLoader == loader) PhotoPick.imageLoader = null;
        }
    }

    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                int size = Math.round(110 * getResources().getDisplayMetrics().density);
                cell = new LinearLayout(PhotoPickActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(4, 4, 4, 4);
                ImageView image = new ImageView(PhotoPickActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                TextView name = new TextView(PhotoPickActivity.this);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                cell.addView(name);
            }
            String path = paths.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView name = (TextView) cell.getChildAt(1);
            boolean isSelected = selected.contains(path);
            name.setText((isSelected ? "✓ " : "") + new File(path).getName());
            cell.setBackgroundColor(isSelected ? Color.rgb(0x9C, 0xC8, 0xFF) : Color.TRANSPARENT);
            if (loader != null) loader.displayImage(PhotoPickActivity.this, path, image);
            return cell;
        }
    }
}
