/*
 * Keeps running counters of messages sent, bytes sent and received, page views and custom event
 * calls in one JSON object, updated from dispatched events. The constructor loads the object from
 * the backup statistics file. onEvent updates counters through addToKey, and each update rewrites
 * the whole object to that file so counts carry over between instances.
 */
package com.weldevex.statistics;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileReader;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DYStatisticsMgr extends DYAbstractEventsDispatcher {
	public JSONObject mStatistics;

	public DYStatisticsMgr() {
		// Must run before any event arrives, because addToKey uses mStatistics without a null
		// check; readDataFromFile leaves it non-null on every path.
		readDataFromFile();
	}

	@Override
	public void onEvent(DYEventMsgHolder event) {
		// Set only when a counter changed, so unhandled events and server responses without an
		// HTTP response cause no file write.
		boolean hasEventOccured = false;
		switch (event.getEventType()) {
		case DY_REPORT_MSGS_SENT:
			addToKey("msgsSent", event.getDYSendMsgsEventMsg().getMsgsToSend().size());
			hasEventOccured = true;
			break;

		case DY_ON_SERVER_RESPONSE:
			if (event.getDYServerResponseEventMsg().getHttpResponse() != null) {
				addToKey("bytesSent", event.getDYServerResponseEventMsg().getHttpResponse().getBytesSent());
				addToKey("bytesRecieved", event.getDYServerResponseEventMsg().getHttpResponse().getBytesRecieved());
				hasEventOccured = true;
			}
			break;


		case DY_PAGE_VIEW_CALLED:
			incrementKey("PageViews");
			hasEventOccured = true;
			break;

		case DY_TRACK_EVENT_CALLED:
			incrementKey("customEventCalled");
			hasEventOccured = true;
			break;
		}

		if (hasEventOccured) {
			writeDataToFile();
		}
	}

	@Override
	public String getName() {
		return "DYStatisticsMgr";
	}


	private void incrementKey(String key) {
		addToKey(key, 1);
	}
	/**
	 * Adds to an existing count or starts the key at the amount; e.g. an absent "PageViews"
	 * becomes 1, then 2 on the next call.
	 */
	private void addToKey(String key, int addedAmmount) {
		try {
			if (mStatistics.has(key)) {
				int val = mStatistics.getInt(key);
				mStatistics.put(key, val + addedAmmount);
			} else {
				mStatistics.put(key, addedAmmount);
			}
		} catch (JSONException e) {

		}
	}

	private void writeDataToFile() {
		DYLogger.d("write statistics to file");
		DYFileWriter.serializeToFile(mStatistics.toString(), DYFilePaths.getBackupStatisticsFilePath());
	}

	private void readDataFromFile() {
		File statisticsFile = DYFilePaths.getBackupStatisticsFilePath();
		try {
			String statisticsJson = (String)DYFileReader.deserializeObjectFromFile(statisticsFile);
			if (statisticsJson != null) {
				mStatistics = new JSONObject(statisticsJson);
			} else {
				mStatistics = new JSONObject();
			}
		} catch (Throwable t) {
			mStatistics = new JSONObject();
			DYLogger.e(t, "Failed to readDataFromFile DYStatisticsMgr");
			DYLogger.sendErrorLogMsg(t, "Failed to readDataFromFile DYStatisticsMgr");
			DYFileHelper.removeFile(statisticsFile);
		}
	}
}
