/*
 * Runs a two-way live handwriting board: a custom view draws local touches onto an offscreen
 * bitmap and, on every touch event, packs the points into a JSON array that ChatPadConnection
 * sends for the current buddy. Points from the other side arrive as broadcasts, and toDraw replays
 * them with a separate receive path and paint, scaling 0–100 percentages to this view's size.
 * Local pen colour, background, brush type, size and drawing mode changes are applied to the local
 * paint and announced through Tools.send while MainService.IsRunning; matching broadcasts change
 * only the receive paint. The receiver lives from onResume to onPause, and a Handler loop can fade
 * the bitmap step by step.
 */
package com.dravifen.android.touch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.googlecode.evtevik.MainService;
import com.googlecode.evtevik.panels.Preferences;
import com.googlecode.evtevik.tools.Tools;
import com.dravifen.android.chatpad.R;
import com.dravifen.android.chatpad.Webservice.ServiceHandler;
import com.dravifen.android.components.actionbar.widget.ActionBarItem;
import com.dravifen.android.touch.chatpad.ChatPadConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchTouchActivity extends GraphicsActivity {

	/**
	 * Request code for SizePicker, matched in onActivityResult.
	 */
	public static final int BRUSH_SIZE_PICKER=10;
	/**
	 * Function codes passed to the colour picker and toMPaint and handed back in colorChanged to
	 * choose between pen and background.
	 */
	private static final int PEN=11;
	private static final int BACKGROUND=12;

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog.
	 */
	private static final int BRUSH_TYPE=101;
	private static final int DRAWING_MODE=102;

	/**
	 * localsize sets the dot radius for local drawPoint and is updated by the size picker;
	 * localsize_r is the peer's value from the PEN_SIZE broadcast and drives drawPointRecieve.
	 * Both are static, so every instance shares them.
	 */
	public static int localsize = 50;
	public static int localsize_r = 50;

	/**
	 * line_localsize is a local stroke width in pixels; line_localsize_r arrives as thousandths of
	 * view width. Example: 20 px on a 400 px wide view is sent as 50, and a 800 px wide receiver
	 * turns 50 into 40 px.
	 */
	public static int line_localsize_r = 50;
	public static int line_localsize = 50;

	String currentBud;
	ServiceHandler serviceHandler;

	boolean isReadThreadRunning = false;

	/**
	 * Dispatches each broadcast by action; every branch changes receive-side state only, never the
	 * local pen.
	 */
	private final BroadcastReceiver local_Incoming_receiver = new BroadcastReceiver() {
		Context ctx;

		@Override
		public void onReceive(Context context, Intent intent) {
			ctx = context;
			if(intent.getAction().equals("com.dravifen.android.intent.action.PEN_PAINT_RECEIVED")){

				// The colour arrives as a decimal string of the ARGB int, the form colorChanged
				// sends; a non-numeric value makes parseInt throw out of onReceive.
				String paint = intent.getExtras().getString("paint");

				int color = Integer.parseInt( paint );

				toMPaint(color,PEN);

			}else if (intent.getAction().equals("com.dravifen.android.intent.action.BACKGROUND_PAINT_RECEIVED")){

				String paint = intent.getExtras().getString("paint");
				int color = Integer.parseInt( paint );
				toMPaint(color,BACKGROUND);

			}else if(intent.getAction().equals("com.dravifen.android.intent.action.DRAWING_MODE_RECEIVED")){
				boolean isDrawingNormal = intent.getExtras().getBoolean("drawing_mode");
				changeDrawingMode(isDrawingNormal);

			}else if (intent.getAction().equals("com.dravifen.android.intent.action.PEN_SIZE_PAINT_RECEIVED")){
				localsize_r = intent.getExtras().getInt("size");

			}else if (intent.getAction().equals("com.dravifen.android.intent.action.LINE_PEN_SIZE_PAINT_RECEIVED")){
				line_localsize_r = intent.getExtras().getInt("size");
				// Resetting first keeps the half-built received stroke from being repainted with
				// the new width, since onDraw draws mReceivePath with mReceivePaint on every
				// frame.
				if (mView.isNormalDrawingReceiving){
					mView.mReceivePath.reset();

					// Converts thousandths of width to pixels, e.g. 50 on a 600 px wide view gives
					// 30 px.
					int strokeWidth = (int)((((float) ResearchTouchActivity.line_localsize_r)/1000) * mView.getWidth());
					mView.mReceivePaint.setStrokeWidth(strokeWidth);

				}

			}else if(intent.getAction().equals("com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED")){
				String brush_type = intent.getExtras().getString("brush_type");
				changeBrushType(brush_type);

			}else if(intent.getAction().equals("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CLEAR")){

				mView.clear();

			}else if (intent.getAction().equals("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_EXIT")){
				finish();
			}
			else if (intent.getAction().equals("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED"))
			{
				// The message is a JSON array of point objects with "x", "y" and an optional "t"
				// flag; a parse failure is printed and nothing is drawn.
				String jsonStr = intent.getExtras().getString("msg");

				try {

					JSONArray jArray = new JSONArray(jsonStr);

					toDraw(jArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	};

	/**
	 * Normal mode strokes a path with round joins and caps; the other mode fills circles for dots.
	 * Any pending received stroke is dropped before switching so it is not redrawn in the new
	 * style.
	 */
	public void changeDrawingMode(boolean isDrawingModeNormal){
		if(isDrawingModeNormal){
			if(mView.isNormalDrawingReceiving){
				mView.mReceivePath.reset();
			}
			mView.isNormalDrawingReceiving=true;
			mView.mReceivePaint.setDither(true);
			mView.mReceivePaint.setStyle(Paint.Style.STROKE);
			mView.mReceivePaint.setStrokeJoin(Paint.Join.ROUND);
			mView.mReceivePaint.setStrokeCap(Paint.Cap.ROUND);
		}else{

			if(mView.isNormalDrawingReceiving){
				mView.mReceivePath.reset();
			}

			mView.isNormalDrawingReceiving=false;
			mView.mReceivePaint.setDither(false);
			mView.mReceivePaint.setStyle(Paint.Style.FILL);
			mView.mReceivePaint.setStrokeJoin(Paint.Join.MITER);
			mView.mReceivePaint.setStrokeCap(Paint.Cap.BUTT);
		}
	}

	/**
	 * Strings other than "plain", "emboss" and "blur" leave the mask filter as it was, though the
	 * pending path is still reset.
	 */
	public void changeBrushType(String brush_type){

		if(mView.isNormalDrawingReceiving){
			mView.mReceivePath.reset();
		}

		if(brush_type.equals("plain")){
			mView.mReceivePaint.setMaskFilter(null);
		}else if(brush_type.equals("emboss")){
			mView.mReceivePaint.setMaskFilter(mView.mEmboss);
		}else if(brush_type.equals("blur")){
			mView.mReceivePaint.setMaskFilter(mView.mBlur);
		}
	}

	/**
	 * Last parsed coordinates, kept as fields so an element that fails to parse reuses the
	 * previous point.
	 */
	int x;
	int y;

	/**
	 * Replays one batch from the peer. In normal mode each point is scaled to pixels, joined to
	 * the previous anchor (mX, mY) with quadratic segments and, after the loop, baked into the
	 * bitmap. Otherwise each point becomes a dot through drawPointRecieve. State in mX, mY and
	 * touchUpGlobal carries over between batches so strokes continue across messages.
	 */
	public void toDraw(JSONArray jsonArray) {

		int VIEW_WIDTH = mView.getWidth();
		int VIEW_HEIGHT = mView.getHeight();

		if(jsonArray != null)
		{

			for(int i=0;i<jsonArray.length();i++)
			{

				// 4 marks an element with no "t" key; it selects the looser branch below and
				// leaves touchUpGlobal unchanged.
				int touchUp = 4;
				JSONObject jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(i);
					x = jsonObject.getInt("x");
					y = jsonObject.getInt("y");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsonObject!=null){
					try {
						touchUp = jsonObject.getInt("t");
						if (touchUp == 1) {
							isLastPointTouchUp = true;
						}
						else if (touchUp == 0){
							isLastPointTouchUp=false;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				if(mView.isNormalDrawingReceiving){

				// 99 in either coordinate and non-positive values are skipped, so such points
				// never move the anchor.
				if((x!=99 && y!=99) && (x>0 && y>0)) {

				float xF= x;
				float yF=y;

				// Coordinates are percentages: x = 25 on a 400 px wide view gives sX = 100.
				float ratioX= (xF/100);
				float ratioY= (yF/100);

				 sX = (int)(VIEW_WIDTH * ratioX );
				 sY = (int)( VIEW_HEIGHT * ratioY );

				if(sX>0 && sY>0) { // Draw only if the values are positive

					// The second element of a batch decides whether to join the previous batch: it
					// draws a straight line from the old anchor only if the anchor is on screen
					// and the last known state is neither touch-up (1) nor the initial 5.
					if (i == 1){
						if(mX > 0 && mY >0 && touchUpGlobal != 1 && touchUpGlobal != 5 && mX<VIEW_WIDTH && mY<VIEW_HEIGHT) {
							if(mView.mReceivePath.isEmpty()) mView.mReceivePath.moveTo(sX,sY);
							mView.mReceivePath.lineTo(sX, sY);
						}
						if(VIEW_WIDTH == 99 || VIEW_HEIGHT==99) {}
						else
							{
								// Starts a fresh subpath at this point so the following curves
								// begin here.
								mView.mReceivePath.moveTo(sX,sY);
							}

							mX = sX;
							mY = sY;

							mView.invalidate();
						}else {

						// A zero anchor is treated as unset, so the first point only becomes the
						// anchor and draws nothing.
						if (mX == 0 && mY == 0)
						{
							 mX = sX;
				 			mY = sY;
						}else
						{
							float dx = Math.abs(sX - mX);
							float dy = Math.abs(sY - mY);
							if(touchUp != 4)
							{
								// Jumps larger than a tenth of the view in either axis are not
								// joined: on a 500 px wide view a 60 px x jump is skipped and
								// leaves the anchor where it was.
								if (!(dx > ((float)VIEW_WIDTH/10)) && !(dy > ((float)VIEW_HEIGHT/10))) {
									// Moves under one pixel keep the old anchor, so tiny jitter
									// accumulates until it reaches a whole pixel.
									if (dx >= 1 || dy >= 1) {
										if( mX < VIEW_WIDTH && mY < VIEW_HEIGHT)
											if(touchUpGlobal != 1)
											{
												if(mView.mReceivePath.isEmpty()) mView.mReceivePath.moveTo(sX,sY);
												// Curves with the old point as control and the
												// midpoint as end: anchor (100,100) and point
												// (120,110) end the segment at (110,105).
												mView.mReceivePath.quadTo(mX, mY, (sX + mX) / 2, (sY + mY) / 2);
											}else{
												// After a touch-up the next point starts a new
												// subpath instead of curving from the end of the
												// finished stroke.
												mView.mReceivePath.moveTo(sX,sY);
											}

										mX = sX;
										mY = sY;
									}
									mView.invalidate();
								}
							}
							else {
								// Elements without "t" use the same tenth-of-view limit, but a
								// larger jump closes the current subpath instead of being ignored.
								if (!(dx > ((float)mView.getWidth()/10)) && !(dy > ((float)mView.getHeight()/10))) {
									if(dx>=1 || dy>=1 ){
										if( mX < VIEW_WIDTH && mY < VIEW_HEIGHT)
										{
											if(mView.mReceivePath.isEmpty()) mView.mReceivePath.moveTo(sX,sY);
											mView.mReceivePath.quadTo(mX, mY, (sX + mX) / 2, (sY + mY) / 2);
										}

										mX = sX;
										mY = sY;
									}
									mView.invalidate();
								} else {
									mView.mReceivePath.close();
								}
							}

						}
				    }
				}
				}

				}else if((x!=99 && y!=99) && (x>0 && y>0)) {
					mView.drawPointRecieve(x, y, 1.0F, 1.0F);
				}

				// Only explicit "t" values update touchUpGlobal, so the last known state carries
				// into later elements and the next batch.
				if(touchUp != 4) {
					touchUpGlobal = touchUp;
				}

			}

			// Finishes the batch: a straight line to the last anchor, then the path is drawn onto
			// the bitmap canvas.
			if(mView.isNormalDrawingReceiving){

				if( ( mX>=0 && mY>0 ) && (sX>0 && sY>0)){

					if( mX < VIEW_WIDTH && mY < VIEW_HEIGHT)
					{
						if(mView.mReceivePath.isEmpty()) mView.mReceivePath.moveTo(sX,sY);
						mView.mReceivePath.lineTo(mX, mY);
					}

						// mReceivePath is not reset here; it keeps its segments until a mode,
						// brush, colour, size change or clear resets it, and onDraw keeps drawing
						// it on top.
						mView.mCanvas.drawPath(mView.mReceivePath,mView.mReceivePaint);

				mView.invalidate();
					mX=sX;
					mY=sY;
				// The new subpath starts at the last point so the next batch's first segment links
				// to it.
				mView.mReceivePath.moveTo(mX,mY);}
			}

		}

	}

	/**
	 * A background colour change also clears the canvas with the new colour, erasing everything
	 * drawn so far.
	 */
	public void toMPaint(int color,int function){

		if (mView.isNormalDrawingReceiving){
			mView.mReceivePath.reset();
		}

		if(function==PEN) mView.mReceivePaint.setColor(color);
		else if(function==BACKGROUND){
			mView.mBackgroundPaint.setColor(color);
			mView.clear();
		}

	}

	int sX;
	int sY;

	/**
	 * Opens the Preferences screen on the connection panel.
	 */
	@Override
	public boolean onHandleHomeItemClick(int position) {
		Intent intent = new Intent(this, Preferences.class);
		intent.putExtra("panel", R.xml.prefs_connection);
		startActivity(intent);

		return true;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
			case R.id.action_bar_color_pen:
				mView.onColorPick(PEN, "Pick a Color for Pen");
				break;

			case R.id.action_bar_color_background:
				mView.onColorPick(BACKGROUND, "Pick a Color for Background");
				break;

			case R.id.action_bar_clear:
				mView.clear();
				if(MainService.IsRunning){
					// The clear is mirrored to the buddy only while MainService.IsRunning.
					Tools.send("r_r_h_c", currentBud,this);
				}

				break;
			case R.id.action_bar_pick_brush_size:
				Intent mIntent = new Intent(this, SizePicker.class);
				mIntent.putExtra("size", localsize);
				startActivityForResult(mIntent, BRUSH_SIZE_PICKER);

				break;
			case R.id.action_bar_pick_brush_type:
				showDialog(BRUSH_TYPE);

				break;
			case R.id.action_bar_pick_drawing_mode:

				if(MainService.IsRunning){
					// Sends the current point size before the mode dialog opens, so the peer has
					// it whichever mode is chosen.
					Tools.send("r_r_h_p_s" + Integer.toString(localsize), currentBud,this);
				}
				showDialog(DRAWING_MODE);
				break;
			default:
				return super.onHandleActionBarItemClick(item, position);
		}

		return true;
	}

	/**
	 * The framework builds each dialog once per id and reuses it on later showDialog calls; ids
	 * without a case return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog alert;

		switch(id)
		{
			case BRUSH_TYPE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Select brush type:");

				builder.setItems(R.array.brush_types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						removeDialog(0);
						// Items 0, 1 and 2 set no filter, emboss and blur on the local pen, each
						// announced with its own code.
						if (item == 0) {

							mView.mPaint.setMaskFilter(null);
							if(MainService.IsRunning){
								Tools.send("r_r_h_b_t_p", currentBud,ResearchTouchActivity.this);
							}

						} else if (item == 1) {
							mView.mPaint.setMaskFilter(mView.mEmboss);
							if(MainService.IsRunning){
								Tools.send("r_r_h_b_t_e", currentBud,ResearchTouchActivity.this);
							}

						} else if (item == 2) {
							mView.mPaint.setMaskFilter(mView.mBlur);
							if(MainService.IsRunning){
								Tools.send("r_r_h_b_t_b", currentBud,ResearchTouchActivity.this);
							}

						}
					}
				});
				alert = builder.create();

				return alert;
			case DRAWING_MODE:
				AlertDialog.Builder builderDrawingMode = new AlertDialog.Builder(this);

				builderDrawingMode.setTitle("Select drawing mode:");

				builderDrawingMode.setItems(R.array.drawing_modes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						removeDialog(0);
						if (item == 0) {
							// Dot mode: fill style for the circles drawPoint paints.
							mView.isNormalDrawing=false;

							mView.mPaint.setDither(false);
							mView.mPaint.setStyle(Paint.Style.FILL);
							mView.mPaint.setStrokeJoin(Paint.Join.MITER);
							mView.mPaint.setStrokeCap(Paint.Cap.BUTT);

							if(MainService.IsRunning){
								Tools.send("r_r_h_d_m_d", currentBud,ResearchTouchActivity.this);
							}

						} else if (item == 1) {
							mView.isNormalDrawing=true;

							mView.mPaint.setDither(true);
							mView.mPaint.setStyle(Paint.Style.STROKE);
							mView.mPaint.setStrokeJoin(Paint.Join.ROUND);
							mView.mPaint.setStrokeCap(Paint.Cap.ROUND);

							if(MainService.IsRunning){
								Tools.send("r_r_h_d_m_n", currentBud,ResearchTouchActivity.this);
							}

							if(MainService.IsRunning){
								// The line width goes out as thousandths of this view's width, so
								// a peer with a different width scales it back with its own width.
								Tools.send("r_r_h_l_p_s" + Integer.toString((int)(((float)line_localsize/mView.getWidth())*1000)), currentBud,ResearchTouchActivity.this);
							}
							// Locally the width stays in pixels.
							mView.mPaint.setStrokeWidth(line_localsize);
						}
					}
				});
				alert = builderDrawingMode.create();
				return alert;
		}

		return null;
	}

	MyView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while the board is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mView = new MyView(this);
		setContentView(mView);
		mView.requestFocus();

		// Restores the fade flag saved in onSaveInstanceState, defaulting to true.
		mFading = savedInstanceState != null ? savedInstanceState.getBoolean("fading", true) : true;

		Bundle b = getIntent().getExtras();

		// The launching intent must carry extras; a null bundle here throws before anything else
		// runs.
		currentBud = b.getString("buddy");

		try{
			// A missing "handwriting_request" reads as false, so nothing is sent.
			boolean handwriting_request=b.getBoolean("handwriting_request");

			if(handwriting_request && MainService.IsRunning){
				Tools.send("r_r_h_a", currentBud,this);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		NotificationManager nm =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the live-handwriting notification tagged with this buddy.
		nm.cancel(currentBud, R.string.real_time_notif);

	}

	boolean mRealTimeReceiversRegistered=false;
	@Override
	protected void onResume() {
		super.onResume();

		//Register Recievers
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.PEN_PAINT_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.BACKGROUND_PAINT_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_EXIT");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.PEN_SIZE_PAINT_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.LINE_PEN_SIZE_PAINT_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.BRUSH_TYPE_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.DRAWING_MODE_RECEIVED");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CLEAR");
		intentToReceiveFilter.addAction("com.dravifen.android.intent.action.REAL_TIME_HANDWRITING_CHAT_MESSAGE_RECEIVED");
		// Only a sender holding the app's signature permission, MainService, reaches the receiver.
		registerReceiver(local_Incoming_receiver,intentToReceiveFilter,"com.dravifen.android.chatpad.permission.REAL_TIME_HANDWRITING",null);

		// The flag lets onPause unregister only once per registration.
		mRealTimeReceiversRegistered=true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks change nothing; an accepted size sets both the dot size and the line
		// width.
		if(requestCode==BRUSH_SIZE_PICKER && resultCode==RESULT_OK){
			Bundle b = data.getExtras();
			localsize = b.getInt("size");
			line_localsize = b.getInt("size");
			if(MainService.IsRunning){
				// The dot size is sent as picked, the line size as thousandths of width, matching
				// what the receiver expects.
				Tools.send("r_r_h_p_s" + Integer.toString(localsize), currentBud,this);
			}
			if(MainService.IsRunning){
				Tools.send("r_r_h_l_p_s" + Integer.toString((int)(((float)line_localsize/mView.getWidth())*1000)), currentBud,this);
			}
			mView.mPaint.setStrokeWidth(line_localsize);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("fading", mFading);
	}

	@Override
	protected void onPause() {

		try{

		// Any exception here is printed so the rest of pause still runs.
		synchronized(serviceHandler){
			serviceHandler.stopThread();
			isReadThreadRunning=false;
		}

		}catch(Exception e){
			e.printStackTrace();
		}

		super.onPause();
		// Drops any pending fade message, ending the self-rescheduling loop.
		stopFading();

		if(mRealTimeReceiversRegistered){
			unregisterReceiver(local_Incoming_receiver);
			mRealTimeReceiversRegistered=false;
		}

	}

	@Override
	protected void onDestroy() {

		if(MainService.IsRunning){
			// Notifies the buddy through Tools.send before teardown.
			Tools.send("r_r_h_x", currentBud,this);
		}

		super.onDestroy();
		finish();
	}

	/**
	 * Canvas view owning the offscreen bitmap, the local pen path and the receive path; local
	 * input goes through onTouchEvent and onTrackballEvent, remote input through the activity's
	 * toDraw.
	 */
	public class MyView extends View
		implements ColorPickerDialog.OnColorChangedListener
	{
		Context ctx;

		private static final float TOUCH_TOLERANCE = 4;

		/**
		 * Each fade step draws an overlay at alpha 6 of 255; after 46 steps fading stops until
		 * drawPoint sets the count back to 0.
		 */
		private static final int MAX_FADE_STEPS = 46;
		private static final int FADE_ALPHA = 0x06;

		/**
		 * isNormalDrawing picks the local mode, isNormalDrawingReceiving the mode used for the
		 * peer's points.
		 */
		public boolean isNormalDrawing=false;
		public boolean isNormalDrawingReceiving=false;

		/**
		 * Holds every committed stroke; it only grows and is null until the first onSizeChanged.
		 */
		private Bitmap  mBitmap;
  		private Canvas  mCanvas;

		public Path mPath;
		public Path mReceivePath;

		/**
		 * Last local point in pixels, separate from the activity's mX and mY used for received
		 * points.
		 */
		private float   mX;
		private float   mY;

		private MaskFilter  mBlur;
		private MaskFilter  mEmboss;

		/**
		 * State of the last dot; mCurDown gates whether drawPoint paints at all.
		 */
		private boolean mCurDown;
		private int mCurX;
		private int mCurY;
		private float mCurPressure;
		private float mCurSize;
		private int mCurWidth;

		private final Rect mRect = new Rect();

		private final Paint mPaint;
		private final Paint mReceivePaint;
		private final Paint mFadePaint;
		private int mFadeSteps = MAX_FADE_STEPS;

		private final Paint mBackgroundPaint;

		public MyView(Context c) {
			super(c);

			ctx=c;

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setARGB(255, 255, 255, 255);

			mReceivePaint = new Paint();
			mReceivePaint.setAntiAlias(true);
			mReceivePaint.setARGB(255, 255, 255, 255);

			mFadePaint = new Paint();
			mFadePaint.setDither(true);
			mFadePaint.setARGB(FADE_ALPHA, 0, 0, 0);

			mBackgroundPaint = new Paint();
			mBackgroundPaint.setAntiAlias(true);
			mBackgroundPaint.setARGB(255, 255, 255, 255);

			mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
			mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

			mPath = new Path();
			mReceivePath = new Path();

		}

		public void onColorPick(int function,String msg) {
			new ColorPickerDialog(getContext(), this, mPaint.getColor(), function, msg).show();
		}

		/**
		 * Before the first layout there is no canvas and clear does nothing; afterwards it fills
		 * with the background paint and stops fading.
		 */
		public void clear() {
			if (mCanvas != null) {
				mCanvas.drawPaint(mBackgroundPaint);

				if(mView.isNormalDrawingReceiving){
					mView.mReceivePath.reset();

				}
				invalidate();
				mFadeSteps = MAX_FADE_STEPS;
			}
		}

		public void fade() {
			if (mCanvas != null && mFadeSteps < MAX_FADE_STEPS) {
				mCanvas.drawPaint(mFadePaint);
				invalidate();
				mFadeSteps++;
			}
		}

		/**
		 * The bitmap only grows and keeps its old content: going from 480x800 to 800x480 gives an
		 * 800x800 bitmap. RGB_565 has no alpha channel.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = mBitmap != null ? mBitmap.getWidth() : 0;
			int curH = mBitmap != null ? mBitmap.getHeight() : 0;
			if (curW >= w && curH >= h) {
				return;
			}

			if (curW < w) curW = w;
			if (curH < h) curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.RGB_565);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (mBitmap != null) {
				newCanvas.drawBitmap(mBitmap, 0, 0, null);
			}
			mBitmap = newBitmap;
			mCanvas = newCanvas;
			mFadeSteps = MAX_FADE_STEPS;
		}

		/**
		 * Committed bitmap first, then the in-progress received path, then the local path on top.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);

				//Draw Path
				canvas.drawPath(mReceivePath,mReceivePaint);
				canvas.drawPath(mPath,   mPaint);
			}
		}

		/**
		 * Trackball motion is relative: scaled deltas are added to the last dot position, and
		 * mCurDown is forced true only for these draws.
		 */
		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			boolean oldDown = mCurDown;
			mCurDown = true;
			int N = event.getHistorySize();
			int baseX = mCurX;
			int baseY = mCurY;
			float scaleX = event.getXPrecision();
			float scaleY = event.getYPrecision();
			for (int i=0; i<N; i++) {
				drawPoint(baseX+event.getHistoricalX(i)*scaleX,
						  baseY+event.getHistoricalY(i)*scaleY,
						  event.getHistoricalPressure(i),
						  event.getHistoricalSize(i));
			}
			drawPoint(baseX+event.getX()*scaleX,
					  baseY+event.getY()*scaleY,
					  event.getPressure(),
					  event.getSize());
			mCurDown = oldDown;
 			return true;
		}

		/**
		 * Every event, historical samples included, is appended to one JSON array and sent at
		 * once. Dot mode draws every sample; normal mode builds the path from the current point
		 * only. Only ACTION_UP in normal mode sends touch-up 1; historical samples always send 0.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int touchUp=0;

			JSONArray jsonArray = new JSONArray();

			ChatPadConnection chatPadConnection = ChatPadConnection.getInstance(this.getContext(), currentBud);

			Log.d("MouseEvent", event.toString());

			float x, y;

			int action = event.getAction();
			// ACTION_UP leaves mCurDown false, so the final drawPoint in dot mode paints nothing.
			mCurDown = action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE;

			int N = event.getHistorySize();

			for (int i=0; i<N; i++) {
				if(!isNormalDrawing)
				{
					drawPoint(event.getHistoricalX(i),
						event.getHistoricalY(i),
						event.getHistoricalPressure(i),
						event.getHistoricalSize(i));}

             jsonArray = chatPadConnection.transferPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i), event.getHistoricalSize(i), jsonArray, this.getWidth(), this.getHeight(), 0);

			}

			if(isNormalDrawing)
			{
				x = event.getX();
				y = event.getY();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touch_start(x, y);

						invalidate();
						break;
					case MotionEvent.ACTION_MOVE:
						touch_move(x, y);

						invalidate();
						break;
					case MotionEvent.ACTION_UP:
						touchUp=1;
						touch_up();
						invalidate();
						break;

				}
			}
            else {drawPoint(event.getX(), event.getY(), event.getPressure(), event.getSize());}

			jsonArray = chatPadConnection.transferPoint(event.getX(), event.getY(), event.getPressure(), event.getSize(), jsonArray, this.getWidth(), this.getHeight(), touchUp);

   			chatPadConnection.sendPoint(this.getContext(),jsonArray);

 			return true;
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;

		}
		/**
		 * Moves under 4 px in both axes are ignored; otherwise a quadratic curve runs to the
		 * midpoint of the old and new points.
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);

				mX = x;
				mY = y;

			}

		}
		/**
		 * Bakes the finished stroke into the bitmap, then resets the path so onDraw does not draw
		 * it twice.
		 */
		private void touch_up() {
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}

		private void drawPoint(float x, float y, float pressure, float size) {

			// Radius scales with localsize: 50 gives 0.03, and on a 480 px wide view 0.03 × 160 =
			// 4.8, cast to 4 px, never below 1.
			float gsize=(float) ((0.0004 * localsize) + 0.01);

			mCurX = (int)x;
			mCurY = (int)y;
			mCurPressure = pressure;
			mCurSize = gsize;
			mCurWidth = (int)(mCurSize*(getWidth()/3));
			if (mCurWidth < 1) mCurWidth = 1;
			if (mCurDown && mBitmap != null) {
				mCanvas.drawCircle(mCurX, mCurY, mCurWidth, mPaint);
				// The dirty rectangle pads the circle by 2 px so anti-aliased edges are redrawn.
				mRect.set(mCurX-mCurWidth-2, mCurY-mCurWidth-2,
						  mCurX+mCurWidth+2, mCurY+mCurWidth+2);
				invalidate(mRect);
			}
			mFadeSteps = 0;
		}

		/**
		 * Places a peer dot from percentages, e.g. x = 50 on a 480 px wide view gives 240. The
		 * pressure and size arguments are not used; radius comes from localsize_r.
		 */
		private void drawPointRecieve(int x, int y, float pressure, float size) {

			float gsize=(float) ((0.0004 * localsize_r) + 0.01);

			float tX=x;
			float tY=y;

			mCurX = (int)((tX/100) * this.getWidth());
			mCurY = (int)((tY/100) * this.getHeight());

			mCurPressure = 1;
			mCurSize = gsize;
			mCurWidth = (int)(mCurSize*(getWidth()/3));
			if (mCurWidth < 1) mCurWidth = 1;

			mCurDown=true;
			if (mCurDown && mBitmap != null) {
				mCanvas.drawCircle(mCurX, mCurY, mCurWidth, mReceivePaint);
				mRect.set(mCurX-mCurWidth-2, mCurY-mCurWidth-2,
						mCurX+mCurWidth+2, mCurY+mCurWidth+2);
				invalidate(mRect);
			}
			mFadeSteps = 0;
		}

		@Override
		public void colorChanged(int color,int function) {

						// A pen change touches only the local paint and is sent as a decimal ARGB
						// string.
						if(function==PEN){
							mPaint.setColor(color);
							if(MainService.IsRunning){
								Tools.send("r_r_h_p_p" + Integer.toString(color), currentBud,ctx);
							}
						}
						else if (function==BACKGROUND){
							mBackgroundPaint.setColor(color);

							if(MainService.IsRunning){
								Tools.send("r_r_h_b_p" + Integer.toString(color), currentBud,ctx);
							}

							//set the mFadePaint color to drawable background
							int mRed = Color.red(color);
							int mGreen = Color.green(color);
							int mBlue = Color.blue(color);

							// Tints the fade overlay with the background so fading drifts toward
							// it, then clear repaints the board.
							mFadePaint.setARGB(FADE_ALPHA, mRed, mGreen, mBlue);

							mCanvas.drawColor(color);
							clear();

						}

		}

	}

	/**
	 * 5 means no explicit touch state has arrived yet; toDraw then does not join the first batch
	 * to an earlier stroke.
	 */
	int touchUpGlobal=5;

	/**
	 * Removing pending messages first keeps a single fade loop running.
	 */
	void startFading() {
		mHandler.removeMessages(FADE_MSG);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_MSG), FADE_DELAY);
	}

	void stopFading() {
		mHandler.removeMessages(FADE_MSG);
	}

	/**
	 * Anchor in pixels for received strokes, shared by toDraw across batches.
	 */
	float mX = 50;
	float mY = 50;

	boolean isLastPointTouchUp = false;

	private static final int FADE_DELAY = 100;

	private static final int CLEAR_ID = Menu.FIRST;
	private static final int FADE_ID = Menu.FIRST+1;
	private static final int FADE_MSG = 1;
	boolean mFading;

	/**
	 * Fades one step, then reschedules itself every 100 ms until stopFading removes the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_MSG: {
				mView.fade();
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(FADE_MSG), FADE_DELAY);
			} break;
			default:
				super.handleMessage(msg);
			}
		}
	};

}
