/*
 * Holds the SDK's state: data and script URL maps, file last-modified stamps, evaluator params
 * kept as JSON text, opt consent, init state and init data. Map access locks the instance, and the
 * URL getters return copies of the stored maps. Evaluators are serialized as a string and parsed
 * lazily into a transient JSONObject. Recommendation widgets are also transient, so after
 * deserialization initNonSerializableMembers must run before any widget is read or stored.
 */
package com.weldevex.state;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.settings.DYSettingsHandler;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a state class that stores the variables of the Dynamic Yield sdk
 * state.
 */
public class DYState implements Serializable, DYStateItf {
	public static final long serialVersionUID = 1L;

	public HashMap<String, String> mDataURLs;
	public HashMap<String, String> mScriptsURLs;
	public transient HashMap<String, DYRecommendationHolder> mRecommendationWidgets;
	public HashMap<String, String> mFilesLastModified;
	/**
	 * JSON text mapping evaluator ID to params; this is the form that gets serialized, and
	 * setBetweenSessionsEvaluator rewrites it from mEvaluatorsJson after every change.
	 */
	public String mEvaluators;
	/**
	 * Parsed cache of mEvaluators, rebuilt on the first getEvaluators or
	 * setBetweenSessionsEvaluator call after deserialization.
	 */
	public transient JSONObject mEvaluatorsJson;
	public int mOptConsent;

	public String mInitData;

	/**
	 * The current initialization state, defaulted to
	 * {@link DYInitState#NOT_INITIALIZED}.
	 */
	public DYInitState mInitState = DYInitState.NOT_INITIALIZED;

