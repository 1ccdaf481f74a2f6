/*
 * Stores routes as "<name>.json" files in one folder under external storage, and reads, lists and
 * deletes them. Each save checks that storage is mounted writable, creates the folder if needed,
 * and writes the bytes; an IOException is only printed. Most methods overwrite the shared
 * routeFile field with the file they touch. The dialog flow needs setRouteString to be called
 * before the user taps Save, because saveRoute writes routeString.
 */
package solvano.novinav.helpers.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.mapzen.valhalla.Route;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class OfflineRoutesHandler {

    /**
     * Holds the last file touched by a save, routeExists or readRoute, and each of these calls
     * replaces it.
     */
    File routeFile;
    private String routeName;
    private String routeString;
    /**
     * The path is appended directly to the external storage root, so it needs its leading and
     * trailing slashes. It is public and static, so changing it moves the folder for every
     * instance.
     */
    public static String filePath="/Novi/Routes/";


    /**
     * Always writes to locationData.json in the routes folder and replaces any earlier content.
     * The toast appears only after the write and close succeed.
     */
    public void saveLocationData(Context context, JSONArray array){
        if(isExternalStorageAvailable()&& !isExternalStorageReadOnly()){
            File routeFolder = new File(Environment.getExternalStorageDirectory()+filePath);
            // The result of mkdirs is not checked. The exists check that follows decides whether a
            // write happens.
            if(!routeFolder.exists())
                routeFolder.mkdirs();
            if(routeFolder.exists()){
                routeFile = new File(Environment.getExternalStorageDirectory()+filePath,"locationData"+".json");
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(routeFile);
                    outputStream.write(array.toString().getBytes());
                    outputStream.close();
                    Toast.makeText(context, "location data saved",Toast.LENGTH_LONG).show();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The name becomes the file name, so saving twice under the same name replaces the first file.
     * The caller gets no result, and a failure is only printed.
     */
    public void saveRouteOffline(Route route, String name) {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            File routeFolder = new File(Environment.getExternalStorageDirectory() + filePath);
            if (!routeFolder.exists())
                routeFolder.mkdirs();
            if (routeFolder.exists()) {
                routeFile = new File(Environment.getExternalStorageDirectory() + filePath, name + ".json");
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(routeFile);
                    // The route's raw JSON is written as text using the platform default charset.
                    outputStream.write(route.getRawRoute().toString().getBytes());
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Besides answering whether the file exists, this call sets routeFile as a side effect.
     */
    public boolean routeExists(String routeName) {
        File file = new File(Environment.getExternalStorageDirectory() + filePath, routeName + ".json");
        routeFile = file;
        return file.exists();
    }

    /**
     * Lists every entry in the folder, including locationData.json, not only routes.
     * File.listFiles returns null when the folder does not exist.
     */
    public File[] getAllSavedRoutes() {
        File dir = new File(Environment.getExternalStorageDirectory() + filePath);
        File[] files = dir.listFiles();
        return files;
    }

    /**
     * Takes a name without its ".json" extension. Returns null when the file cannot be opened or
     * read.
     */
    public Route readRoute(String file) {
        String strLine;
        String str = "";
        Route r = null;

        File f = new File(Environment.getExternalStorageDirectory() + filePath, file + ".json");
        routeFile = f;
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(routeFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while ((strLine = br.readLine()) != null) {
                // Lines are joined without separators, so line breaks are dropped. For JSON this
                // is harmless, since newlines there are only whitespace.
                str += strLine;
            }
            br.close();
            r = new Route(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Returns false both when the file is missing and when the deletion fails.
     */
    public Boolean deleteLocalRoute(String name) {
        Boolean done = false;
        File route = new File(Environment.getExternalStorageDirectory() + filePath, name + ".json");
        if (route.delete())
            done = true;
        return done;
    }

    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

    }


    private static boolean isExternalStorageAvailable() {
        String extStorateState = Environment.getExternalStorageState();
        // A MEDIA_MOUNTED state already excludes read-only, so the save methods' second check
        // never changes their outcome.
        return Environment.MEDIA_MOUNTED.equals(extStorateState);
    }


    /**
     * This string is what saveRoute writes, so it must be set before the user taps Save.
     */
    public void setRouteString(String rawRoute) {
        this.routeString = rawRoute;
    }

    /**
     * show returns at once, and the save happens later in the Save button's click handler.
     */
    public void promtSaveRouteDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Name your route");

// Set up the input
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is used exactly as typed, with no trimming or checks. An empty entry
                // saves a file named ".json".
                routeName = input.getText().toString();

                boolean saved = saveRoute(routeName);
                // Success needs the write to finish and the file to exist after it.
                if (saved && routeExists(routeName))
                    Toast.makeText(context, "Route saved!", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "There was a problem saving your route.", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Returns true only after the write and close complete. It returns false if storage is
     * unavailable, the folder cannot be created, or an IOException occurs.
     */
    private boolean saveRoute(String routeName) {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            File routeFolder = new File(Environment.getExternalStorageDirectory() + filePath);
            if (!routeFolder.exists())
                routeFolder.mkdirs();
            if (routeFolder.exists()) {
                routeFile = new File(Environment.getExternalStorageDirectory() + filePath, routeName + ".json");
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(routeFile);
                    outputStream.write(this.routeString.getBytes());
                    outputStream.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
