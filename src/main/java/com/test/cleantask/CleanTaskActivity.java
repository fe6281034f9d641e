/*
 * When the activity is created, it shows its own version name, version code, package name and
 * every requested permission, one per line, in a text view.
 */
package com.test.cleantask;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.sc.cleantask.R;

public class CleanTaskActivity extends Activity {
	TextView ct_s_tv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		ct_s_tv = findViewById(R.id.ct_s_tv);
		
		String msg = "";
		try{
			final PackageManager pkm = this.getPackageManager();  
			PackageInfo pkinfo = pkm.getPackageInfo(this.getPackageName(), 0);
			msg += "versionName:" + pkinfo.versionName + "\n";
			msg += "versionCode:" + pkinfo.versionCode + "\n";
			msg += "packageName:" + this.getPackageName() + "\n";
			
			// A second lookup with GET_PERMISSIONS is needed because the first query, with no
			// flags, does not fill requestedPermissions. That field is null when the app requests
			// no permissions.
			pkinfo = pkm.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] pers = pkinfo.requestedPermissions;
			if(pers != null){
				for(String per : pers){
					msg += per + "\n";
				}
			}
		}catch(Exception e){
			// A failure is added to the text instead of ending the activity, so the lines gathered
			// before it still show.
			msg += e.toString() + "\n";
		}
		
		ct_s_tv.setText(msg);
	}
}