	/**
	 * Compares the three maps, the evaluators text and the consent value; init state, init data
	 * and the transient fields are ignored, matching hashCode.
	 */
	@Override
	@SuppressWarnings({ "ConstantConditions", "SimplifiableIfStatement" })
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (DYState.class != obj.getClass())
			return false;
		DYState other = (DYState) obj;
		if (mDataURLs == null) {
			if (other.mDataURLs != null)
				return false;
		} else if (!mDataURLs.equals(other.mDataURLs))
			return false;
		if (mFilesLastModified == null) {
			if (other.mFilesLastModified != null)
				return false;
		} else if (!mFilesLastModified.equals(other.mFilesLastModified))
			return false;
		if (mScriptsURLs == null) {
			if (other.mScriptsURLs != null)
				return false;
		} else if (!mScriptsURLs.equals(other.mScriptsURLs))
			return false;
		if (mEvaluators == null) {
			if (other.mEvaluators != null)
				return false;
		} else if (!mEvaluators.equals(other.mEvaluators))
		    return false;
		//noinspection SimplifiableIfStatement
		if (mOptConsent != other.mOptConsent)
		    return false;
		return true;
	}

	public DYState() {
		mDataURLs = new HashMap<>();
		mRecommendationWidgets = new HashMap<>();
		mFilesLastModified = new HashMap<>();
		mScriptsURLs = new HashMap<>();
		mEvaluators = "{}"; // must be a valid json
		mOptConsent = DYOptConsent.OPT_IN;
	}

	@Override
	public HashMap<String, String> getDataUrls() {
		synchronized (this) {
			// returns a copy of the map
			return ((HashMap<String, String>) mDataURLs.clone());
		}
	}

	@Override
	public JSONObject getEvaluators() {
		synchronized (this) {
			// A parse failure is swallowed and null is returned, and the next call tries to parse
			// again.
			if (mEvaluatorsJson == null) {
				try {
					mEvaluatorsJson = new JSONObject(mEvaluators);
				} catch (Throwable ignored) {
				}
			}
			return mEvaluatorsJson;
		}
	}

	@Override
	public String getFileModification(String fileName) {
		synchronized (this) {
			return mFilesLastModified.get(fileName);
		}
	}

	/**
	 * Builds a new JSONObject from the stored text on each call, so changing the result leaves the
	 * state as it was; returns null when nothing is stored or the text fails to parse.
	 */
	@Override
	public JSONObject getInitData() {
		if (this.mInitData != null) {
			try {
				return new JSONObject(this.mInitData);
			} catch (JSONException e) {
				DYLogger.e(e, "can't get init data");
			}
		}
		return null;
	}

	@Override
	public DYInitState getInitState() {
		return mInitState;
	}

	@Override
	public int getOptConsent() {
		return mOptConsent;
	}

	@Override
	public DYRecommendationHolder getRecommendationWidget(String name) {
		synchronized (this) {
			return mRecommendationWidgets.get(name);
		}
	}

	@Override
	public HashMap<String, String> getScriptUrls() {
		synchronized (this) {
			// When settings enable automation URLs, those are returned instead of the stored
			// script URLs; only the stored map is cloned.
			return DYSettingsHandler.useAutomationUrls() ? DYSettingsHandler.getAutomationUrls()
					: ((HashMap<String, String>) mScriptsURLs.clone());
		}
	}

    /**
     * Uses the same fields as equals with multiplier 31, and a null field adds 0; with all four
     * fields null and consent 0 the result is 31^5 = 28629151.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mDataURLs == null) ? 0 : mDataURLs.hashCode());
      result = prime * result + ((mFilesLastModified==null) ? 0 :
		      mFilesLastModified.hashCode());
      result = prime * result + ((mScriptsURLs==null) ? 0 :
		      mScriptsURLs.hashCode());
      result = prime * result + ((mEvaluators==null) ? 0 :
		      mEvaluators.hashCode());
      result = prime * result + mOptConsent;
      return result;
    }

    /**
     * Replaces the widget map, which deserialization leaves null, and discards any widgets stored
     * before.
     */
    public void initNonSerializableMembers() {
		mRecommendationWidgets = new HashMap<>();
	}

	/**
	 * Returns true only when an entry was put, or an existing one was removed; returns false
	 * without changes if the evaluators text cannot be parsed.
	 */
	public synchronized boolean setBetweenSessionsEvaluator(DYSetEvaluatorMsg msg) {
		boolean changed = false;
		// First try to init the evaluatorsJson
		try {
			if (mEvaluatorsJson == null) {
				mEvaluatorsJson = new JSONObject(mEvaluators);
			}
		} catch (JSONException e) {
			// ignored, handled by the null check below
		}
		if (mEvaluatorsJson == null) {
			return false; // There is an internal problem with the evaluator Json
		}
		final String evaluatorID = msg.getEvaluatorID();
		final boolean shouldSaveBetweenSessions = msg.getSaveBetweenSessions();
		if (shouldSaveBetweenSessions) { // If the evaluator should be saved in the state save it
			try {
				// Overwrites any entry with the same ID and counts as a change even when the
				// params are identical.
				mEvaluatorsJson.put(evaluatorID, msg.getParams());
				changed = true;
			} catch (Throwable e) {
				DYLogger.sendErrorLogMsg(e, "Error in setBetweenSessionsEvaluator");
			}
		} else if (mEvaluatorsJson.has(evaluatorID)) { // The evaluator was set to not be kept between sessions
			mEvaluatorsJson.remove(evaluatorID);
			changed = true;
		}
		if (changed) // If we have changes, update the String representation of this object to save it in the state
		{
			mEvaluators = mEvaluatorsJson.toString();
		}
		return changed;
	}

	public void setDataUrl(String fileName, String url) {
		synchronized (this) {
			mDataURLs.put(fileName, url);
		}
	}

	public void setFileModification(String fileUri, String lastModified) {
		synchronized (this) {
			mFilesLastModified.put(fileUri, lastModified);
		}
	}

	/**
	 * A null argument keeps the previous init data.
	 */
	public void setInitData(JSONObject initData) {
		if (initData != null) {
			this.mInitData = initData.toString();
		}
	}

	public void setInitState(DYInitState newInitState) {
		this.mInitState = newInitState;
	}

	/**
	 * Returns true only when the value differs, so callers can tell whether consent actually
	 * changed.
	 */
	public boolean setOptConsent(int optConsent) {
	    if (mOptConsent != optConsent) {
	    	mOptConsent = optConsent;
		    return true;
	      }
	    return false;
    }

	/**
	 * Replaces any holder already stored under the same widget ID.
	 */
	public void setRecommendationWidget(String widgetId, JSONObject recommendation, JSONObject context) {
		synchronized (this) {
			DYRecommendationHolder holder = new DYRecommendationHolder(recommendation, context);
			mRecommendationWidgets.put(widgetId, holder);
		}
	}

	public void setScriptUrl(String scriptType, String url) {
		synchronized (this) {
			mScriptsURLs.put(scriptType, url);
		}
	}
}
