/*
 * Resolves smart-object content through the DYJSHandler singleton and renders it into Android
 * views, reacting to load, track and state-change events from the dispatcher. A load request
 * builds request properties, queries the JS handler, wraps the result in a holder stored in
 * mSmartObjectData, installs click handling, posts the view update to the UI thread and then emits
 * a finish-loading event. Dev-mode updates store preview variations in mSmartObjectPreviewData.
 * Later requests carry those variations, and a holder already shown is re-rendered with them. The
 * three maps are read and written under synchronized(this), while view changes are always posted
 * through DYUiThreadExecutor.
 */
package com.weldevex.smartobject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYSmartObjectHandler extends DYAbstractEventsDispatcher {
	/**
	 * A blank page with a viewport tag and a zero-margin body; handleUiForSmartObject treats HTML
	 * equal to this string as empty and uses the fallback instead.
	 */
	public final String mEmptyHTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type=\"text/css\"></style></head><body style=\"margin: 0; padding: 0;\"></body></html>";
	/**
	 * Preview variation per smart object ID, filled by dev-mode updates and reset to null on
	 * disconnect; it stays null until the first update, which createReqProperties checks for.
	 */
	public HashMap<String, JSONObject> mSmartObjectPreviewData;
	/**
	 * One holder per smart object ID, where each new lookup replaces the previous holder;
	 * trackSmartObject only tracks IDs found here.
	 */
	public HashMap<String, DYSmartObjDataHolder> mSmartObjectData;
	/**
	 * List holders per ID, reused on later calls. The constructor does not create this map, so it
	 * must be assigned before getSmartObjectList runs.
	 */
	public HashMap<String, ArrayList<DYSmartObjDataHolder>> mSmartObjectDataLists;

	public DYSmartObjectHandler() {
		mSmartObjectData = new HashMap<>();
	}

	/**
	 * Only track messages of type "c" lead to an action here: the holder's image link is opened
	 * through smartObjectClicked, and other types such as "imp" are ignored.
	 */
	private void clickOnSmartObject(DYEventMsgHolder msg){
		if (msg.getDYTrackSmartTypeMsg().getType().equals("c")) {
			DYSmartObjDataHolder smartObjDataHolder = msg.getDYTrackSmartTypeMsg().getSmartObjDataHolder();
			if (smartObjDataHolder != null) {
				smartObjectClicked(smartObjDataHolder,smartObjDataHolder.getImageLink());
			}
		}
	}

	/**
	 * Builds a holder from the JS result, stores it under the ID and records an impression when
	 * the holder reports HTML code; a null result still yields a stored holder with only the ID,
	 * view and fallback set.
	 */
	private DYSmartObjDataHolder createDySmartObjDataHolder(String smartObjectID , View view ,
															String fallBack , JSONObject res){
		DYSmartObjDataHolder soHolder = new DYSmartObjDataHolder(view);
		soHolder.setFallbackURL(fallBack);
		soHolder.setSmartObjID(smartObjectID);

		DYLogger.d("getSmartObject called: jsEngine is ready");
		if (res != null){
			extractDataFromSo(res, soHolder);
			DYLogger.d(DYStrUtils.buildStr("getSmartObject for ", smartObjectID, ", returned=", soHolder.getHTMLCode()));
		}
		// Storing before tracking is required, because trackSmartObject looks the holder up in
		// mSmartObjectData and sends nothing when it is absent.
		mSmartObjectData.put(smartObjectID, soHolder);

		// track Impressions
		if (soHolder.getHTMLCode()!=null) {
			trackSmartObject(smartObjectID, "imp");
		}
		return soHolder;
	}

	/**
	 * Each request gets the same fixed flags, plus previewVar when a non-empty preview exists for
	 * the ID. For example, with a stored variation for "banner", a request for "banner" carries
	 * it, while an empty {} variation is skipped.
	 */
	private JSONObject createReqProperties(String smartObjectID){

		JSONObject reqPropObj = null;

		try {
			// Prepare request properties
			reqPropObj = new JSONObject();
			reqPropObj.put("returnVar", true);
			reqPropObj.put("inline", false);
			reqPropObj.put("target", "");


			// Check if we have preview data
			if (mSmartObjectPreviewData != null) {
				JSONObject previewVar = mSmartObjectPreviewData.get(smartObjectID);
				if (previewVar != null && previewVar.length() != 0) {
					reqPropObj.put("previewVar", previewVar);
				}
			}
		} catch (JSONException e) {

		}

		return (reqPropObj);
	}

	/**
	 * Copies soProps into the holder only when present and non-empty; otherwise the holder keeps
	 * whatever props it already had, and errors are logged rather than thrown.
	 */
	private void extractDataFromSo(JSONObject res, DYSmartObjDataHolder soHolder) {
		try {
			if (res != null) {
				JSONObject soProps = res.optJSONObject("soProps");

				if (soProps != null && soProps.length() > 0) {
					soHolder.setSoProps(soProps);
				}
			}
		} catch (Throwable th) {
			DYLogger.e(th, DYStrUtils.buildStr("Failed to extract data from smart object err=", th.getMessage()));
		}
	}

	/**
	 * Pairs element i of multiSOProps with holder i. If the array is longer than the list, get(i)
	 * throws and the silent catch stops the loop, so only the holders before that index get props;
	 * a missing key fills none.
	 */
	private void extractDataFromSoList(JSONObject res,ArrayList<DYSmartObjDataHolder> soHolder){
		try {
			JSONArray jsonArray = res.getJSONArray("multiSOProps");
			for (int i = 0; i < jsonArray.length(); i++) {
				DYSmartObjDataHolder soObjDataHolder = soHolder.get(i);extractDataFromSo(jsonArray.getJSONObject(i),soObjDataHolder);
			}

		}catch (Throwable t){

		}
	}

	/**
	 * Produces one string per holder in the same order, using the HTML code when set and the
	 * fallback URL otherwise, e.g. holders [html "<p>", null html with fallback "u"] give ["<p>",
	 * "u"].
	 */
	private ArrayList<String> getDataFromHolders(ArrayList<DYSmartObjDataHolder> holders){
		ArrayList<String> strPResults = new ArrayList<>();
		for (DYSmartObjDataHolder p : holders) {
			if (p.getHTMLCode() != null) {
				strPResults.add(p.getHTMLCode());
			} else {
				strPResults.add(p.getFallbackURL());
			}
		}
		return strPResults;
	}

	private DYSmartObjDataHolder getSmartObject(String smartObjectID , View view , String fallBack) {
		// The lock spans request building, the JS query and the map write, so a concurrent preview
		// update or disconnect cannot change previewVar halfway through a lookup.
		synchronized (this) {

			JSONObject reqPropObj = createReqProperties(smartObjectID);

			JSONObject res = DYJSHandler.getInstance().getSmartObjectData(smartObjectID,  reqPropObj);

			return (createDySmartObjDataHolder(smartObjectID,view,fallBack,res));
		}
	}

	/**
	 * On the first call, holders are made only for views that are still alive, so the list can be
	 * shorter than viewList; fallBackList is read at the same index i as the view. Later calls
	 * rebind the stored holders to views by index, so viewList must be at least as long as the
	 * stored list.
	 */
	private ArrayList<DYSmartObjDataHolder> getSmartObjectList(String smartObjectID, ArrayList<WeakReference<View>> viewList,
															   ArrayList<String> fallBackList) {
		ArrayList<DYSmartObjDataHolder> soList = null;

		synchronized (this) {

			// Holders
			soList = mSmartObjectDataLists.get(smartObjectID);
			if (soList == null) {
				soList = new ArrayList<>();
				for (int i = 0; i < viewList.size(); i++) {
					View view = viewList.get(i).get();
					// Called before the null check; setWebViewSettings ignores null and
					// non-WebView views itself.
					setWebViewSettings(view);
					if (view != null) {
						String fallBack = fallBackList.get(i);
						DYSmartObjDataHolder soHolder = new DYSmartObjDataHolder(view);
						soHolder.setFallbackURL(fallBack);
						soHolder.setSmartObjID(smartObjectID);
						soList.add(soHolder);
					}
				}

			} else {
				for (int i = 0; i < soList.size(); i++) {
					soList.get(i).setView(viewList.get(i).get());
				}
			}

			JSONObject reqPropObj = createReqProperties(smartObjectID);
			JSONObject res = DYJSHandler.getInstance().getSmartObjectRes(smartObjectID, reqPropObj);

			extractDataFromSoList(res,soList);

			// Save it to mSmartObjectDataLists
			mSmartObjectDataLists.put(smartObjectID, soList);
		}
		// track Impressions
		for(DYSmartObjDataHolder smObj : soList){
			if (smObj.getHTMLCode()!=null){
				DYTrackSmartTypeMsg trackMsg = new DYTrackSmartTypeMsg(smartObjectID, smObj,
						"imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT);


				DYEventMsgHolder msgHolder = new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT,trackMsg);
				// track Impressions
				mEventsDispatcher.onEvent(msgHolder);
				break;
			}
		}




		return (soList);
	}

	/**
	 * The holder is read under the lock, but the JS call runs outside it; with no stored holder,
	 * null props are passed to logVariation.
	 */
	private JSONObject getSmartObjectLogVariation(String smartObjectID, String type) {
		JSONObject soProps = null;

		DYSmartObjDataHolder so = null;
		synchronized (this) {
			so = mSmartObjectData.get(smartObjectID);
		}
		if (so != null) {
			soProps = so.getSoProps();
		}

		return DYJSHandler.getInstance().logVariation(soProps, type);
	}

	/**
	 * Dropping the whole preview map means later requests no longer carry any previewVar.
	 */
	private void handleDevModeDisconnected(DYStateChangedMsg msg) {
		synchronized (this) {

			mSmartObjectPreviewData = null;
		}
	}

	/**
	 * Expects change data shaped as {"varToPreview": {"objectType": "smartObject", ...}}; other
	 * object types are ignored, and a missing key throws inside the try and is swallowed.
	 */
	private void handleDevModeUpdate(DYStateChangedMsg msg) {
		JSONObject data = msg.getChangeData();
		String objectType;

		try {
			data = data.getJSONObject("varToPreview");
			// Checking objectType
			objectType = data.getString("objectType");
			if (objectType == null) {
				DYLogger.e(null,"Got preview update but objectType is null");
				return;
			}

			// Switch by objectType
			if (objectType.equals("smartObject")) {
				smartObjectPreviewUpdate(data);
			}
		} catch (Throwable th) {

		}
	}

	/**
	 * The data lookup runs on the calling thread, and only the view changes are posted to the UI
	 * thread; the finish event is sent after those posts are queued, not after they run.
	 */
	@SuppressLint("NewApi")
	private void handleLoadSmartObject(DYLoadSmartObjectMsg msg) {

		String smartObjID = msg.getSmartObjId();
		View view = msg.getView();
		String fallback = msg.getFallBack();

		setWebViewSettings(view);

		DYSmartObjDataHolder smartObj = getSmartObject(smartObjID,view,fallback);
		handleUiForSmartObject(smartObj);

		// Get the cur HTML
		String html = null;
		// The finish message reports the HTML code when present, else the fallback URL,
		// independent of which of the two was actually rendered.
		if (smartObj.getHTMLCode() != null) {
			html = smartObj.getHTMLCode();
		}
		else {
			html = smartObj.getFallbackURL();
		}


		// When the chosen content equals this fixed empty page, html becomes null, so the finish
		// message carries no content.
		if (html != null && html.equals("<!DOCTYPE html><html><head><style type=\\\"text/css\\\"></style></head><body></body></html>")) {
			html = null;
		}
		DYSmartObjFinishLoadingMsg finishLoadingMsg = new DYSmartObjFinishLoadingMsg(smartObjID, html, view,msg.getCompletionHandler());
		mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_OBJECT_FINISH_LOADING, finishLoadingMsg));
	}

	/**
	 * Only dev-mode disconnect and update states are acted on; every other state falls through
	 * with no effect.
	 */
	private void handleStateChange(DYStateChangedMsg msg){
		switch (msg.getStateEnum()) {
			case DEV_MODE_DISCONNECTED:
				handleDevModeDisconnected(msg);
				break;
			case DEV_MODE_UPDATED:
				handleDevModeUpdate(msg);
				break;
			default:
		}
	}

	@Override
	public String getName() {
		return "DYSmartObjectHandler";
	}

	/**
	 * Click handling is installed first with no preview link, so taps are tracked as "c". Then the
	 * HTML path is tried, and the fallback runs whenever that path is skipped or loadViewWithData
	 * queues nothing.
	 */
	private void handleUiForSmartObject(DYSmartObjDataHolder smObjDataHolder){
		View view = smObjDataHolder.getView();

		if (view == null) {
			DYLogger.d("handleUiForSmartObject - not loading content, view is null");
			return;
		}

		Bitmap finalImage = null;
		setClickOnView(smObjDataHolder,null);


		String finalHTML = null;
		// Empty HTML is not loaded as data; the fallback is used instead
		boolean isHTMLEmpty = smObjDataHolder.getHTMLCode()!=null ? smObjDataHolder.getHTMLCode().equals(mEmptyHTML) : false;
		// For example, HTML equal to mEmptyHTML sets isHTMLEmpty, skips this block and reaches
		// loadFallback with finalImage still null.
		if (smObjDataHolder.getHTMLCode() != null && !isHTMLEmpty) {
			finalHTML = smObjDataHolder.getHTMLCode();
			// The image bitmap is fetched only for ImageViews, before anything is posted, which is
			// what lets loadViewWithData cast to ImageView when an image is present.
			if (smObjDataHolder.getImageURL() != null && smObjDataHolder.getView() instanceof  ImageView) {
				finalImage = DYUIUtils.getBitmapFromImageURL(smObjDataHolder.getImageURL());
			}
			if (loadViewWithData(finalImage, finalHTML, smObjDataHolder)) {
				return;
			}
		}
		//if failed to load data to view, using the fallback uri
		loadFallback(smObjDataHolder, finalImage);
	}

	/**
	 * Each holder is rendered on its own, so one holder falling back does not affect the others.
	 */
	private void handleUiForSmartObjectList(ArrayList<DYSmartObjDataHolder> smObjDataHolderList){
		if (smObjDataHolderList == null) {
			return; //just in case
		}

		for (DYSmartObjDataHolder p : smObjDataHolderList) {
			handleUiForSmartObject(p);
		}
	}

	/**
	 * For an ImageView with a fallback URL, the bitmap from that URL replaces finalImage;
	 * otherwise finalImage is kept. A WebView loads the fallback URL as a page through a plain
	 * WebViewClient, which keeps navigation inside the WebView.
	 */
	private void loadFallback(final DYSmartObjDataHolder smObjDataHolder,final Bitmap finalImage ){
		//update view from fallBack

		DYRunnable updateUI;
		final Bitmap fallbackImage = (smObjDataHolder.getFallbackURL() != null && smObjDataHolder.getView() instanceof ImageView)
				? DYUIUtils.getBitmapFromImageURL(smObjDataHolder.getFallbackURL()) : finalImage;
		updateUI = new DYRunnable("handleLoadSmartObjectFallback") {
			@Override
			public void onRun() {
				// The view is read again when the runnable runs on the UI thread, not when it was
				// created.
				if (smObjDataHolder.getView() == null) {
					return; // just in case
				}

				if (fallbackImage != null && smObjDataHolder.getView() instanceof  ImageView) {//load image
					((ImageView)smObjDataHolder.getView()).setImageBitmap(fallbackImage);
				}
				else if (smObjDataHolder.getFallbackURL() != null && smObjDataHolder.getView() instanceof WebView) {//load string
					WebViewClient webViewClient = new WebViewClient();
					((WebView)smObjDataHolder.getView()).setWebViewClient(webViewClient);
					((WebView)smObjDataHolder.getView()).loadUrl(smObjDataHolder.getFallbackURL());
				}
			}
		};

		DYUiThreadExecutor.post(updateUI);
	}

	private boolean loadViewWithData(final Bitmap finalImage, final String finalHTML , final DYSmartObjDataHolder smObjDataHolder){
		DYRunnable updateUI = null;
		boolean didUpdateUI = false;
		if (smObjDataHolder.getView() == null) {
			return false;
		}
		if (finalImage != null) {
			updateUI = new DYRunnable("handleLoadSmartObject") {
				@Override
				public void onRun() {
					((ImageView)smObjDataHolder.getView()).setImageBitmap(finalImage);
				}
			};
			didUpdateUI = true;
		}
		// A WebView gets the rendered HTML, replacing any image update
		if (smObjDataHolder.getView() instanceof WebView) {
			updateUI = new DYRunnable("handleLoadSmartObject") {
				@Override
				public void onRun() {
					((WebView)smObjDataHolder.getView()).loadDataWithBaseURL("https://a",finalHTML,"text/html","utf-8",null);
				}
			};
			didUpdateUI = true;
		}
		if (updateUI != null) {
			DYUiThreadExecutor.post(updateUI);
		}
		return didUpdateUI;
	}

	/**
	 * With a preview link, the tap opens it directly. Otherwise a "c" track event is sent, and
	 * onEvent here routes that event type to clickOnSmartObject.
	 */
	private void onClickMethod(String previewLink, DYSmartObjDataHolder holder){
		if (previewLink != null) {
			smartObjectClicked(holder, previewLink);
		}
		else {
			trackSmartObject(holder.getSmartObjID(), "c");
		}
	}

	/**
	 * A WebView consumes its own touches, so taps are detected with a GestureDetector on a touch
	 * listener. Returning false leaves scrolling and link handling to the WebView, while other
	 * views use a normal click listener.
	 */
	private void setClickOnView(final DYSmartObjDataHolder holder, final String previewLink){
		if (holder.getView() instanceof WebView) {
			// Only a tap counts as a click, not the start of a scroll or drag.
			final GestureDetector tapDetector = new GestureDetector(holder.getView().getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}
			}, new Handler(Looper.getMainLooper()));
			holder.getView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// The click fires once, when the tap ends.
					if (tapDetector.onTouchEvent(event)) {
						onClickMethod(previewLink, holder);
						// performClick keeps the view's normal click callbacks and accessibility
						// events firing alongside the custom tap handling.
						view.performClick();
					}
					Log.d("smartObject","onTouch ACTION_DOWN " + holder.getSmartObjID());
					return false;
				}
			});
		}
		else {
			holder.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMethod(previewLink, holder);
				}
			});
		}


	}

	/**
	 * Events are routed by type: state changes, load requests and track messages each go to their
	 * own handler, and all other types are ignored.
	 */
	@Override
	public void onEvent(DYEventMsgHolder msgHolder) {
		switch (msgHolder.getEventType()) {
			case DY_STATE_CHANGED:
				handleStateChange(msgHolder.getDYStateChanged());
				break;
			case DY_LOAD_SMART_OBJECT:
				handleLoadSmartObject(msgHolder.getDYLoadSmartObjectMsg());
				break;
			case DY_TRACK_SMART_OBJECT:
				clickOnSmartObject(msgHolder);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets mixed-content compatibility mode so pages loaded with the https base URL can still load
	 * some insecure resources; the change is posted to the UI thread because WebView settings
	 * belong to that thread.
	 */
	private void setWebViewSettings(final View view){
		if (view != null && view instanceof WebView) {
			DYRunnable updateUI;
			updateUI = new DYRunnable("handleLoadSmartObject") {
				@SuppressLint("NewApi")
				@Override
				public void onRun() {
					((WebView) view).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				}
			};
			DYUiThreadExecutor.post(updateUI);

		}

	}

	/**
	 * Only an ImageView with a non-empty link opens the link through an ACTION_VIEW intent started
	 * from the view's context; any other view just logs the click.
	 */
	private void smartObjectClicked(final DYSmartObjDataHolder so , final String link) {
		DYLogger.developer("Dynamic content click id:", so.getSmartObjID() , " ,link: ",link);
		if ((so.getView() instanceof ImageView) && !TextUtils.isEmpty(link)) {

			DYRunnable imageLinkClickRunnable = new DYRunnable("SOImageLinkRunnable") {
				@Override
				public void onRun() {
					// Create intent to display URL
					Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					// Open it
					so.getView().getContext().startActivity(intent);
				}
			};

			DYUiThreadExecutor.post(imageLinkClickRunnable);


		}
	}

	/**
	 * Returns a new object holding the params and selectedVar entries of soProps when present,
	 * e.g. soProps {"params":{...},"selectedVar":2} gives both keys, and no soProps gives {}. As a
	 * side effect it stores a holder with null view and fallback, replacing any shown one, and may
	 * track an impression.
	 */
	public JSONObject getRawSmartObjectData(String smartObjectID) {
		JSONObject rc = new JSONObject();
		JSONObject res = null;

		synchronized (this) {
			JSONObject reqPropObj = createReqProperties(smartObjectID);

			res = DYJSHandler.getInstance().getSmartObjectData(smartObjectID,reqPropObj);

			// Create and store the holder in mSmartObjectData
			createDySmartObjDataHolder(smartObjectID, null, null, res);

			if (res != null && res.has("soProps")) {
				try {
					if (res.getJSONObject("soProps").has("params")) {
						rc.put("params", res.getJSONObject("soProps").get("params"));
					}
					if (res.getJSONObject("soProps").has("selectedVar")) {
						rc.put("selectedVar", res.getJSONObject("soProps").get("selectedVar"));
					}
				} catch (JSONException e) {}
			}
		}

		return (rc);
	}

	/**
	 * Stores the variation, then re-renders the holder only if this object was already shown. It
	 * re-queries with the new previewVar, asks the holder for preview data, fetches a bitmap from
	 * it and posts the view update.
	 */
	private void smartObjectPreviewUpdate(JSONObject previewData) {
		String objectName;
		JSONObject previewVariation;
		JSONObject data;
		Bitmap previewImage = null;

		try {
			objectName = previewData.getString("objectName");
			if (objectName == null) return;
			previewVariation = previewData.getJSONObject("variation");//holds the data for the Smart Object
			// Since we will be using several process threads we need to wrap this as a final
			final JSONObject variation = previewVariation;

			DYSmartObjDataHolder finalHolder = null;
			synchronized (this) {
				if (mSmartObjectPreviewData == null) {
					mSmartObjectPreviewData = new HashMap<>();

				}
				// Written before the holder check so that a later first load of this object also
				// picks up the variation.
				mSmartObjectPreviewData.put(objectName, variation);

				// Find the holder for data
				finalHolder = mSmartObjectData.get(objectName);
			}

			// If the holder is not found, was not shown yet
			if (finalHolder == null) return;

			// hold to changed value in a temp variable, we have to make that variable final to be able to use it within onRun()
			final DYSmartObjDataHolder holder = finalHolder;
			final View view = finalHolder.getView();


			// The request properties now include the variation stored above.
			JSONObject reqPropObj = createReqProperties(holder.getSmartObjID());

			String finalData = null;
			if (reqPropObj!= null) {
				data = DYJSHandler.getInstance().getSmartObjectRes(holder.getSmartObjID(), reqPropObj);
				// getJSONObject throws when soProps is missing, which the JSONException handler
				// below logs.
				JSONObject soProps = data.getJSONObject("soProps");
				if (soProps != null) {
					finalData = holder.getPreviewData(soProps);
					if (finalData != null) {
						previewImage = DYUIUtils.getBitmapFromImageURL(finalData);
					}
				}
			}

			DYRunnable updateUI = null;
			if (finalData != null) {
				final String tmpData = finalData;
				final Bitmap image = previewImage;
				updateUI = new DYRunnable("handleDevModeUpdate") {
					@Override
					public void onRun() {
						if (view == null) {
							return;
						}
						if (view instanceof ImageView) {
							((ImageView)view).setImageBitmap(image);
						}
						else
						if (view instanceof WebView) {
							((WebView)view).loadDataWithBaseURL("https://a",tmpData,"text/html","utf-8",null);

						}
						// The click handler is replaced so that a tap opens the variation's
						// preview image link instead of being tracked.
						setClickOnView(holder, holder.getPreviewImageLink(variation));
					}
				};
			}
			if (updateUI != null) {
				DYUiThreadExecutor.post(updateUI);
			}
		} catch(JSONException e) {
			DYLogger.e(e,"JSON Error setting variation for smart object preview");
		} catch (Throwable t) {
			DYLogger.e(t,"Error setting variation for smart object preview");
		}
	}

	/**
	 * Sends a track event of the given type only for IDs with a stored holder; a null ID or an
	 * unknown ID sends nothing. The log variation data from the JS handler is attached to the
	 * message before it is dispatched.
	 */
	public void trackSmartObject(String smartObjectID, String type){
		DYLogger.d("trackSmartObject, type: ", type);

		DYSmartObjDataHolder holder = null;
		synchronized (this) {
			if (smartObjectID != null) {
				holder = mSmartObjectData.get(smartObjectID);
			}
		}
		if (holder != null) {// check if DY has smartObject for specified smart object and if DY can track this smart object
			JSONObject data = getSmartObjectLogVariation(smartObjectID,type);

			//create 'track' message and notify that event occurred
			DYTrackSmartTypeMsg msg = new DYTrackSmartTypeMsg(smartObjectID, holder,type, DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT);
			msg.setSmartTypeData(data);
			mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT,msg));
		}
	}

}
