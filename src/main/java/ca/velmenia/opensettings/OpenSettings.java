/*
 * Keeps one shared instance holding an Android Context, used to open the system app-details screen
 * for a fixed package and to check camera permission. Callers get the instance, then call
 * SetContext before the other methods.
 */
package ca.velmenia.opensettings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class OpenSettings {

	private static OpenSettings instance;
	
	private Context appContext;
	
	public OpenSettings()
	{
		System.out.println("Created OpenSettings");
		// Each new object replaces the shared instance, so a direct constructor call changes what
		// Instance returns.
		instance = this;
	}
	
	public void SetContext(Context c)
	{
		this.appContext = c;
	}
	
	public static OpenSettings Instance()
	{
		if (instance == null)
		{
			// A freshly created instance has no context yet.
			instance = new OpenSettings();
		}
		return instance;
	}
	
	/**
	 * Opens the system app-details screen for com.velmenia.mcu; SetContext must run first,
	 * or appContext is null.
	 */
	public void Open()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package","com.velmenia.mcu",null);
		intent.setData(uri);
		appContext.startActivity(intent);
	}
	
	public boolean CanAccessCamera()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(appContext,Manifest.permission.CAMERA);
		// Any other result, such as PERMISSION_DENIED, yields false.
		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}
}
