// Stand-in for the file picker library's FilePickerBuilder: that library is not served by any registry.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sets up and starts {@link FilePickerActivity}. The chosen path comes back to the caller's
 * onActivityResult under request code 234, as the String ArrayList extra "SELECTED_DOCS".
 */
public class FilePickerBuilder {
    public static final int REQUEST_CODE_DOC = 234;

    private int maxCount = 1;
    private int theme;
    private final ArrayList<String> titles = new ArrayList<>();
    private final ArrayList<String> suffixes = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /**
     * Offers the files whose names end with one of the suffixes (e.g. ".gpx") under the title.
     */
    public FilePickerBuilder addFileSupport(String title, String[] suffixes) {
        titles.add(title);
        this.suffixes.addAll(Arrays.asList(suffixes));
        return this;
    }

    /**
     * The picker shows one plain list of files, so there is no folder view to switch.
     */
    public FilePickerBuilder showFolderView(boolean showFolderView) {
        return this;
    }

    /**
     * The picker lists only the added file types, so there are no default document types to switch.
     */
    public FilePickerBuilder enableDocSupport(boolean enableDocSupport) {
        return this;
    }

    /**
     * The picker follows the device orientation, so there is nothing to switch.
     */
    public FilePickerBuilder enableOrientation(boolean enableOrientation) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickFile(Activity activity) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_TITLES, titles);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_SUFFIXES, suffixes);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        activity.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
