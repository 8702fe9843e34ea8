/*
 * Checks and requests Android runtime permissions for a calling activity through support-library
 * compat calls. Instance methods send requests tagged with a shared request code, and the system
 * returns the answers to that activity's onRequestPermissionsResult. Static helpers report whether
 * given permissions are granted, and the "all granted" checks combine only the two location
 * permissions.
 */
package com.solrizo.track724.PermissionsRelated;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

// Utility for asking and checking permissions.

public class PermissionsManagerClass {

    Activity callingActivity;
    static int requestCode=101;
    // onRequestPermissionsResult donen cevaplarin hangi sorudan geldigini anlamak icin
    // boyle ozgun kodlar kullaniliyor.

    public PermissionsManagerClass(Activity callingActivity)
    {
        this.callingActivity = callingActivity;
        // requestCode is static, so this writes the shared field: starting from 101, the first
        // manager uses 102, the second 103, and every instance uses the latest value.
        this.requestCode = requestCode + 1;
    }

    public void checkForPermission(String permissionName)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this.callingActivity,
                permissionName);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            System.out.println("Buna izin yok:"+permissionName);
            // Only request when no rationale has to be shown to the user.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(callingActivity,
                    permissionName))
            {
                System.out.println("Ikincil izin isteme acaba burasi mi?");
                ActivityCompat.requestPermissions(this.callingActivity,
                        new String[]{permissionName},
                        requestCode );
            }
        }
        else
        {
            System.out.println("Buna izin var:"+permissionName);
        }

    }

    public static String[] getAStringArrayFromArrayList(ArrayList<String> stringArrayList)
    {
        // Copies the list in order into a new array; an empty list gives a zero-length array.
        String[] array = new String[(stringArrayList.size())];
        for (int i=0;i<array.length;i++)
        {
            array[i]=stringArrayList.get(i);
        }
        return array;
    }

    public void checkForPermissions(ArrayList<String> permissionNamesArrayList) {
        // Sadece izni olmayanlara yine istek uyarisi sormak icin, array listte sadece istege uygun olmayanlari koyup onlari sorduracagiz.
        ArrayList<String> permissionNamesToBeRequestedArrayList = new ArrayList<>();

        // Keeps only permissions that are not yet granted, so already granted ones are never asked
        // again.
        for (int i = 0; i < permissionNamesArrayList.size(); i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(this.callingActivity,
                    permissionNamesArrayList.get(i));
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                System.out.println("Buna izin yok:" + permissionNamesArrayList.get(i));
                permissionNamesToBeRequestedArrayList.add(permissionNamesArrayList.get(i));
            }
            else
            {
                System.out.println("Buna izin var:" + permissionNamesArrayList.get(i));
            }
        }

        String[] neededPermissionNames = getAStringArrayFromArrayList(permissionNamesToBeRequestedArrayList);
        System.out.println("IZIN ISTENMEYE BASLANDI");
        for(String c:neededPermissionNames)
            System.out.println(c);
        // The filtered array is requested as it is; when every permission is already granted it
        // has zero length.
        ActivityCompat.requestPermissions(this.callingActivity,
                neededPermissionNames,
                requestCode);

    }

    public static boolean doIHavePermissionFor(Activity curActivity, String permissionName)
    {
        // The result is true only for PERMISSION_GRANTED; any other check result counts as not
        // granted.
        boolean permissionIsGranted=false;
        int permissionCheck = ContextCompat.checkSelfPermission(curActivity,
                permissionName);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            System.out.println(permissionName + " izni yok.");
        }
        else
        {
            System.out.println(permissionName + " izni var.");
            permissionIsGranted=true;
        }
        return permissionIsGranted;
    }

    /**
     * Behaves the same as the Activity overload, for callers that hold only a Context.
     */
    public static boolean doIHavePermissionFor(Context curContext, String permissionName)
    {
        boolean permissionIsGranted=false;
        int permissionCheck = ContextCompat.checkSelfPermission(curContext,
                permissionName);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            System.out.println(permissionName + " izni yok.");
        }
        else
        {
            System.out.println(permissionName + " izni var.");
            permissionIsGranted=true;
        }
        return permissionIsGranted;
    }

    public static boolean isAllPermissionsGranted(Activity curActivity)
    {
        // Fine and coarse location must both be granted; if fine is missing, coarse is neither
        // checked nor logged.
        boolean grantedOrNot = doIHavePermissionFor(curActivity,Manifest.permission.ACCESS_FINE_LOCATION);
        grantedOrNot = grantedOrNot && doIHavePermissionFor(curActivity,Manifest.permission.ACCESS_COARSE_LOCATION);
        return grantedOrNot;
    }

    // This method is misleading. Here we just check for location.
    public static boolean isAllPermissionsGranted(Context curContext)
    {
        // Same combination as the Activity overload: for example, fine granted and coarse denied
        // gives false.
        boolean grantedOrNot = doIHavePermissionFor(curContext,Manifest.permission.ACCESS_FINE_LOCATION);
        grantedOrNot = grantedOrNot && doIHavePermissionFor(curContext,Manifest.permission.ACCESS_COARSE_LOCATION);
        return grantedOrNot;
    }



}
