/*
 * Connects the SDK's event stream to a JavaScript engine that evaluates experiments, audiences,
 * widgets and smart variables. onEvent routes each event type to a handler. An init event loads
 * cached script files into a fresh engine scope. Init and script/data server responses count down
 * outstanding downloads and reload the scope once a round finishes. Device and context data build
 * up in mUserConditions and are pushed to the engine as one JSON string. The monitor on this
 * guards the engine and the ready state, and a separate monitor on mUserConditions guards the
 * conditions.
 */
package com.weldevex.dyjshandler;

import android.annotation.SuppressLint;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.location.DYLocationHandler;
import com.weldevex.os.info.DYDeviceAndOs;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class DYJSHandler extends DYAbstractEventsDispatcher
{
	// ----------------
	// Class Methods
	// ----------------
	
	public static DYJSHandler INSTANCE = new DYJSHandler();
	
	/**
	 * Returns the instance created when the class loads; the field is public and not final, so
	 * assigning INSTANCE changes what every later call returns.
	 */
	public static DYJSHandler getInstance() 
	{
		return INSTANCE;
	}
	
	// ----------------
	// Class Members
	// ----------------
	
	public DYExperimentsState mExpState = DYExperimentsState.DY_NOT_READY;
	/**
	 * Created with the handler and cancelled by shutDownNow.
	 */
	public Timer mTimer;
	/**
	 * Replaced from an init response or from state, then decremented once per script/data response
	 * in handleScriptUpdate. For example, 2 script URLs plus 1 data URL give 3, and the third
	 * response brings it to 0, which ends the round.
	 */
	public int mScriptUrlsCount = 0;//how much files in set (if still bigger then 0 then more files should be received)
	/**
	 * Set to true by any HTTP 200 script/data response and cleared at the start of
	 * loadFilesIfPossible. When a round ends, it decides between reloading the files and sending
	 * the no-update notification.
	 */
	public boolean mShouldProcessFiles = true;//if anyone needs its set to true we will perform the process
	/**
	 * Last audiences array written to the developer log; it is only updated while developer logs
	 * are on.
	 */
	public JSONArray mLastAudiences;
	/**
	 * Read from the engine after each initScript; null until the first successful load.
	 */
	public String mScriptVersion;
	
	/**
	 * Every call into the engine is preceded by an isReady check, and most calls hold the monitor
	 * on this.
	 */
	public DYJSEngine mJsEngine;
	/**
	 * Guarded by its own monitor and serialized in full on every push. It gathers battery,
	 * network, location, recommendation context, evaluators, geo, weather and OS keys, and later
	 * events overwrite earlier values for the same key.
	 */
	public final JSONObject mUserConditions;
	/**
	 * Set by a dev-mode smart variable preview and cleared on dev-mode disconnect; while it is
	 * non-null it is passed as a second argument to every smart variable lookup.
	 */
	public JSONObject mSmartVariablePreviewData;
	
	// ----------------
	// Ctors
	// ----------------
	
	public DYJSHandler()
	{
		// The engine starts unloaded; it only becomes usable after loadFilesIfPossible resets its
		// scope and loads files.
		mJsEngine = new DYJSEngine();
		mUserConditions = new JSONObject();
		mTimer = new Timer();
	}
	
	// ----------------
	// Public Methods
	// ----------------
	
	// ------- operations methods which will be called with proper jsengine calls ------
	
	public boolean isReady()
	{
		synchronized (this)
		{
			// Any state other than DY_NOT_READY counts as ready, including DY_READY_LOCAL_CACHE
			// and DY_READY_NO_UPDATE_NEEDED.
			return mExpState != DYExperimentsState.DY_NOT_READY;
		}
	}
	
	/**
	 * Returns the stage last set by loadFilesIfPossible, handleInitResponse or handleScriptUpdate,
	 * without taking the monitor.
	 */
	public DYExperimentsState getExpState()
	{
		return mExpState;
	}

	public String getSpv()
	{
		synchronized (this)
		{
			// Stays null when the engine is not ready; the engine call receives an empty argument
			// array.
			String result = null;
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSpv called");
				Object[] params = new Object[0];
				result = mJsEngine.getSpv(params);
				DYLogger.d(DYStrUtils.buildStr("getSpv return ", params));
			}

			return result;
		}
	}

	public String getSesLoadSeq()
	{
		synchronized (this)
		{
			// Callers get "-1" instead of null while the engine is not ready.
			String loadSequence = "-1";
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSesLoadSeq called");
				loadSequence = mJsEngine.getSesLoadSeq();
				DYLogger.d(DYStrUtils.buildStr("getSesLoadSeq returned=", loadSequence));
			}
			
			return loadSequence;
		}
	}

	public JSONArray getAudiences()
	{
		synchronized (this)
		{
			JSONArray audiences = null;
			if (mJsEngine.isReady())
			{
				DYLogger.d("getAudiences called");
				audiences = mJsEngine.getAudiences();
				DYLogger.d(DYStrUtils.buildStr("getAudiences returned: ", audiences));
				// Writes to the developer log only when the set differs from the previous call's
				// set.
				developerLogAudiences(audiences);
			}

			return audiences;
		}
	}

	public String getExperiments()
	{
		synchronized (this)
		{
			String experiments = null;
			if (mJsEngine.isReady())
			{
				// The engine receives a single boolean argument, true.
				Object[] param = new Object[]
				{true};
				experiments = mJsEngine.getExperiments(param);
				DYLogger.d("Experiments=", experiments);
			}

			return experiments;
		}
	}

	public JSONObject getWidgetById(String widgetId, JSONArray dataParams)
	{
		synchronized (this)
		{
			JSONObject widget = null;

			if (mJsEngine.isReady())
			{
				DYLogger.d("getWidgetById called");
				Object[] params;
				// When dataParams is given it is serialized and passed as a second argument;
				// otherwise the engine receives only the widget ID.
				if (dataParams != null)
				{
					params = new Object[]
					{widgetId, dataParams.toString()};
				} else
				{
					params = new Object[]
					{widgetId};
				}
				widget = mJsEngine.getWidgetById(params);
				DYLogger.d(DYStrUtils.buildStr("getWidgetById returned: ", widget));
			}

			return widget;
		}
	}

	public JSONObject getSmartObjectRes(String smartObjId, JSONObject context)
	{
		synchronized (this)
		{
			JSONObject smartObject = null;
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSmartObject called");
				// A null context returns null without calling the engine, even when it is ready.
				if (context != null)
				{
					Object[] params = new Object[]
					{smartObjId, context.toString()};
					smartObject = mJsEngine.getSmartObject(params);
				}
			}

			return smartObject;
		}
	}

	public JSONObject getSmartObjectData(String smartId, JSONObject smartObjData)
	{
		synchronized (this)
		{
			JSONObject result = null;
			if (mJsEngine.isReady())
			{
				// smartObjData must not be null, because it is serialized here. Both this method
				// and getSmartObjectRes use the same engine entry point.
				Object[] params = new Object[]
				{smartId, smartObjData.toString()};
				result = mJsEngine.getSmartObject(params);
			}

			return result;
		}
	}

	/**
	 * Returns null when the engine is not ready, not defValue. When the engine gives a non-null
	 * result, it is reported along with the default and then returned. For example, engine "blue"
	 * with default "red" reports value=blue and defValue=red and returns "blue"; an engine null
	 * returns "red" and reports nothing.
	 */
	public Object getSmartVariableValue(String varName, Object defValue)
	{
		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				Object result = null;
				Object[] params;
				if (mSmartVariablePreviewData != null)
				{
					params = new Object[]
					{ varName, mSmartVariablePreviewData.toString() };
				} else
				{
					params = new Object[]
					{varName};
				}

				result = mJsEngine.getDynamicVariableValue(params);
				if (result != null)
				{
					reportSmartVariable(varName, result, defValue);
					defValue = result;
				}
				DYLogger.d("Dynamic variable value is: ", defValue, "for variable=", varName);
			} else
			{
				defValue = null;
			}

			return defValue;
		}
	}
	
	/**
	 * Returns the input unchanged when the engine is not ready or the input is null.
	 */
	public JSONObject sanitizeOverlayParams(JSONObject json)
	{
		synchronized (this)
		{
			JSONObject result = json;
			if (mJsEngine.isReady() && json != null)
			{
				result = mJsEngine.sanitizeOverlayParams(json);
				DYLogger.d("sanitizeOverlayParams result= ", result);
			}

			return result;
		}
	}
	
	public String getScriptVersion()
	{
		return mScriptVersion;
	}

	// ------- Data methods which should be called with proper jsengine calls ------

	public JSONObject logVariation(JSONObject json, String type)
	{
		// The input needs the keys varId, expId, versionData and attributionProps. If any is
		// missing, a JSONException leaves params null, and the method returns null without calling
		// the engine.
		if (json == null)
		{
			return null;
		}
		Object[] params = null;
		try
		{
			// The single variation ID is wrapped in a one-element array, the form in which the
			// engine takes variation IDs.
			Object[] varIds = new Object[]
			{json.getString("varId")};
			params = new Object[]
			{type, json.getString("expId"), json.getString("versionData"), json.getString("attributionProps"), varIds};
		} catch (JSONException e)
		{
			DYLogger.e(e, "logVariation crashed1");
		}

		JSONObject retJson = null;
		if (params != null)
		{
			// Only the engine call holds the lock; parsing happens first, without it.
			synchronized (this)
			{
				if (mJsEngine.isReady())
				{
					DYLogger.d("logVariation called");
					retJson = mJsEngine.logVariations(params);
				}
			}
			if (retJson != null)
			{
				try
				{
					// Attaches the caller's original input to the engine result under propsData.
					retJson.put("propsData", json);
				} catch (JSONException e)
				{
					DYLogger.e(e, "logVariation crashed2");
				}
			}
			DYLogger.d(DYStrUtils.buildStr("getLogVariation ExpsData for ", params, " returned json=", retJson));
		}
		return retJson;
	}

	public JSONObject getProductActivityDataRequest(DYProductActivityDataMsg activityDataMsg)
	{
		JSONArray skus = activityDataMsg.getSkus();
		JSONObject res = null;
		
		// A null or empty SKU list returns null before any lock or engine call; activityDataMsg
		// itself must not be null.
		if (skus == null || skus.length() == 0)
		{
			DYLogger.d("getProductActivityDataRequest called: skus is null or empty");
			return res;
		}
		
		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getProductActivityDataRequest called");
				JSONArray timeframe = activityDataMsg.getTimeframe();
				String timeframeStr = timeframe == null ? null : timeframe.toString();
				// Argument order is serialized SKUs, serialized timeframe or null, the
				// product-interest flag, and the include-product-data flag.
				Object[] params = new Object[]
				{skus.toString(), timeframeStr, activityDataMsg.getIncludeProductInterest(), activityDataMsg.isIncludeProductData()};
				res = mJsEngine.getProductActivityDataRequest(params);
			}
		}
		
		return res;
	}
	
	/**
	 * Returns true only for a non-empty context, and the caller uses this to decide whether to
	 * push conditions. A null or empty context keeps the previous recommendationContext.
	 */
	private boolean setRecommendationCtx(JSONObject ctx) throws JSONException
	{
		boolean res = false;
		synchronized (mUserConditions)
		{
			if (ctx != null && ctx.length() != 0)
			{
				mUserConditions.put("recommendationContext", ctx);
				res = true;
			}
		}
		return res;
	}
	
	@Override
	public void shutDownNow()
	{
		// The dispatcher is shut down first, then the timer is cancelled. The scope is deleted
		// last, under the lock, so no synchronized getter can be running on the engine while it is
		// deleted.
		super.shutDownNow();
		mTimer.cancel();
		closeEngine();
	}

	// ----------------
	// Private Methods
	// ----------------
	
	private void closeEngine()
	{
		synchronized (this)
		{
			if (mJsEngine != null)
			{
				mJsEngine.deleteScope();
			}
		}
	}
	
	/**
	 * Logs the audiences returned from the js to the developer log, only when they differ from the last logged set.
	 * 
	 * @param audiences - the audiences returned from the js.
	 */
	private void developerLogAudiences(JSONArray audiences)
	{
		// The comparison ignores order: the arrays count as the same when every new ID appears in
		// the last set and the new set is not shorter. For example, last [a,b] and new [b,a] are
		// the same; last [a,b] and new [a] differ because the new set is shorter.
		if (DYLogger.isDeveloperLogsOn())
		{
			boolean isSame = true;//check if the 2 arrays identical
			if(mLastAudiences != null)
			{
				try
				{
					for (int i = 0; i < audiences.length(); i++)
					{
						String audienceID = audiences.getString(i);
						boolean found = false;
						for (int j = 0; j < mLastAudiences.length(); j++)
						{
							String lastAudienceID = mLastAudiences.getString(j);
							if (audienceID.equals(lastAudienceID))
							{
								found = true;
								break;
							}
						}
						
						if(!found)
						{
							isSame = false;
							break;
						}
					}
				} catch (Throwable t)
				{
					// If reading fails, isSame keeps whatever the loop had reached.
					DYLogger.e(t, "developerLogAudiences crashed");
				}
				
				if(isSame && audiences.length() < mLastAudiences.length())
				{
					isSame = false;
				}
			}
			
			if (!isSame || mLastAudiences == null)
			{
				DYLogger.developer(DYStrUtils.buildStr("Audiences returned: ", audiences));
			}
			
			// Saved even when unchanged, so the next call compares against this call's set.
			mLastAudiences = audiences;//save last set to check next time whether its identical
		}
	}
	
	/**
	 * Copies evaluators from state only when they are non-empty, and does not push them; they
	 * reach the engine with the next setUserConditions.
	 */
	private void initSets()
	{
		synchronized (mUserConditions)
		{
			JSONObject sets = DYStateHandler.getState().getEvaluators();
			if(sets != null && sets.length() > 0)
			{
				try
				{
					mUserConditions.put("evaluators", sets);
				} catch (JSONException e)
				{
					DYLogger.e(e, "handleInitCalled crashed");
				}
			}
		}
	}
	
	/**
	 * Evaluators are seeded before loading so that the conditions pushed by initScript include
	 * them. Because isUpdate is false, a successful load leaves mExpState at DY_NOT_READY until an
	 * init response or the end of a script round changes it.
	 */
	private void handleInitCalled()
	{
		initSets();
		loadFilesIfPossible(false);
	}
	
	private void handleServerResponse(DYServerResponseEventMsg msg)
	{
		DYHttpResponse httpResponse = msg.getHttpResponse();
		if (httpResponse != null)
		{
			// Init responses go to handleInitResponse, script and data downloads share
			// handleScriptUpdate, and any other message type or a null response is ignored.
			switch (httpResponse.getMsgType())
			{
			case MSG_INIT:
				handleInitResponse(httpResponse);
				break;
			case MSG_GET_SCRIPTS:
			case MSG_GET_DATA:
				handleScriptUpdate(httpResponse);
				break;
			default:
				break;
			}
		}
	}

	private void updateUserConditions(DYEventMsgHolder msg)
	{
		synchronized (mUserConditions)
		{
			try
			{
				JSONObject recommendationContext = null;
				String language = null;
				String manufacturer = null;
				String osName = null;
				String osVer = null;
				int currNetwork = -1;
				int batteryPercent = 0;
				boolean updateLanguageAndMore = false;
				boolean setUserConditionsNow = false;
				// A null message means a full refresh of language, OS, battery and network from
				// user data and the device; a non-null message updates only the keys for its event
				// type.
				if (msg != null)
				{
					switch (msg.getEventType())
					{
					case DY_BATTERY_CHANGE:
						DYBatteryChangeMsg batteryMsg = msg.getDYBatteryChangeMsg();
						batteryPercent = batteryMsg.getBatteryLeft();
						mUserConditions.put("batteryPercent", batteryPercent);
						setUserConditionsNow = true;
						break;
					case DY_CONNECTIVITY_CHANGE:
						DYNetworkTypeChangeMsg networkMsg = msg.getDYNetworkTypeChangeMsg();
						currNetwork = networkMsg.getCurrentType();
						mUserConditions.put("currentNetwork", currNetwork);
						setUserConditionsNow = true;
						break;
					case DY_ON_NEW_LOCATION:
						DYOnNewLocationEventMsg newLocationMsg = msg.getDYOnNewLocationEventMsg();
						mUserConditions.put("deviceLocation", DYLocationHandler.getJsonAddressFromLocation(newLocationMsg.getLocation()));
						setUserConditionsNow = true;
						break;
					// Page view and recommendation events push conditions only when their context
					// is non-empty.
					case DY_PAGE_VIEW_CALLED:
						DYPageViewEventMsg pageViewMsg = msg.getDYPageViewEventMsg();
						JSONObject jsonRec = pageViewMsg.getContext();
						setUserConditionsNow = setRecommendationCtx(jsonRec);
						break;
					case DY_GET_RECOMMENDATION:
						jsonRec = msg.getDYGetRecommendationMsg().getContext();
						setUserConditionsNow = setRecommendationCtx(jsonRec);
						break;
					// Any other event type pushes the current conditions unchanged.
					default:
						setUserConditionsNow = true;
						break;
					}
				} else
				{
					language = DYUserDataHandler.getInnerUserData().getLanguage();
					manufacturer = DYUserDataHandler.getInnerUserData().getManufacturer();
					osName = DYUserDataHandler.getInnerUserData().getOsName();
					osVer = DYUserDataHandler.getInnerUserData().getOsVersion();

					batteryPercent = DYDeviceAndOs.getRemainingBatteryPercentage();
					currNetwork = DYDeviceAndOs.getNetworkType();
					updateLanguageAndMore = true;
					setUserConditionsNow = true;
				}

				if (updateLanguageAndMore)
				{
					mUserConditions.put("language", language);
					mUserConditions.put("manufacturer", manufacturer);
					mUserConditions.put("platform", "1");
					mUserConditions.put("osName", osName);
					mUserConditions.put("osVersion", osVer);
					mUserConditions.put("batteryPercent", batteryPercent);
					mUserConditions.put("currentNetwork", currNetwork);
				}

				if (setUserConditionsNow)
				{
					setUserConditions();
				}

			} catch (Throwable t)
			{
				DYLogger.d(DYStrUtils.buildStr("Failed to update user conditions err=", t.getMessage()));
				DYLogger.sendErrorLogMsg(t, "Failed to update user conditions err=");
			}
		}
	}

	/**
	 * The whole object is serialized on each push. When the engine is not ready nothing is sent,
	 * but the data stays in mUserConditions and goes out with the next push. This class takes the
	 * monitor on this before mUserConditions (initScript runs inside loadFilesIfPossible's lock)
	 * and never the reverse; keep that order.
	 */
	private void setUserConditions()
	{
		synchronized (mUserConditions)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("setUserConditions called");
				Object[] param = new Object[]
				{mUserConditions.toString()};
				mJsEngine.setUserConditions(param);
				DYLogger.d("setUserConditions for ", mUserConditions.toString());
			}
		}
	}
	
	/**
	 * The scriptsURL count replaces the counter and the dataURL count is added to it. For example,
	 * 3 scripts and 2 data files give 5. Without scriptsURL, the dataURL count is added to the
	 * previous value.
	 */
	private void updateScriptCountFromInit(JSONObject data)
	{
		JSONObject scriptData = data.optJSONObject("scriptsURL");
		if (scriptData != null)
		{
			mScriptUrlsCount = scriptData.length();
		}

		JSONObject clientData = data.optJSONObject("dataURL");
		if (clientData != null)
		{
			mScriptUrlsCount += clientData.length();
		}
		DYLogger.d("mScriptUrlsCount FromInit is: ", mScriptUrlsCount);
	}
	
	/**
	 * Recomputes the counter from the URL maps in state, with the same replace-then-add rule as
	 * updateScriptCountFromInit.
	 */
	private void updateScriptCountFromState()
	{
		HashMap<String, String> scripts = DYStateHandler.getState().getScriptUrls();
		HashMap<String, String> dataUrls = DYStateHandler.getState().getDataUrls();

		if (scripts != null)
		{
			mScriptUrlsCount = scripts.size();
		}
		if (dataUrls != null)
		{
			mScriptUrlsCount += dataUrls.size();
		}
		DYLogger.d("mScriptUrlsCount FromState is: ", mScriptUrlsCount);
	}
	
	/**
	 * Runs inside loadFilesIfPossible's lock once the engine is ready. It sends init data, then
	 * geo and weather conditions, then the full device conditions, then the first page load, and
	 * then reads the script version.
	 */
	private void initScript()//called once when JS scope created with new files
	{
		JSONObject initData = DYStateHandler.getState().getInitData();
		setDataFromInit(initData);
		processUserConditionsFromInit(initData);
		updateUserConditions(null);
		mJsEngine.pageLoad(null);//notify its page 1

		mScriptVersion = mJsEngine.getScriptVersion();
		
		DYLogger.d("script version: ", mScriptVersion);
	}
	
	private void handleInitResponse(DYHttpResponse httpResponse)// init response
	{
		if (httpResponse != null)
		{
			JSONObject data = httpResponse.getResponseJson();
			// An empty response falls back to the stored init data only before the handler has
			// first become ready.
			if((data == null || data.length() == 0) && mExpState == DYExperimentsState.DY_NOT_READY)
			{//No data in response, fall back to the init data stored in the state
				data = DYStateHandler.getState().getInitData();
			}

			if (data != null)
			{
				updateScriptCountFromInit(data);
				setDataFromInit(data);
				processUserConditionsFromInit(data);
			}

			// An error response with a loaded engine switches to the local-cache state and
			// notifies listeners once; the state check stops repeated errors from sending the
			// event again.
			if (httpResponse.isError() && mJsEngine.isReady() && mExpState != DYExperimentsState.DY_READY_LOCAL_CACHE)
			{
				mExpState = DYExperimentsState.DY_READY_LOCAL_CACHE;

				if (mEventsDispatcher != null)
				{
					DYLogger.d("sending experimentsState: ", mExpState);
					mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY, new DYExperimentsReadyMsg(mExpState)));
				}
			}
		}
	}

	private void setDataFromInit(JSONObject data)
	{
		// A null argument is sent to the engine as an empty JSON object.
		String jsonStr = "{}";
		if (data != null)
		{
			jsonStr = data.toString();
		}

		DYLogger.d("setDataFromInit dataFromInit: = " + jsonStr);
		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("setDataFromInit called");
				Object[] params = new Object[] { jsonStr };
				mJsEngine.setUserInitData(params);
			}
		}
	}

	private void processUserConditionsFromInit(JSONObject data)
	{
		synchronized (mUserConditions)
		{
			if (data != null)
			{
				try
				{
					JSONObject geo = data.optJSONObject("geoData");
					JSONObject weather = data.optJSONObject("weatherData");

					if (geo != null)
					{
						mUserConditions.put("geoData", geo);
					}
					if (weather != null)
					{
						mUserConditions.put("weatherData", weather);
					}

				} catch (JSONException e)
				{
					DYLogger.e(e, DYStrUtils.buildStr("Error creating jsonProps for setUserCondition err=", e.getMessage()));
				}
			}
			// Pushes conditions even when data is null, so the device keys already set still reach
			// the engine.
			setUserConditions();
		}
	}

	private void handleScriptUpdate(DYHttpResponse httpResponse)
	{
		// Decrements for every response, including failed or null ones, so each expected URL ends
		// the round exactly once. For example, with a count of 3 and responses 200, 404, 200, the
		// third brings it to 0 with mShouldProcessFiles true, which triggers a reload.
		DYLogger.d("mScriptUrlsCount is: ", --mScriptUrlsCount);

		if (httpResponse != null)
		{
			if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				DYLogger.d("mScriptUrlsCount mShouldProcessFiles = true");
				mShouldProcessFiles = true;
			}
		}

		if (mScriptUrlsCount == 0)
		{
			// When no response in the round succeeded, listeners receive
			// DY_READY_NO_UPDATE_NEEDED, and only on the first such round.
			if (mShouldProcessFiles)
			{
				loadFilesIfPossible(true);
			} else if(mExpState != DYExperimentsState.DY_READY_NO_UPDATE_NEEDED)
			{
				//no update needed notify user
				mExpState = DYExperimentsState.DY_READY_NO_UPDATE_NEEDED;
				DYEventsDispatcher dispatcher = mEventsDispatcher;
				if (dispatcher != null)
				{
					dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY, new DYExperimentsReadyMsg(mExpState)));
				}
			}
			// Resets the counter from state for the next round once this one has finished.
			updateScriptCountFromState();// new set of counter from state which was updated
		}
	}
	
	private void handlePageView(final DYPageViewEventMsg msg)
	{
		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				// The page load runs under the lock, but the completion callback is handed to the
				// executor so it never runs while the lock is held. When the engine is not ready,
				// no callback is made.
				mJsEngine.pageLoad(msg.getUniqueID());
				getExecutor().execute(new DYRunnable("pageview msg completion handler")
				{
					@Override
					public void onRun()
					{
						if (msg.getCompletionHandler() != null)
						{
							msg.getCompletionHandler().sendResult(msg.getUniqueID());
						}
					}
				});
			}
		}
	}
	
	private void handleTrackEvent(final DYTrackCustomEventMsg msg)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("name", msg.getEventName());
			JSONObject eventProps = msg.getProps();
			// Missing properties are sent as an empty object; if building the JSON fails, the
			// partially built object is still fired.
			if (eventProps == null)
				eventProps = new JSONObject();
			jsonObj.put("properties", eventProps);
		} catch (JSONException e)
		{
			DYLogger.e(e, "handleTrackEvent crashed");
		}

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("fireEvent called");
				Object[] params = new Object[] { jsonObj.toString() };
				mJsEngine.fireEvent(params);
				DYLogger.d("fireEvent for ", params);
				DYLogger.d("fireEvent auds ", mJsEngine.getAudiences());
				
				// Completion is sent asynchronously with the event name, and only when the engine
				// was ready.
				getExecutor().execute(new DYRunnable("event msg completion handler")
				{
					@Override
					public void onRun()
					{
						if (msg.getCompletionHandler() != null)
						{
							msg.getCompletionHandler().sendResult(msg.getEventName());
						}
					}
				});
			}
		}
	}

	private void handleDevModeDisconnected()
	{
		synchronized (this)
		{
			// Later smart variable lookups go back to passing only the variable name.
			mSmartVariablePreviewData = null;
		}
	}
	
	private void handleStateChange(DYStateChangedMsg msg)
	{
		// Only dev-mode disconnect and update act; every other state change is ignored.
		switch (msg.getStateEnum())
		{
		case DEV_MODE_DISCONNECTED:
			handleDevModeDisconnected();
			break;

		case DEV_MODE_UPDATED:
			handleDevModeUpdate(msg);
			break;

		default:
			break;
		}
	}
	
	private void handleDevModeUpdate(DYStateChangedMsg msg)
	{
		JSONObject changeData = msg.getChangeData();

		try
		{
			// A missing varToPreview or objectType throws and is logged; only the smartVariable
			// object type changes anything.
			JSONObject dataToUpdate = changeData.getJSONObject("varToPreview");
			
			String objectType = dataToUpdate.getString("objectType");
			if (objectType == null)
			{
				DYLogger.e(null, "Got preview update but objectType is null");
				return;
			}

			if ("smartVariable".equals(objectType))
			{
				smartVariablePreviewUpdate(dataToUpdate);
			}

		} catch (Throwable t)
		{
			DYLogger.e(t, "handleDevModeUpdate crashed");
		}
	}
	
	private void smartVariablePreviewUpdate(JSONObject dataToUpdate)
	{
		try
		{
			synchronized (this)
			{
				// If variation is missing, the exception happens before the assignment, so the
				// previous preview data stays.
				mSmartVariablePreviewData = dataToUpdate.getJSONObject("variation");
			}
		} catch (Throwable t)
		{
			DYLogger.e(t, "Error setting variation for smart variable preview");
		}
	}
	
	private void handleSetEvaluator(DYSetEvaluatorMsg msg)
	{
		synchronized (mUserConditions)
		{
			// Merges into the existing evaluators object, keyed by evaluator ID, so other
			// evaluators are kept and the same ID is overwritten.
			JSONObject userSets = mUserConditions.optJSONObject("evaluators");
			if (userSets == null)
			{
				userSets = new JSONObject();
			}

			JSONArray sets = msg.getParams();
			// Null parameters are stored as an empty array, although the completion handler still
			// receives the original value from the message.
			if(sets == null)
			{
				sets = new JSONArray();
			}
			
			try
			{
				userSets.put(msg.getEvaluatorID(), sets);
				mUserConditions.put("evaluators", userSets);
			} catch (JSONException e)
			{
				DYLogger.e(e, "handleSetEvaluator crashed");
			}

			setUserConditions();
			
			if(msg.getCompletionHandler() != null)
			{
				msg.getCompletionHandler().sendResult(msg.getEvaluatorID(), msg.getParams(), msg.getSaveBetweenSessions());
			}
		}
	}
	
	/**
	 * Maps each file name in the folder to its canonical full path. It returns null for a null
	 * folder or a failed canonicalization, and an empty map for an empty folder. The keys are
	 * matched against the script URL keys.
	 */
	private HashMap<String, String> readCacheFilesEntries(File path)
	{
		HashMap<String, String> result = null;
		if (path != null)
		{
			String pathStr = null;
			try
			{
				pathStr = path.getCanonicalPath();
			} catch (IOException e)
			{
				DYLogger.e(e, "Failed to get canonical path for folder");
			}

			if (pathStr != null)
			{
				
				ArrayList<String> fileNamesList = DYFileHelper.getFolderContent(path);
				result = new HashMap<String, String>();
				for (String fileName : fileNamesList)
				{
					String fullPath = DYFileHelper.appendPath(pathStr, fileName);
					result.put(fileName, fullPath);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * All values are sent as strings, and the target address is the backend scheme, REST host and
	 * dynamic-variable address joined in that order.
	 */
	private void reportSmartVariable(String name, Object value, Object defValue)
	{
		HashMap<String, String> dataToSend = new HashMap<String, String>();
		dataToSend.put("name", name);
		dataToSend.put("value", String.valueOf(value));
		dataToSend.put("defValue", String.valueOf(defValue));
		dataToSend.put("timestamp", String.valueOf(System.currentTimeMillis()));
		DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
		String addr = DYStrUtils.buildStr(settings.getBackendScheme(), settings.getRestHost(), settings.getDynamicVarAddress());
		DYCustomHttpMsg httpMsg = new DYCustomHttpMsg(addr, dataToSend);
		DYEventMsgHolder holder = new DYEventMsgHolder(DYEvents.DY_SEND_MSGS_TO_SERVER, httpMsg);
		mEventsDispatcher.onEvent(holder);
	}
	
	private void loadFilesIfPossible(boolean isUpdate)
	{
		synchronized (this)
		{
			// The state is reset to not ready before any guard runs, so an aborted load leaves
			// isReady false.
			mExpState = DYExperimentsState.DY_NOT_READY;
			mShouldProcessFiles = false;
		}
		
		HashMap<String, String> scriptUrls = DYStateHandler.getState().getScriptUrls();
		HashMap<String, String> scriptFiles = readCacheFilesEntries(DYFilePaths.getScriptsFolder());

		if (scriptUrls == null || scriptFiles == null)
		{// something bad happened, log it
			DYLogger.d("ScriptUrls= ", scriptUrls, " scriptFiles=", scriptFiles, ", not loading files");
			return;
		}

		int filesCount = scriptFiles.size();
		if (filesCount == 0)
		{
			DYLogger.d("No js files to load");
			return;
		}
		
		// Loading requires at least as many cached files as URLs, a section ID, and a file whose
		// name matches each URL key.
		if (scriptUrls.size() > filesCount)
		{
			DYLogger.d("There are more script download urls than files on disk, not loading files");
			return;
		}

		String sectionId = DYUserDataHandler.getInnerUserData().getSectionID();
		if (sectionId == null)
		{
			DYLogger.d("There is no section id, not loading files");
			return;
		}
		
		// verify that we have all the files that we need
		boolean replaceVersion = true;
		Set<String> keys = scriptUrls.keySet();
		for (String key : keys)
		{
			if (!(scriptFiles.containsKey(key)))
			{
				replaceVersion = false;
				break;
			}
		}

		if (replaceVersion)
		{
			DYLogger.d("All files exsists");
			synchronized (this)
			{
				// The scope reset, load and initScript all run under this lock, so the
				// synchronized getters never see a half-loaded script.
				if (mJsEngine.resetJsScope())
				{
					mJsEngine.load(scriptFiles, sectionId);
					if (mJsEngine.isReady())
					{
						initScript();// trigger script init
						
						// Only a reload after downloads reports DY_READY_AND_UPDATED; the initial
						// load stays silent.
						if(isUpdate)
						{
							mExpState = DYExperimentsState.DY_READY_AND_UPDATED;
							
							DYEventsDispatcher dispatcher = mEventsDispatcher;
							if (dispatcher != null)
							{
								DYLogger.d("sending experimentsState: ", mExpState);
								dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY, new DYExperimentsReadyMsg(mExpState)));
							}
						}
					} 
				}
			}
		}
	}

	@Override
	public String getName()
	{
		return "DYJSHandler";
	}

	@Override
	public void onEvent(DYEventMsgHolder eventMsgHolder)
	{
		switch(eventMsgHolder.getEventType())
		{
		case DY_INIT_CALLED:
			handleInitCalled();
			break;
		case DY_BATTERY_CHANGE:
		case DY_CONNECTIVITY_CHANGE:
		case DY_ON_NEW_LOCATION:
			updateUserConditions(eventMsgHolder);
			break;
		case DY_TRACK_EVENT_CALLED:
			handleTrackEvent(eventMsgHolder.getDYTrackCustomEventMsg());
			break;
		case DY_ON_SERVER_RESPONSE:
			handleServerResponse(eventMsgHolder.getDYServerResponseEventMsg());
			break;
		case DY_PAGE_VIEW_CALLED:
			// Conditions are updated before the page load so the engine evaluates this page with
			// its new recommendation context.
			updateUserConditions(eventMsgHolder);
			handlePageView(eventMsgHolder.getDYPageViewEventMsg());
			break;
		case DY_GET_RECOMMENDATION:
			updateUserConditions(eventMsgHolder);
			break;
		case DY_STATE_CHANGED:
			handleStateChange(eventMsgHolder.getDYStateChanged());
			break;
		case DY_SET_EVALUATOR:
			handleSetEvaluator(eventMsgHolder.getDYSetEvaluatorMsg());
			break;
		default:
			break;
		}
	}
}
