/*
 * Listens for dispatched events and draws smart-action overlays on top of the current activity's
 * content view. onEvent routes page views, activity lifecycle changes, dev-mode state changes and
 * smart-action bridge messages: a resumed activity is held weakly and the screen is measured once
 * into mPoint, and a page view records mPageName and clears shown overlays. A smart-action message
 * is drawn only when its screenId equals mPageName; it is parsed into a DYSmartActionDataHolder
 * and shown as an HTML or image overlay or as an inflated native template, with every view built
 * and attached on the UI thread. mFrameWebView and mBackgroundLayout weakly track the current HTML
 * overlay and its dim background, and the close handlers, the duration timer and
 * clearSmartActionViews detach those views and null the fields. Impressions and clicks are sent as
 * DY_TRACK_SMART_ACTION events, and load reports as DY_SMART_ACTION_LOADED.
 */
package com.weldevex.smartaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg.DYHttpMsgType;
import com.weldevex.mobilebridge.DYSmartActionDataHolder;
import com.weldevex.mobilebridge.DYWebViewClient;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import static com.weldevex.eventsdispatcher.DYEvents.DY_SMART_ACTION_LOADED;
import static com.weldevex.eventsdispatcher.DYEvents.DY_TRACK_SMART_ACTION;

public class DYSmartActionHandler extends DYAbstractEventsDispatcher {
	/**
	 * Set on every resume and nulled when all activities are removed; showSmartAction refuses to
	 * draw while it is null or its activity has been collected.
	 */
	public WeakReference<Activity> mActivityReference;
	/**
	 * Unique id from the latest page view; a smart action is drawn only if its screenId equals
	 * this, so it stays null until the first page view.
	 */
	public String mPageName;
	/**
	 * Side length in pixels of the HTML close-button web view, 10% of the portrait width, computed
	 * once together with mPoint.
	 */
	public int mCloseButtonSize;
	/**
	 * Container of the HTML overlay drawn last. While it still holds a live frame, a plain HTML
	 * action without a subType is neither drawn nor reported (see handleSmartAction).
	 */
	public WeakReference<FrameLayout> mFrameWebView;
	/**
	 * One client bound to this handler, shared by every content WebView the handler creates.
	 */
	public final DYWebViewClient mDYWebClient;
	/**
	 * Screen size in portrait terms: x is the short side and y the long side. It stays null until
	 * the first resumed activity is measured, and the size helpers need it set.
	 */
	public Point mPoint;
	/**
	 * Full-screen dim layer behind a centered overlay, set only when setBackgroundAndGetParams
	 * builds one.
	 */
	public WeakReference<LinearLayout> mBackgroundLayout;

	/**
	 * Markup for the HTML overlay's close control: a translucent circle holding a white
	 * multiplication sign near the top right, drawn in a small transparent WebView.
	 */
	public static final String BUTTON_HTML = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"> "
			+ "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>   "
			+ "<body><div style=\"position:absolute; top: 4%; right: 10%; border-radius: 50%; "
			+ "height: 20px; width: 20px; background: rgba(0,0,0, 0.3); "
			+ "text-align: center; padding: 0; margin: 0;\">"
			+ "<span style=\"color:white; font-size: 20px; position:relative; top: -2px; font-weight: 600;\">&times;</span>"
			+ "</div></body> </html>";

	/**
	 * Gives the shared web client a reference to this handler for the handler's whole lifetime.
	 */
	public DYSmartActionHandler() {
		super();
		mDYWebClient = new DYWebViewClient(this);
	}

