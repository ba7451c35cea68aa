/*
 * Shows this package's version name on a full-screen, title-less screen that closes when OK is
 * tapped.
 */
package com.beldeza.campro_mobile;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app's version; OK closes the screen.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_info);

		TextView txt_ver = (TextView) findViewById(R.id.txtAppVer);
		try {
			// getPackageInfo with flags 0 reads this package's own entry; if the lookup throws
			// NameNotFoundException, a fixed label string is shown instead.
			txt_ver.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			txt_ver.setText(R.string.txtInfoVerFailedLb);
		}

		Button btn_ok = (Button) findViewById(R.id.btnInfoOk);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish closes only this screen, so control returns to whichever activity started
				// it.
				finish();
			}
		});
	}
}
