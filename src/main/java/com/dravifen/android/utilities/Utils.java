/*
 * Static helpers shared across the app: a null-or-empty string test, the app's version name from
 * the package manager, an external storage mount check, and a readable name for a telephony
 * network type code. No method keeps state.
 */
package com.dravifen.android.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

public class Utils{
	
	public static boolean isNullOrEmpty(String text){
		// Only null or zero length counts; a string of spaces returns false.
		return (text == null) || (text.equals(""));
	}

	public static String getVersionName(Context applicationContext) {	
		// Starts empty, so a NameNotFoundException, swallowed below, yields "" instead of an
		// error.
		String version = "";
		try{
			PackageManager manager = applicationContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);					
			version = info.versionName;		
		}
		catch(PackageManager.NameNotFoundException e){
			
		}
		return version;
	}

	public static boolean isSdcardAvailable(){
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount or a removed card returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static String  getNetworkType(int networkType){
	  String networkName = "";
	  switch(networkType){   		
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkName = "UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
	        	networkName = "GPRS";
	        	break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkName = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkName = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkName = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkName = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkName = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkName = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkName = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkName = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkName = "HSPA";
			break;
		default:
			// Unlisted codes fall back to the number as text, so 42 becomes "42", because
			// appending the int to "" converts it.
			networkName += networkType;
			break;
	    }
		return networkName;		
	}
}