	/**
	 * Closing modes 0 and 2 get a square WebView of mCloseButtonSize pixels at the frame's right
	 * edge. It is added after the content view, so it draws above the content. Mode 1 gets no
	 * button here and relies on the background touch instead.
	 */
	private void addCloseButtonToSmartAction(Activity activity, final FrameLayout frameLayout, int closing) {
		// 0: top-right corner button, 2: background and top-right corner button
		if (closing == 0 || closing == 2) {
			WebView webView = new WebView(activity);
			webView.setBackgroundColor(Color.TRANSPARENT);

			// The markup is static and JavaScript stays off on this view, so a null base URL is
			// enough.
			webView.loadDataWithBaseURL(null, BUTTON_HTML, "text/html", "utf-8", null);
			webView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// The touched view's parent is the overlay frame and the frame's parent is the
					// content container, so removing the frame there closes the whole overlay on
					// the first touch-down.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						ViewGroup parentParent = (ViewGroup) view.getParent().getParent();
						if (parentParent != null) {
							parentParent.removeView((ViewGroup) view.getParent());
						}
						// Cleared so the next plain HTML action is drawn.
						mFrameWebView = null;

						// A centered overlay's dim background is closed together with the frame,
						// and the field is released so no stale reference stays behind.
						if (mBackgroundLayout != null) {

							LinearLayout linearLayout = mBackgroundLayout.get();

							if (linearLayout != null && linearLayout.getParent() != null) {
								ViewGroup parent = (ViewGroup) linearLayout.getParent();
								parent.removeView(linearLayout);
							}
							mBackgroundLayout = null;
						}
					}
					// The touch is not consumed, so the WebView still receives the rest of the
					// gesture.
					return false;
				}
			});
			frameLayout.addView(webView, new FrameLayout.LayoutParams(mCloseButtonSize, mCloseButtonSize, Gravity.RIGHT));
		}
	}

	/**
	 * Used when the holder carries a bitmap. A tap opens the image link with any app that can view
	 * it, if the link is non-empty, and then logs a click. The overlay stays open after the tap.
	 */
	private void addImageViewToSmartAction(Activity activity, FrameLayout frameLayout, FrameLayout.LayoutParams params, final String smartActionId, final DYSmartActionDataHolder holder) {
		ImageView imageView = new ImageView(activity);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedVarImageLink = holder.getImageLink();
				if (!DYStrUtils.isEmpty(selectedVarImageLink)) {
					Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedVarImageLink));
					try {
						view.getContext().startActivity(openURL);
					} catch (ActivityNotFoundException e) {
						DYLogger.e(e, "no app opens link: ", selectedVarImageLink);
					}
				}
				// The click is logged on the background executor, so the UI thread does not wait
				// on logVariation; a null result means nothing is dispatched.
				getExecutor().execute(new DYRunnable("smartActionClick") {
					@Override
					public void onRun() {
						JSONObject logVariation = DYJSHandler.getInstance().logVariation(holder.getSelectedVar(), "c");
						if (logVariation != null) {
							mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_SMART_ACTION,
									new DYTrackSmartTypeMsg(smartActionId, logVariation, "c", DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
						}
					}
				});
			}
		});

		imageView.setImageBitmap(holder.getImage());
		frameLayout.addView(imageView, params);
	}

	/**
	 * Shows the variation's HTML in a transparent, script-enabled WebView that uses the shared
	 * client, and counts clicks from raw touches instead of page events.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi", "InlinedApi", "ClickableViewAccessibility"})
	private void addWebViewToSmartAction(String selectedVarHtml, Activity activity, final FrameLayout frameLayout, FrameLayout.LayoutParams params, final String smartActionId,
			final JSONObject selectedVar) {
		WebView webView = new WebView(activity, null);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(mDYWebClient);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Consuming moves keeps the page from scrolling or being dragged inside its fixed
				// frame.
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					getExecutor().execute(new DYRunnable("smartActionClick") {
						@Override
						public void onRun() {
							JSONObject logVariation = DYJSHandler.getInstance().logVariation(selectedVar, "c");
							if (logVariation != null) {
								mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_SMART_ACTION,
										new DYTrackSmartTypeMsg(smartActionId, logVariation, "c", DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
							}
						}
					});
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Calling performClick on release keeps accessibility click handling intact,
					// because a touch listener is set on the view.
					view.performClick();
				}
				// Down and up are not consumed, so links inside the page still react to taps.
				return false;
			}
		});

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Compatibility mode lets the https-based page load some plain-http resources, such as
		// images, that a strict mode would block.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webView.getSettings().setJavaScriptEnabled(true);
		// Loading the HTML with a fixed https base URL instead of null makes relative references
		// and the page's origin resolve against an https address.
		webView.loadDataWithBaseURL("https://a", selectedVarHtml, "text/html", "utf-8", null);
		frameLayout.addView(webView, params);
	}

	/**
	 * Maps the holder's background code to a color: 0 black, 1 white, and any other value
	 * transparent. Code 2 never reaches this method, because setBackgroundAndGetParams returns
	 * before calling it.
	 */
	private int getBackgroundColor(int background) {
		switch (background) {
			case 0: {
				return Color.BLACK;
			}
			case 1: {
				return Color.WHITE;
			}
		}
		return Color.TRANSPARENT;
	}

	/**
	 * A height of exactly 100 percent pins the overlay to the top. Otherwise position 0 centers
	 * it, 1 places it at the top centre and 2 at the bottom centre, and any other value gives
	 * bottom gravity with no horizontal centring. Native callers pass MATCH_PARENT (-1) as the
	 * height, so for them only the position decides.
	 */
	private int getGravityForSmartAction(int position, int height) {
		if (height == 100) {
			return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		switch (position) {
			case 0: {
				return Gravity.CENTER;
			}
			case 1: {
				return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			}
			case 2: {
				return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			}
		}
		return Gravity.BOTTOM;
	}

	/**
	 * mPoint holds the portrait size, so in landscape the visible height is the short side x. With
	 * mPoint (1080, 2280), 40% gives 912 in portrait and 432 in landscape. The cast to int drops
	 * the fraction.
	 */
	private int getHeightSizeFromPercent(double precentHeight, boolean landscape) {
		int screenHeight;
		if (landscape) {
			screenHeight = mPoint.x;
		} else {
			screenHeight = mPoint.y;
		}

		return (int) (screenHeight * (precentHeight / 100));
	}

	/**
	 * Builds the filled background for template buttons, with an 8 pixel corner radius.
	 */
	private Drawable getRoundRect(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(color);
		shape.setCornerRadius(8);

		return shape;
	}

	/**
	 * The mirror of the height helper: in landscape the visible width is the long side y. With
	 * mPoint (1080, 2280), 80% gives 864 in portrait and 1824 in landscape.
	 */
	private int getWidthSizeFromPercent(double percent, boolean landscape) {
		int screenWidth;
		if (landscape) {
			screenWidth = mPoint.y;
		} else {
			screenWidth = mPoint.x;
		}
		return (int) (screenWidth * (percent / 100));
	}

	/**
	 * The activity reference is replaced on every resume, but the screen is measured only while
	 * mPoint is null. The close-button size is derived from mPoint, so it must be set after
	 * setScreenSize.
	 */
	private void handleActiveActivity(Activity activity) {
		mActivityReference = new WeakReference<>(activity);
		if (mPoint == null) {
			try {
				mPoint = new Point();
				setScreenSize(activity);
				setCloseButtonSize();
			} catch (Throwable e) {
				// Resetting mPoint after a failed measurement leaves it null, so the next resume
				// measures again instead of keeping a half-set size.
				mPoint = null;
			}
		}
	}

	private void handleActivityChange(DYActivityLifeCycleChangedMsg msg) {
		WeakReference<Activity> activityWeakReference = msg.getActivity();
		// A message without a live activity is dropped, including ALL_ACTIVITIES_REMOVED, whose
		// reset below runs only when the message still carries a live activity.
		if (activityWeakReference == null || activityWeakReference.get() == null) {
			return;
		}

		switch (msg.getState()) {
			case ACTIVITY_RESUMED: {
				handleActiveActivity(msg.getActivity().get());
				break;
			}
			// Forgetting the page and the activity makes later smart actions wait for a new page
			// view and resume; any other lifecycle state is ignored.
			case ALL_ACTIVITIES_REMOVED: {
				mPageName = null;
				mActivityReference = null;
			}
		}
	}

	/**
	 * Leaving dev mode removes any preview that is still shown.
	 */
	private void handleDevModeDisconnected() {
		clearSmartActionViews();
	}

	/**
	 * Reads changeData.varToPreview and previews it only when objectType is "smartAction". A
	 * missing key throws, and the error is logged instead of propagating to the dispatcher.
	 */
	private void handleDevModeUpdated(DYStateChangedMsg msg) {
		try {
			JSONObject varToPreview = msg.getChangeData().getJSONObject("varToPreview");
			String objectType = varToPreview.getString("objectType");
			if (objectType == null) {
				DYLogger.e(null, "Got preview update but objectType is null");
				return;
			}

			if ("smartAction".equals(objectType)) {
				handleSmartActionPreview(varToPreview);
			}
		} catch (Throwable e) {
			DYLogger.e(e, "handleDevModeUpdated crashed");
		}
	}

	/**
	 * A JSON variation is not drawn; its raw variation string is reported as loaded, tagged with
	 * the render type.
	 */
	private void handleJsonPreview(String renderType, JSONObject variation, String objectName) throws JSONException {
		JSONObject report = new JSONObject();
		report.put("renderType", renderType);
		report.put("variationData", variation.getString("variation"));
		reportAction(report, objectName);
	}

	/**
	 * Each page view replaces the page id and removes the tracked overlays, so they do not carry
	 * over to the next screen.
	 */
	private void handlePageView(DYPageViewEventMsg msg) {
		mPageName = msg.getUniqueID();
		DYLogger.d("page view received page=", mPageName);
		clearSmartActionViews();
	}

	/**
	 * Parses a bridge message, draws or reports the selected variation for the current screen, and
	 * sends an impression plus a load report when shouldReport ends up true.
	 */
	private void handleSmartAction(DYMobileBridgeMsg msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg.getJsonDataStr());
			String screenId = jsonObject.getString("screenId");
			// A null page id (no page view yet, or all activities removed) also rejects the
			// message.
			if (mPageName == null || !mPageName.equals(screenId)) {
				DYLogger.v("Not showing smart action, pages doesn't match screenId=", screenId, ", currentPage=", mPageName);
				return;
			}

			JSONObject selectedVar = jsonObject.getJSONObject("selectedVar");
			String renderType = selectedVar.getString("renderType");
			String smartTagId = jsonObject.getString("smartTagId");
			String objectName = jsonObject.getString("objectName");
			JSONObject report = new JSONObject();
			report.put("variationType", renderType);
			boolean shouldReport = false;
			if (renderType.equalsIgnoreCase("html")) {
				// The && operators bind before ||. Reporting happens without drawing when
				// variation is the text "null" and varId is not -1; showSmartAction is not called
				// in that case. Otherwise the action is drawn only if it has a subType or no live
				// HTML frame exists, and it is reported only if drawing was set up. For example,
				// with no subType and a frame still shown, nothing is drawn or reported.
				shouldReport = selectedVar.getString("variation").equalsIgnoreCase("null") &&
						selectedVar.getInt("varId") != -1 ||
						(selectedVar.has("subType") || isFrameWebViewNull()) && showSmartAction(selectedVar, smartTagId);
			}
			else if (renderType.equalsIgnoreCase("json")) {
				// JSON variations are never drawn by this handler; they are always reported so the
				// load event carries their data. Other render types do nothing.
				shouldReport = true;
			}

			if (shouldReport) {
				reportOverlayLoaded(report, selectedVar, smartTagId, objectName, renderType);
			}
		} catch (Throwable e) {
			DYLogger.e(e, "Failed to handle SmartAction");
			DYLogger.sendErrorLogMsg(e, "Failed to handle SmartAction");
		}
	}

	/**
	 * Clears current overlays first, so only the preview is shown. An HTML preview skips the
	 * page-id and live-frame checks and sends no impression or load report; a JSON preview only
	 * reports. Other render types are ignored.
	 */
	private void handleSmartActionPreview(JSONObject varToPreview) {
		clearSmartActionViews();

		try {
			String objectName = varToPreview.getString("objectName");
			JSONObject variation = varToPreview.getJSONObject("variation");
			String renderType = variation.getString("renderType");
			switch (renderType) {
				case "html": {
					showSmartAction(variation, objectName);
					break;
				}
				case "json": {
					handleJsonPreview(renderType, variation, objectName);
					break;
				}
			}
		} catch (Throwable e) {
			DYLogger.e(e, "faild to display preview");
		}
	}

	/**
	 * Dev-mode disconnects and updates are handled; every other state is ignored.
	 */
	private void handleStateChange(DYStateChangedMsg msg) {
		switch (msg.getStateEnum()) {
			case DEV_MODE_DISCONNECTED: {
				handleDevModeDisconnected();
				break;
			}
			case DEV_MODE_UPDATED: {
				handleDevModeUpdated(msg);
				break;
			}
		}
	}

	/**
	 * Reports no tracked HTML frame when the field was cleared or the frame has been
	 * garbage-collected.
	 */
	private boolean isFrameWebViewNull() {
		return mFrameWebView == null || mFrameWebView.get() == null;
	}

	private boolean isLandscape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Sizes the frame from the holder's percentages and places it by position. For example, width
	 * 90 and height 40 on a 1080 by 2280 portrait screen give a 972 by 912 frame, centered for
	 * position 0.
	 */
	private void loadHtmlOverlay(Activity activity, DYSmartActionDataHolder holder, String smartActionId) {
		Context ctx = activity.getApplicationContext();
		boolean landscape = isLandscape(activity);
		int position = holder.getPosition();
		int width = holder.getWidth();
		int height = holder.getHeight();
		int heightSizeFromPercent = getHeightSizeFromPercent(height, landscape);
		int widthSizeFromPercent = getWidthSizeFromPercent(width, landscape);
		int gravityForSmartAction = getGravityForSmartAction(position, height);
		FrameLayout frameLayout = new FrameLayout(ctx);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthSizeFromPercent, heightSizeFromPercent, gravityForSmartAction);
		// The frame is tracked before the UI post, so a smart action arriving before the post runs
		// already finds a live frame; the local variable keeps the frame reachable meanwhile.
		mFrameWebView = new WeakReference<>(frameLayout);
		LinearLayout.LayoutParams backgroundLayoutParams = setBackgroundAndGetParams(holder, activity, frameLayout);


		LinearLayout linearLayout = null;
		if (backgroundLayoutParams != null){
			// Non-null params mean setBackgroundAndGetParams just stored a new background in
			// mBackgroundLayout, so this reads that same layout.
			linearLayout = mBackgroundLayout.get();
		}

		postSmartActionOnUiThread(holder, activity, mFrameWebView.get(), params, smartActionId, linearLayout, backgroundLayoutParams);
	}

	/**
	 * Fills the inflated bar from overlayParams and attaches it full width at 10% of the screen
	 * height; on a 2280 pixel tall portrait screen that is 228. A missing key or a bad color
	 * string throws before addContentView, so the bar is then only logged and not shown.
	 */
	private void loadMessageBarOverlay(FrameLayout fl, Context ctx, JSONObject overlayParams, Activity activity, final DYSmartActionDataHolder holder, final String smartActionId) {
		final int barHeight = 10;
		TextView textView = fl.findViewById(DYNotificationHandler.getResourceID("dy_tv_overlay_bar", "id", ctx));
		try {
			JSONObject settings = overlayParams.getJSONObject("settings");
			JSONObject title = overlayParams.getJSONObject("title");
			int size = title.getInt("size");
			final String content = title.getString("content");
			String color = title.getString("color");
			final String link = title.getString("link");

			textView.setText(content);
			textView.setTextSize(size);
			textView.setTextColor(Color.parseColor(color));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewMsgBar) {
					// An empty link only records the click. A non-empty one opens it and then
					// removes the text view's parent from that parent's own parent.
					if (link != null && link.length() > 0) {

						Uri uri = Uri.parse(link);
						Intent openURL = new Intent(Intent.ACTION_VIEW);
						openURL.setData(uri);
						try {
							viewMsgBar.getContext().startActivity(openURL);
						} catch (ActivityNotFoundException e) {
							DYLogger.e(e, "no app opens link: ", link);
						}

						ViewGroup parent = (ViewGroup) viewMsgBar.getParent();
						if (parent != null) {
							ViewGroup parentParent = (ViewGroup) parent.getParent();
							parentParent.removeView(parent);
						}
					}
					//Track Message Bar Click
					JSONObject logVariation = DYJSHandler.getInstance().logVariation(holder.getSelectedVar(), "c");
					if (logVariation != null) {
						mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_SMART_ACTION,
								new DYTrackSmartTypeMsg(smartActionId, logVariation, "c", DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
					}
				}
			});
			setCloseButton(ctx, fl, holder);

			fl.setBackgroundColor(Color.parseColor(settings.getString("background")));
			int heightSizeFromPercent = getHeightSizeFromPercent(barHeight, isLandscape(activity));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightSizeFromPercent);
			// MATCH_PARENT is passed as the height so that only the holder's position decides the
			// gravity.
			params.gravity = getGravityForSmartAction(holder.getPosition(), FrameLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(fl, params);
		} catch (Throwable e) {
			DYLogger.e(e, "loadMessageBarOverlay crashed");
		}
	}

	/**
	 * Lays out the template, then fills each part, then attaches the frame. A missing JSON key or
	 * a bad color string makes a helper throw, and the overlay is then not attached.
	 */
	private void loadMessageOverlay(FrameLayout fl, JSONObject overlayParams, Context ctx, Activity activity, DYSmartActionDataHolder holder, String smartActionId) {
		try {
			FrameLayout.LayoutParams params = setTemplateLayoutParams(holder, overlayParams, fl, activity);
			// A clickable frame takes taps that land on empty parts of the overlay, so they do not
			// reach the activity beneath.
			fl.setClickable(true);
			setCloseButton(ctx, fl, holder);
			setTemplateTitle(overlayParams, fl, ctx, "title", "dy_overlay_title");
			setTemplateTitle(overlayParams, fl, ctx, "subtitle", "dy_overlay_subtitle");
			setTemplateImage(overlayParams, fl, ctx, holder);
			setTemplateButton(overlayParams, fl, ctx, "button1", "dy_overlay_button1", holder, smartActionId);
			setTemplateButton(overlayParams, fl, ctx, "button2", "dy_overlay_button2", holder, smartActionId);
			activity.addContentView(fl, params);
		} catch (Throwable e) {
			DYLogger.sendErrorLogMsg(e, "Error loading native MessageOverlay");
		}
	}

	/**
	 * The layout id and overlay params are read on the calling thread; inflation, filling and
	 * attachment run on the UI thread. Only DYMessageOverlay gets a dim background, which is
	 * attached before the frame and so lies beneath it. The native frame is not stored in
	 * mFrameWebView, so it does not block later HTML actions, and clearSmartActionViews reaches
	 * only its background.
	 */
	private void loadNativeOverlay(final Activity act, final DYSmartActionDataHolder smartHolder, final String smartActionId) {
		final Context ctx = act.getApplicationContext();
		final JSONObject data = smartHolder.getOverlayParams();
		final int layoutId = DYNotificationHandler.getResourceID(smartHolder.getNativeLayoutName(), "layout", ctx);
		final LayoutInflater inflate = LayoutInflater.from(act);
		DYUiThreadExecutor.post(new DYRunnable("nativeOverlay") {
			@Override
			public void onRun() {
				LinearLayout linearLayout = null;
				String nativeSubType = smartHolder.getNativeSubType();
				// Inflating with a null root means the frame's root layout params are replaced by
				// those set when it is attached.
				FrameLayout frameLayout = (FrameLayout) inflate.inflate(layoutId, null);

				// Any other subtype matches neither case, so nothing is added. The delayed removal
				// then finds no parent and does nothing.
				switch (nativeSubType) {
					case "DYMessageBarOverlay": {
						loadMessageBarOverlay(frameLayout, ctx, data, act, smartHolder, smartActionId);
						break;
					}
					case "DYMessageOverlay": {
						linearLayout = setBackgroundLayout(smartHolder, act, frameLayout);
						loadMessageOverlay(frameLayout, data, ctx, act, smartHolder, smartActionId);
						break;
					}
				}
				scheduleDuration(smartHolder.getDuration(), frameLayout, linearLayout);
			}
		});
	}

	/**
	 * The order sets the stacking: the background goes first so the frame lies above it, and the
	 * content goes before the close button so the button draws over it. The image branch is taken
	 * whenever the holder has a bitmap, even if HTML is also present.
	 */
	private void postSmartActionOnUiThread(final DYSmartActionDataHolder holder, final Activity act, final FrameLayout frameLayout, final FrameLayout.LayoutParams frameParams,
			final String smartActionId, final LinearLayout backgroundLayout, final LinearLayout.LayoutParams backgroundsParams) {
		DYUiThreadExecutor.post(new DYRunnable("smartAction") {
			@Override
			public void onRun() {
				if (backgroundLayout != null && backgroundsParams != null) {
					act.addContentView(backgroundLayout, backgroundsParams);
				}

				if (holder.getImage() != null) {

					addImageViewToSmartAction(act, frameLayout, frameParams, smartActionId, holder);
				} else {
					addWebViewToSmartAction(holder.getHtml(), act, frameLayout, frameParams, smartActionId, holder.getSelectedVar());
				}

				addCloseButtonToSmartAction(act, frameLayout, holder.getClosing());
				act.addContentView(frameLayout, frameParams);

				// The timer gets both views, so the background and the frame expire together.
				scheduleDuration(holder.getDuration(), frameLayout, backgroundLayout);
			}
		});
	}

	/**
	 * Sends the load report under the action's object name.
	 */
	private void reportAction(JSONObject report, String objectName) {
		mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_SMART_ACTION_LOADED, new DYSmartActionLoadedMsg(objectName, report)));
	}

	/**
	 * HTML variation data is passed on as the raw string. Other types parse it into a JSON object
	 * unless it is the literal "null", in which case variationData is omitted. A parse failure is
	 * logged and the report is still sent without variationData. The impression always goes out
	 * before the load report.
	 */
	private void reportOverlayLoaded(JSONObject report, JSONObject selectedVar, String smartTagId, String objectName, String renderType) {
		try {
			if (renderType.equalsIgnoreCase("html")) {
				report.put("variationData", selectedVar.getString("variation"));
			} else {
				String variation = selectedVar.getString("variation");
				if (variation != null && !variation.equalsIgnoreCase("null")) {
					JSONObject variationData = new JSONObject(variation);
					report.put("variationData", variationData);
				}
			}
		} catch (JSONException e) {
			DYLogger.e(e);
		}
		sendImpression(selectedVar, smartTagId);
		reportAction(report, objectName);
	}

	/**
	 * The duration is in milliseconds, as postDelayed expects. Zero or a negative value schedules
	 * nothing, and the overlay stays until it is closed; 5000 removes it after five seconds.
	 */
	private void scheduleDuration(int duration, final View view, final View backgroundView) {
		if (duration > 0) {
			DYUiThreadExecutor.postDelayed(new DYScheduleDurationRunnable("smartActionRemove", view, backgroundView), duration);
		}
	}

	/**
	 * Sends an impression record ("imp"). Callers pass the smart tag id in place of the object
	 * name.
	 */
	private void sendImpression(JSONObject selectedVar, String objectName) {
		JSONObject logVariation = DYJSHandler.getInstance().logVariation(selectedVar, "imp");
		if (logVariation != null) {
			mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_SMART_ACTION,
					new DYTrackSmartTypeMsg(objectName, logVariation, "imp", DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
		}
	}

	/**
	 * Returns null and leaves mBackgroundLayout untouched unless the overlay is centered and the
	 * background code is not 2. Otherwise it builds a full-screen layer with the mapped color and
	 * the holder's opacity as alpha, stores it weakly and returns match-parent params. It does not
	 * attach the layer; the caller does that.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private LinearLayout.LayoutParams setBackgroundAndGetParams(DYSmartActionDataHolder holder, Activity activity, final FrameLayout frameLayout) {
		LinearLayout.LayoutParams linearParams = null;

		// background only for centered overlays (position 0) with a background type other than none (2)
		if (holder.getPosition() != 0 || holder.getBackground() == 2) {
			return linearParams;
		}
		int backgroundColor = getBackgroundColor(holder.getBackground());

		LinearLayout backgroundLayout = new LinearLayout(activity);
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		backgroundLayout.setBackgroundColor(backgroundColor);
		backgroundLayout.setAlpha(holder.getOpacity());
		final int closing = holder.getClosing();
		// A clickable background takes every tap outside the overlay, so with closing mode 0 the
		// screen underneath stays blocked until the overlay is closed.
		backgroundLayout.setClickable(true);
		// 1: close on background touch, 2: background and top-right corner button
		if (closing == 1 || closing == 2) {
			backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (frameLayout != null) {
						// Touching the background hides both views with GONE rather than removing
						// them. They stay attached until the duration timer removes them; the
						// fields let go of them so the next overlay is drawn.
						frameLayout.setVisibility(View.GONE);
						if (mFrameWebView != null && mFrameWebView.get() == frameLayout) {
							mFrameWebView = null;
						}
					}
					view.setVisibility(View.GONE);
					mBackgroundLayout = null;
					return false;
				}
			});
		}
		mBackgroundLayout = new WeakReference<>(backgroundLayout);
		return linearParams;
	}

	/**
	 * Builds the background for a native template and attaches it at once, which works only on the
	 * UI thread, where loadNativeOverlay calls it. The layout is returned so the duration timer
	 * can remove it.
	 */
	private LinearLayout setBackgroundLayout(final DYSmartActionDataHolder holder, final Activity act, final FrameLayout frameLayout) {

		LinearLayout.LayoutParams linearParams = setBackgroundAndGetParams(holder, act, frameLayout);

		LinearLayout backgroundLayout = null;
		if (mBackgroundLayout != null) {
			backgroundLayout = mBackgroundLayout.get();
		}

		if (backgroundLayout != null && linearParams != null) {
			act.addContentView(backgroundLayout, linearParams);
		}

		return backgroundLayout;
	}

	/**
	 * Closing modes 0 and 2 show the bundled close bitmap on the template's close icon; a tap
	 * removes the icon's parent from its grandparent and also removes the dim background. Any
	 * other mode hides the icon, leaving the background touch as the only way to close a mode 1
	 * overlay.
	 */
	private void setCloseButton(final Context ctx, FrameLayout fl, final DYSmartActionDataHolder holder) {
		final int closing = holder.getClosing();
		ImageView imageView = fl.findViewById(DYNotificationHandler.getResourceID("dy_overlay_close", "id", ctx));
		if (closing == 0 || closing == 2) {
			Bitmap bitmapFromFile = DYUIUtils.getInstance().getBitmapFromFile("com/weldevex/ui/close_overlay.png");
			imageView.setImageBitmap(bitmapFromFile);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						ViewGroup parentParent = (ViewGroup) parent.getParent();
						parentParent.removeView(parent);
					}
					if (mBackgroundLayout != null) {

						final LinearLayout linearLayout = mBackgroundLayout.get();

						if (linearLayout != null && linearLayout.getParent() != null) {
							ViewGroup backgroundParent = (ViewGroup) linearLayout.getParent();
							backgroundParent.removeView(linearLayout);
						}
						mBackgroundLayout = null;
					}
				}
			});
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * For a 1080 pixel portrait width this gives 108 pixels; the cast truncates any fraction.
	 */
	private void setCloseButtonSize() {
		mCloseButtonSize = (int) (mPoint.x * 0.1);// 10% of screen size.
	}

	/**
	 * getSize fills mPoint with the size in the current orientation, so a landscape measurement
	 * comes back with the sides swapped.
	 */
	private void setScreenSize(Activity activity) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getSize(mPoint);
		// Kept as the portrait size, which the landscape swaps in the size helpers expect.
		if (isLandscape(activity)) {
			mPoint.set(mPoint.y, mPoint.x);
		}
	}

	/**
	 * A hidden button is set to GONE; otherwise it gets text, a text color and a rounded
	 * background. A bad color string throws and stops the whole template.
	 */
	private void setTemplateButton(JSONObject overlayParams, FrameLayout fl, Context ctx, String tag, String buttonResourceName, final DYSmartActionDataHolder holder, final String smartActionId) throws JSONException {
		JSONObject jsonButton = overlayParams.getJSONObject(tag);
		Button button = fl.findViewById(DYNotificationHandler.getResourceID(buttonResourceName, "id", ctx));
		boolean hidden = jsonButton.getBoolean("hidden");
		if (hidden) {
			button.setVisibility(View.GONE);
		} else {
			String content = jsonButton.getString("content");
			String color = jsonButton.getString("color");
			String background = jsonButton.getString("background");
			final String link = jsonButton.getString("link");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnView) {
					// With a link, the tap opens it and removes the button's grandparent from its
					// parent, which expects the button to sit exactly two containers below the
					// overlay root. Without a link, the tap only records a click.
					if (link != null && link.length() > 0) {

						Uri uri = Uri.parse(link);
						Intent openURL = new Intent(Intent.ACTION_VIEW);
						openURL.setData(uri);
						try {
							btnView.getContext().startActivity(openURL);
						} catch (ActivityNotFoundException e) {
							DYLogger.e(e, "no app opens link: ", link);
						}

						ViewGroup parent = (ViewGroup) btnView.getParent();
						if (parent != null) {
							ViewGroup parentParent = (ViewGroup) parent.getParent();
							ViewGroup parentParentParent = (ViewGroup) parentParent.getParent();
							parentParentParent.removeView(parentParent);
						}
						// The dim background goes with the overlay, as with the close icon.
						if (mBackgroundLayout != null) {
							LinearLayout linearLayout = mBackgroundLayout.get();
							if (linearLayout != null && linearLayout.getParent() != null) {
								((ViewGroup) linearLayout.getParent()).removeView(linearLayout);
							}
							mBackgroundLayout = null;
						}
					}

					//Track button click
					JSONObject logVariation = DYJSHandler.getInstance().logVariation(holder.getSelectedVar(), "c");
					if (logVariation != null) {
						mEventsDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_SMART_ACTION,
								new DYTrackSmartTypeMsg(smartActionId, logVariation, "c", DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
					}
				}
			});
			button.setText(content);
			button.setTextColor(Color.parseColor(color));
			button.setBackground(getRoundRect(Color.parseColor(background)));
		}
	}

	/**
	 * Scale modes: "cover" crops to fill, "contain" fits the whole image, and "auto" centers it
	 * unscaled. Any other placement keeps the layout's own scale type.
	 */
	private void setTemplateImage(JSONObject overlayParams, FrameLayout fl, Context ctx, DYSmartActionDataHolder holder) throws JSONException {


		JSONObject jsonImage = overlayParams.getJSONObject("image");
		ImageView imageView = fl.findViewById(DYNotificationHandler.getResourceID("dy_overlay_image", "id", ctx));
		boolean hidden = jsonImage.getBoolean("hidden");
		if (hidden) {
			imageView.setVisibility(View.GONE);
		} else {
			String placement = jsonImage.getString("placement");
			if (placement.equalsIgnoreCase("cover")) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (placement.equalsIgnoreCase("contain")) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else if (placement.equalsIgnoreCase("auto")) {
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
			imageView.setImageBitmap(holder.getImage());
		}
	}

	/**
	 * A full-screen template fills the content view. Otherwise it is 80% wide, and its height
	 * depends on what is hidden: 65% while the image shows, 35% with the image hidden and both
	 * buttons shown, 27% with one button also hidden, and 18% with all three hidden. For example,
	 * image and button2 hidden on a 1080 by 2280 portrait screen gives 864 by 615.
	 */
	private FrameLayout.LayoutParams setTemplateLayoutParams(DYSmartActionDataHolder holder, JSONObject overlayParams, FrameLayout fl, Activity activity) throws JSONException {

		FrameLayout.LayoutParams params;

		JSONObject settings = overlayParams.getJSONObject("settings");
		String background = settings.getString("background");
		boolean isFullRequired = settings.getBoolean("fullScreen");
		boolean hiddenImage = overlayParams.getJSONObject("image").getBoolean("hidden");
		boolean hiddenButton1 = overlayParams.getJSONObject("button1").getBoolean("hidden");
		boolean hiddenButton2 = overlayParams.getJSONObject("button2").getBoolean("hidden");
		int heightPercent = 65;
		// With no image in full-screen mode, the content wrapper is moved to the top at full width
		// and its own height, instead of keeping the layout's placement.
		if (hiddenImage && isFullRequired) {
			LinearLayout linearWraper = fl.findViewById(DYNotificationHandler.getResourceID("dy_overlay_linearwraper", "id", activity.getBaseContext()));
			FrameLayout.LayoutParams linearParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			linearParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			linearWraper.setLayoutParams(linearParam);
		} else if (!isFullRequired) {

			if (hiddenImage && hiddenButton1 && hiddenButton2) {
				heightPercent = 18;
			} else if (hiddenImage && (hiddenButton1 || hiddenButton2)) {
				heightPercent = 27;
			} else if (hiddenImage) {
				heightPercent = 35;
			}
		}

		if (!isFullRequired) {
			boolean isLandScape = isLandscape(activity);
			int heightSizeFromPercent = getHeightSizeFromPercent(heightPercent, isLandScape);
			int width = 80;
			int widthSizeFromPercent = getWidthSizeFromPercent(width, isLandScape);
			int gravityForSmartAction = getGravityForSmartAction(holder.getPosition(), FrameLayout.LayoutParams.MATCH_PARENT);
			params = new FrameLayout.LayoutParams(widthSizeFromPercent, heightSizeFromPercent);
			params.width = widthSizeFromPercent;
			params.height = heightSizeFromPercent;
			params.gravity = gravityForSmartAction;
			ImageView imageView = fl.findViewById(DYNotificationHandler.getResourceID("dy_overlay_image", "id", activity.getBaseContext()));
			// In the windowed form, the image takes 35% of the wrapper's weighted height.
			LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.35f);
			imageView.setLayoutParams(linParams);
		} else {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}

		fl.setLayoutParams(params);
		if (background != null) {
			fl.setBackgroundColor(Color.parseColor(background));
		}
		return params;
	}

	/**
	 * Handles both the title and the subtitle: a hidden entry is set to GONE, otherwise its text
	 * and color are set.
	 */
	private void setTemplateTitle(JSONObject overlayParams, FrameLayout fl, Context ctx, String jsonTag, String tvResourceName) throws JSONException {
		JSONObject jsonTitle = overlayParams.getJSONObject(jsonTag);
		boolean hidden = jsonTitle.getBoolean("hidden");
		TextView textView = fl.findViewById(DYNotificationHandler.getResourceID(tvResourceName, "id", ctx));
		if (hidden) {
			textView.setVisibility(View.GONE);
		} else {
			String content = jsonTitle.getString("content");
			String color = jsonTitle.getString("color");
			textView.setText(content);
			textView.setTextColor(Color.parseColor(color));
		}
	}

	/**
	 * Returns true as soon as the overlay has been set up and queued for the UI thread, not when
	 * it becomes visible. A missing activity or failed holder extraction returns false and draws
	 * nothing, which also keeps handleSmartAction from reporting.
	 */
	private boolean showSmartAction(JSONObject selectedVar, String objectName) {

		if(mActivityReference == null) {
			DYLogger.d("ActivityWeakReference is null, cant show smart smart action");
			return false;
		}

		Activity activity = mActivityReference.get();
		if (activity == null) {
			DYLogger.d("Activity is null, cant show smart action");
			return false;
		}

		boolean allOk = false;

		DYSmartActionDataHolder holder = new DYSmartActionDataHolder(selectedVar);

		if (holder.extractData()) {
			if (holder.isNativeOverlay()) {
				loadNativeOverlay(activity, holder, objectName);
			} else {
				loadHtmlOverlay(activity, holder, objectName);
			}
			allOk = true;
		}

		return allOk;
	}

	@Override
	public String getName() {
		return "DYSmartActionHandler";
	}

	/**
	 * Removal is posted to each view's own queue, so this can be called from any thread. Both
	 * fields are cleared at once, so a new HTML action is not blocked even before the posted
	 * removals run.
	 */
	public void clearSmartActionViews() {

		if(mBackgroundLayout != null){
			final LinearLayout linearLayout = mBackgroundLayout.get();
			if(linearLayout != null) {
				linearLayout.post(new DYRunnable("removeSaBackground") {
					@Override
					public void onRun() {
						ViewGroup parent = (ViewGroup) linearLayout.getParent();
						if(parent != null) {
							parent.removeView(linearLayout);
						}
					}
				});
			}
		}

		mBackgroundLayout = null;

		if(mFrameWebView != null) {
			final FrameLayout frameLayout = mFrameWebView.get();
			if(frameLayout != null) {
				frameLayout.post(new DYRunnable("removeSaWebView") {
					@Override
					public void onRun() {
						ViewGroup parent = (ViewGroup) frameLayout.getParent();
						if(parent != null) {
							parent.removeView(frameLayout);
						}
					}
				});
			}
		}

		mFrameWebView = null;
	}

	/**
	 * Event types other than these four are ignored.
	 */
	@Override
	public void onEvent(DYEventMsgHolder msgHolder) {
		switch (msgHolder.getEventType()) {
			case DY_STATE_CHANGED: {
				handleStateChange(msgHolder.getDYStateChanged());
				break;
			}
			case DY_PAGE_VIEW_CALLED: {
				handlePageView(msgHolder.getDYPageViewEventMsg());
				break;
			}
			case DY_ACTIVITY_LIFE_CYCLE_CHANGED: {
				handleActivityChange(msgHolder.getDYActivityLifeCycleChangedMsg());
				break;
			}
			case DY_SMART_ACTION: {
				handleSmartAction(msgHolder.getDYMobileBridgeMsg());
				break;
			}
		}
	}

	/**
	 * Posted with the overlay's duration. On expiry it removes the background and then the frame,
	 * each only if it is still attached, so views that were closed earlier are skipped.
	 */
	public class DYScheduleDurationRunnable extends DYRunnable {
		public View mBackgroundView;
		public View mView;

		public DYScheduleDurationRunnable(String name, View view, View backgroundView) {
			super(name);
			mView = view;
			mBackgroundView = backgroundView;
		}

		private void removeView(View view) {
			if (view != null) {
				ViewGroup parent = (ViewGroup)view.getParent();
				if (parent != null) {
					parent.removeView(view);
				}
			}
		}

		@Override
		public void onRun() {
			removeView(mBackgroundView);
			removeView(mView);
			// mFrameWebView is cleared only when it still points at this frame, so a newer overlay
			// shown in the meantime stays tracked.
			if (mFrameWebView != null && mFrameWebView.get() == mView) {
				mFrameWebView = null;
			}
			// Dropping the references after the run lets the removed views be garbage-collected
			// even while the runnable itself is still referenced.
			mView = null;
			mBackgroundView = null;
		}
	}
}
