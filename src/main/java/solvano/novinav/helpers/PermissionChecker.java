package solvano.novinav.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app uses that have not been granted yet.
 */
public class PermissionChecker {

    public static final int REQUEST_CODE_PERMISSIONS = 1100;

    private static final String[] NEEDED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Requests every needed permission that is missing; asks nothing when all are granted.
     */
    public void checkNeededPermissions(Context context, Activity activity){
        List<String> missing = new ArrayList<>();
        for(String permission : NEEDED_PERMISSIONS){
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                missing.add(permission);
            }
        }
        if(!missing.isEmpty()){
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }
}
