/*
 * Login screen that shows the app version and waits for the login button. On press it saves the
 * typed username and password in shared settings under "notifiedAddress" and "password". It then
 * opens MainScreen, sends the CONNECT action through Tools.startSvcIntent and closes itself.
 */
package com.googlecode.evtevik.panels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravifen.android.chatpad.R;
import com.googlecode.evtevik.SettingsManager;
import com.googlecode.evtevik.tools.Tools;
import com.dravifen.android.utilities.Utils;

public class LoginActivity extends Activity {
	Context _Context;
	SettingsManager settingsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_Context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		settingsManager = SettingsManager.getSettingsManager(this);
		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText("Version - "+Utils.getVersionName(this));

		final EditText etUsername = (EditText) findViewById(R.id.etUsername);
		final EditText etPassword = (EditText) findViewById(R.id.etPassword);
		Button bLogin = (Button) findViewById(R.id.bLogin);
		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are committed before the connect action is started below.
				settingsManager.getEditor().putString("notifiedAddress", etUsername.getText().toString()).commit();
				settingsManager.getEditor().putString("password", etPassword.getText().toString()).commit();
				startActivity(new Intent(LoginActivity.this, MainScreen.class));
				Tools.startSvcIntent(LoginActivity.this, "com.googlecode.evtevik.action.CONNECT");
				// Finishing removes the login screen from the back stack, so going back from
				// MainScreen does not return here.
				finish();
			}
		});
		
	}
}
