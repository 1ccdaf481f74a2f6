// Stand-in for the file picker library's picker screen: that library is not served by any registry.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists every file on external storage whose name ends with one of the suffixes; tapping one
 * returns its absolute path as the String ArrayList extra "SELECTED_DOCS" with RESULT_OK.
 * The list shows each file's name with its folder below it.
 */
public class FilePickerActivity extends Activity {
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_SUFFIXES = "suffixes";
    public static final String EXTRA_MAX_COUNT = "max_count";
    public static final String EXTRA_THEME = "theme";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        ArrayList<String> titles = getIntent().getStringArrayListExtra(EXTRA_TITLES);
        if (titles != null && !titles.isEmpty()) {
            setTitle(TextUtils.join(", ", titles));
        }

        ArrayList<String> suffixes = getIntent().getStringArrayListExtra(EXTRA_SUFFIXES);
        if (suffixes != null) {
            findFiles(Environment.getExternalStorageDirectory(), suffixes);
        }
        Collections.sort(files);

        List<String> rows = new ArrayList<>();
        for (File file : files) {
            rows.add(file.getName() + "\n" + file.getParent());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // One tap picks the file, which is all a max count of one (the only one asked for) needs.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> selected = new ArrayList<>();
                selected.add(files.get(position).getAbsolutePath());
                Intent data = new Intent();
                data.putStringArrayListExtra(KEY_SELECTED_DOCS, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }

    /**
     * Adds the files under the folder, at any depth, whose names end with one of the suffixes
     * (case ignored).
     */
    private void findFiles(File folder, List<String> suffixes) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findFiles(child, suffixes);
            } else {
                String name = child.getName().toLowerCase(Locale.ROOT);
                for (String suffix : suffixes) {
                    if (name.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                        files.add(child);
                        break;
                    }
                }
            }
        }
    }
}
