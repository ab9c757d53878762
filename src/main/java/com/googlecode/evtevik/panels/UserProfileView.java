/*
 * Profile screen for one contact, built from the "name", "userid" and "status" extras of the
 * starting intent. An AsyncTask loads the contact's vCard avatar over the XMPP connection off the
 * main thread, then fills the name, status and image views. The invite button sends a fixed
 * install message when the service is running and records the same message through DBController as
 * a BULLETIN_BUTTON_CLICK event. It then opens ChatPad for that buddy and closes.
 */
package com.googlecode.evtevik.panels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.XmppManager;
import com.googlecode.evtevik.tools.Tools;
import com.dravifen.android.chatpad.R;
import com.dravifen.android.chatpad.database.DBController;
import com.dravifen.android.chatpad.database.DBUIObject;
import com.dravifen.android.chatpad.template.EventParcel;
import com.dravifen.android.chatpad.template.GenException;
import com.dravifen.android.chatpad.template.ListenerUI;
import com.dravifen.android.chatpad.template.UIEvent;
import com.dravifen.android.touch.chatpad.ChatPad;
import com.dravifen.android.utilities.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smackx.packet.VCard;

public class UserProfileView extends Activity implements ListenerUI {

	TextView tvUsername, tvUserID, tvUserStatus;
	ImageView ivUserImage;
	Button bInviteUser, bCancel;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_profile);
		super.onCreate(savedInstanceState);

		tvUsername=(TextView)findViewById(R.id.tvUsername);
		ivUserImage=(ImageView)findViewById(R.id.ivUserImage);
		tvUserStatus=(TextView)findViewById(R.id.tvUserStatus);

		bInviteUser=(Button)findViewById(R.id.bInviteUser);
		bCancel=(Button)findViewById(R.id.bCancel);

		// The starting intent must carry extras; without them getExtras returns null and these
		// calls throw.
		String name = getIntent().getExtras().getString("name");
		final String userid = getIntent().getExtras().getString("userid");
		String status = getIntent().getExtras().getString("status");
		// The order here must match the indices 0 to 6 that doInBackground casts from.
		Object[] params = new Object[]{userid, this, ivUserImage, name, tvUsername, status, tvUserStatus}; 
		new ImageLoadAsyncTask().execute(params);

		bCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		bInviteUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(MainService.IsRunning) {
					// The message goes out only while the service runs, but the local record below
					// is written either way.
					Tools.send("Install 'Paint Chat' https://play.google.com/store/apps/details?id=com.dravifen.android.chatpad", userid, getApplicationContext());
				}
				Calendar cal = Calendar.getInstance();		     
				long time = cal.getTimeInMillis();

				// The row uses the buddy, msg, frgn, date order that
				// MessageDatabase.saveFormDetails reads, with frgn set to "false".
				ArrayList<ArrayList<String>> tempDataArray = new ArrayList<ArrayList<String>>();
				ArrayList<String> data = new ArrayList<String>();
				data.add(userid);
				data.add("Install 'Paint Chat' https://play.google.com/store/apps/details?id=com.dravifen.android.chatpad");
				data.add("false");
				data.add(Long.toString(time));
				tempDataArray.add(data); 

				DBUIObject dbuiObject = new DBUIObject(); dbuiObject.setMessages(tempDataArray);
				// Any failure while recording is dropped, so the chat screen still opens.
				try {
					DBController dbController = new DBController(); dbController.addListener(UserProfileView.this);
					dbController.doAction(new EventParcel(UIEvent.BULLETIN_BUTTON_CLICK, UserProfileView.this, dbuiObject)); 
				} catch (GenException e) {
				} catch (Exception e) {
				}

				Intent mIntent = new Intent(UserProfileView.this, ChatPad.class);
				mIntent.putExtra("buddy", userid);
				startActivity(mIntent);
				finish();
				
			}
		});
	}

	private class ImageLoadAsyncTask extends AsyncTask<Object, Void, Bitmap> {

		String userID, userName, userStatus;
		ImageView imageView;
		TextView textViewName, textViewStatus;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// These fields are set on the background thread and read later by onPostExecute on the
			// UI thread.
			userID = (String)params[0];
			Context ctx = (Context)params[1];
			imageView = (ImageView)params[2];
			userName = (String)params[3];
			textViewName = (TextView)params[4];
			userStatus = (String)params[5];
			textViewStatus = (TextView)params[6];

			try {
				VCard vCard = new VCard();
				vCard.load(XmppManager.getInstance(ctx).getmConnection(), userID);
				byte[] avatar = vCard.getAvatar();
				// A missing avatar makes avatar.length throw, which the catch absorbs; undecodable
				// bytes give a null bitmap. Both cases return null.
				Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);                     
				if(bitmap!=null) return bitmap;  
			} catch(Exception e){}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The views are first reset to a default image and empty text, then overwritten where
			// data exists.
			if(imageView!=null) {
				imageView.setImageResource(R.drawable.no_user_image); //default image
				textViewName.setText("");
				textViewStatus.setText("");

				// A non-empty name becomes the activity title and the name view stays empty. Only
				// when the name is empty is the user id shown in the view.
				if(textViewName!=null && !Utils.isNullOrEmpty(userName)) setTitle(userName);
				else if(textViewName!=null &&  !Utils.isNullOrEmpty(userID)) textViewName.setText(userID);
				if(textViewStatus!=null && userStatus!=null) textViewStatus.setText(userStatus);
				if(imageView!=null && result!=null) {
					imageView.setImageBitmap(result);
				}		
			}	
		}
	}

	@Override
	public void listenerUICallbackUI(EventParcel eventParcel) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is not passed to super.onKeyDown here.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
