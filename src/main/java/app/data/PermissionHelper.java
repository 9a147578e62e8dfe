/*
 * Maps a small code to a group of runtime permissions, requests the missing ones and interprets
 * the answer. requestPermissions picks the group and one of three request codes, then asks only
 * when something is not granted. handlePermissionResult recognises those same codes and returns 1,
 * after showing a message, when any permission in the answer was refused.
 */
package app.data;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2.free.R;

public abstract class PermissionHelper {
	 
			/**
			 * Used when the perms code is 0 or any value not matched by the switch, with request
			 * code 3892.
			 */
			final static String[] defaultPermissions = {
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.VIBRATE,
				Manifest.permission.RECEIVE_BOOT_COMPLETED,
				Manifest.permission.WAKE_LOCK
			};
	        final static String[] contactsReadWrite = {
	            Manifest.permission.READ_CONTACTS,
	            Manifest.permission.WRITE_CONTACTS
	        };
	        final static String[] contactsCall = {
		            Manifest.permission.READ_CONTACTS,
		            Manifest.permission.CALL_PHONE
	        };
	        final static String[] locationPermissions = {
	    	     Manifest.permission.ACCESS_COARSE_LOCATION,
		         Manifest.permission.ACCESS_FINE_LOCATION
		    };
	        final static String[] bluetoothPermissions = {
		         Manifest.permission.BLUETOOTH,
		         Manifest.permission.BLUETOOTH_ADMIN,
		         Manifest.permission.ACCESS_FINE_LOCATION
		    };
	        final static String[] bluetoothScanPermissions = {
			         Manifest.permission.BLUETOOTH_SCAN,
			         Manifest.permission.BLUETOOTH_ADVERTISE,
			         Manifest.permission.BLUETOOTH_CONNECT
			    };
	        final static String[] cameraPermissions = {
		         Manifest.permission.CAMERA
		    };
	        final static String[] notificationPermissions = {
		         Manifest.permission.POST_NOTIFICATIONS
		    };
	        
	     /**
	      * Returns 0 for any other request code and for empty result arrays. For example,
	      * grantResults {GRANTED, DENIED} sets appSettings and yields 1.
	      */
	     public static int handlePermissionResult(final Activity act, final Handler handler, int requestCode, String[] permissions, int[] grantResults) {
	         boolean appSettings = false;
	         int perms = 0;
	         // request codes used by requestPermissions
	         if (requestCode == 3892 || requestCode == 3893 || requestCode == 3894) {
	        	 for (int i=0; i < permissions.length; i++) {
		            	// grantResults is indexed in step with permissions, so the two arrays must
		            	// have the same length.
		            	if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
		            		appSettings = true;
		            	}
		            }
		            if (appSettings == true) {
		         	   perms = 1;
		            }
		            else {
		         	   perms = 0;
		            }
		            if (perms == 1) {
		         	   try{
		            	    // The no_permissions text is shown through ThemeUtils; any exception
		            	    // from it is ignored and 1 is still returned.
		            	    ThemeUtils.showProgressDialog(act, act.getString(R.string.no_permissions));
	         	   		}
		         	   catch (Exception e) {}
		            }
	        	 
	        	 }
	          return perms;
	  }
	     
	     
	     /**
	      * perms 1 is contacts read/write, 2 location, 3 camera and 4 bluetooth, all with code
	      * 3892. 5 is contacts plus calling with code 3893, 6 is notifications with code 3894, and
	      * anything else uses the default set.
	      */
	     public static boolean requestPermissions(final Activity activity, final Handler handler, int perms) {
	    	     String[] permissions = defaultPermissions;
	    	     int code = 3892;
	    	        switch (perms) {
	    	           case 1:
	    	                 permissions = contactsReadWrite;
	    	                 break;
	    	           case 2:
	    	        	 	 permissions = locationPermissions;
	    	                 break;
	    	           case 3:
	    	        	 permissions = cameraPermissions;
	 	                 break;
	    	           case 4:
	    	        	 	// Below Android S the legacy bluetooth permissions plus fine location
	    	        	 	// are used; from S on, the scan, advertise and connect permissions are
	    	        	 	// used instead.
	    	        	 	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
	    	        	 		  permissions = bluetoothPermissions;
	    	        	 	}
	    	        	 	else {
	    	        	 		  permissions = bluetoothScanPermissions;
	    	        	 	}
	        	        	 break;
	    	           case 5:
	    	        	 permissions = contactsCall;
	                     code = 3893;
	                     break;
	    	           case 6:
	    		        	 permissions = notificationPermissions;
	    		              code = 3894;
	    		             break;
	    	       }
	    	        int permissionCheck = 0;
	    	        boolean and = false;
	    	        for (int i=0; i<permissions.length; i++) {
	    	        	// From API 28 on, external-storage entries are left out of the check; any
	    	        	// other permission is always checked.
	    	        	if  ((Build.VERSION.SDK_INT <= 27) ||
	    	        			!(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
	    	        					 permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
	    	        	if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
	        		            and = true;
	    	                 if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
	    	                   permissionCheck = 1;
	    	                 } 
	        	        }
	    		     } 
	    		    // permissionCheck is only set inside the not-granted branch, so the request is
	    		    // made exactly when at least one checked permission is missing.
	    		    if (permissionCheck == 1 || and) { 
	    		       ActivityCompat.requestPermissions(activity, permissions, code);
	    		    } 
	    	        // true means a request was issued and the answer will reach
	    	        // handlePermissionResult; false means every checked permission was already
	    	        // granted.
	    	        return and;
	     }    
}
