/*
 * Drives a developer preview mode for an app screen. A preview gesture opens a WebSocket to a host
 * and port taken from the settings, and sends the user data with a "startDevMode" action. JSON
 * replies from the server then start or stop an implementation helper or a simulation panel. Each
 * change is passed on as a DY_STATE_CHANGED event through the inherited dispatcher. Both tools are
 * built on the last resumed activity, so a resume event must arrive before a connect reply, or
 * nothing is started.
 */
package com.weldevex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYStateHandler;
import com.weldevex.tcp.DYTcpListenerITF;
import com.weldevex.ui.implhelper.DYImplHelper;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.wsclient.DYWebSocketClient;
import com.weldevex.wsclient.DYWebSocketListener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DYUIUtils extends DYAbstractEventsDispatcher implements DYTcpListenerITF ,DYWebSocketListener{

    /**
     * Created eagerly when the class loads, so the constructor's call to DYEngine.getContext()
     * needs the engine context to be available by then.
     */
    public static DYUIUtils mInstance = new DYUIUtils();
    /**
     * Weak so that holding the latest activity does not keep it alive; set only on
     * ACTIVITY_RESUMED and read with get(), which can return null.
     */
    public WeakReference<Activity> mLatestActivity;
    public DYImplHelper mImplHelper;
    public DYSimulationPanel mSimulationPanel;
    public DYWebSocketClient mWebSocketClient;

    public DYUIUtils(){
        // A local broadcast with action "start_dy_impl_helper" opens the helper with a null
        // response. This does not wait for a WebSocket session, but still needs mLatestActivity to
        // be set.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                startImplHelper(null);
            }
        };

        // local broadcast registration for the "start_dy_impl_helper" action
        LocalBroadcastManager.getInstance(DYEngine.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("start_dy_impl_helper"));
    }

    public static DYUIUtils getInstance() {
        return mInstance;
    }

    public boolean inPreviewMode(){
        // True only while both a helper and a simulation panel exist at the same time.
        return mImplHelper != null && mSimulationPanel != null;
    }

    public void onEvent(DYEventMsgHolder msgHolder) {
        switch (msgHolder.getEventType()) {
            case DY_GESTURE_RECOGNIZED:
                handleGestureRecognized(msgHolder.getDYGestureRecognized());
                break;
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivity(msgHolder.getDYActivityLifeCycleChangedMsg());
                break;
            default:
                break;
        }
    }


    private void handleActivity(DYActivityLifeCycleChangedMsg msg) {
        // Other lifecycle states are ignored, so mLatestActivity keeps pointing at the activity
        // that was resumed most recently.
        if ( msg.getState() == DYActivityCallBackListener.DYActivityLifeCycle.ACTIVITY_RESUMED) {
            mLatestActivity = msg.getActivity();
            if (mImplHelper != null)
                mImplHelper.handleActivity(mLatestActivity);

            if (mSimulationPanel != null) {
                mSimulationPanel.handleActivity(mLatestActivity);
            }
        }
    }

    private void onDevModeRecognized() {
        DYLogger.d("DevModePreview: onDevModeRecognized ");
        showPreviewTopLine();

        // Disconnects any earlier client before it is replaced, so repeated gestures do not leave
        // older connections open.
        if (mWebSocketClient != null) mWebSocketClient.disconnect();
        mWebSocketClient = new DYWebSocketClient(this);

        String wsAddress =  "ws://" + DYSettingsHandler.getSettings().getMobileConnectorHost() + ":" + DYSettingsHandler.getSettings().getMobileConnectorWebSocketPort();
        mWebSocketClient.connectAsynchronously(wsAddress);
    }

    public void callbackMessageReceiver(String message) {
        respondToPreviewMessage(message);
    }


    private void respondToPreviewMessage(String message){
        try {
            JSONObject response = new JSONObject(message);
            // optString returns "" when the "response" key is missing, so no case matches. Unknown
            // values likewise fall through without any action.
            String responseState = response.optString("response");

            switch (responseState) {
                case "devModeConnected":
                    devModeConnected(response, false);
                    break;

                case "simulationModeStarted":
                    devModeConnected(response, true);
                    break;

                case "devModeUpdated":
                    handleDevModeUpdate(response);
                    break;

                // Both stop replies lead to the same teardown as a closed connection.
                case "simulationModeStopped":
                    devModeDisconnected();
                    break;

                case "devModeDisconnected":
                    devModeDisconnected();
                    break;
            }

        } catch (JSONException e) {
            DYLogger.d("DevModePreview: callbackMessageReceiver err=", e.getMessage());
        }

        // Runs after the switch, and also after a parse error, so every incoming message is
        // logged.
        DYLogger.d("DevModePreview: callbackMessageReceiver message= ", message);
    }

    private void handleDevModeUpdate(final JSONObject response) {
        Activity activity = mLatestActivity != null ? mLatestActivity.get() : null;
        if (activity != null) {

            // The toast is skipped when no activity is alive, but the state event below is still
            // dispatched.
            activity.runOnUiThread(new DYRunnable("Toast") {
                @Override
                public void onRun() {
                    Toast.makeText(DYEngine.getContext(), "Previewing variation " + getVariationName(response), Toast.LENGTH_LONG).show();
                }
            });
        }

        //dispatch state
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_UPDATED, response)));
    }

    /**
     * Tries three sources in order: varToPreview.variation.name, then varToPreview.variationName,
     * then varToPreview.objectName. For example, {"varToPreview":{"variationName":"B"}} with no
     * "variation" object gives "B". The last step uses optString with no fallback, so it gives ""
     * rather than null. Without a varToPreview object the result is null.
     */
    private String getVariationName(final JSONObject response) {
        JSONObject varToPreview = response.optJSONObject("varToPreview");
        String variationName = null;
        if (varToPreview != null) {

            JSONObject variationObject = varToPreview.optJSONObject("variation");
            if (variationObject != null) {
                variationName = variationObject.optString("name", null);
            }

            if (variationName == null) {
                variationName = varToPreview.optString("variationName", null);
            }

            if (variationName == null) {
                variationName = varToPreview.optString("objectName");
            }

        }
        return variationName;
    }


    /**
     * Returns null on any failure, such as a bad URL, a network error or undecodable data, because
     * every Throwable is caught. The connection is wrapped by Firebase Performance to record
     * network metrics, and the stream is closed in every case.
     */
    public static Bitmap getBitmapFromImageURL(String src) {
        Bitmap myBitmap = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        }
        catch (Throwable e) {
        } finally {
            if (input != null) try{input.close();} catch (IOException e){}
        }
        return myBitmap;
    }


    /**
     * Replaces the view's click listener and background. A tap copies the view's current text,
     * fades the background from white to transparent over 500 ms, and shows a toast.
     */
    public void addCopyActionToViews(final TextView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) DYEngine.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DYImpl Copy", view.getText());
                clipboard.setPrimaryClip(clip);

                ColorDrawable[] color = {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.TRANSPARENT)};
                TransitionDrawable trans = new TransitionDrawable(color);
                trans.setCrossFadeEnabled(true);
                view.setBackground(trans);
                trans.startTransition(500);

                Toast.makeText(DYEngine.getContext(),"Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops any running helper first, so at most one helper exists at a time. If no activity has
     * resumed yet, mImplHelper is left null.
     */
    private void startImplHelper(JSONObject response) {
        stopImplHelper();

        if (mLatestActivity != null) {
            mImplHelper = new DYImplHelper(mLatestActivity, response);
        }
    }

    private void stopImplHelper() {
        if (mImplHelper != null) {
            mImplHelper.stop();
            mImplHelper = null;
        }
    }

    /**
     * Loads the image from the class loader's resources, not from the file system. Returns null
     * when no resource with that name exists.
     */
    public Bitmap getBitmapFromFile(String imageName) {
        Bitmap bitmap = null;
        InputStream buf = null;
        try {
            buf = DYUIUtils.class.getClassLoader().getResourceAsStream(imageName);
            if (buf != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Marks the decoded bitmap with the default density of 160 dpi, so the system
                // treats the source pixels as that density when scaling the bitmap for the
                // display.
                options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                bitmap = BitmapFactory.decodeStream(buf, null, options);
            }
        } finally {
            if (buf != null) try{buf.close();} catch (IOException e){}

        }
        return bitmap;
    }


    /**
     * Any earlier panel is not stopped here; the field is simply overwritten.
     */
    private void startSimulationPanel() {
        if (mLatestActivity != null) {
            mSimulationPanel = new DYSimulationPanel(mLatestActivity);
        }
    }

    private void stopSimulationPanel() {
        if (mSimulationPanel != null) {
            mSimulationPanel.stop();
            mSimulationPanel = null;
        }
    }

    /**
     * A "simulationModeStarted" reply opens the simulation panel, and a "devModeConnected" reply
     * opens the helper with the reply JSON. Both force log writing to file and then dispatch
     * DEV_MODE_CONNECTED with the reply.
     */
    private void devModeConnected(JSONObject response, boolean inSimulationMode) {
        DYUIUtils.getInstance().enableLogsInDevMode();
        if (inSimulationMode) {
            DYUIUtils.getInstance().startSimulationPanel();
        } else {
            getInstance().startImplHelper(response);
        }

        //dispatch state
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_CONNECTED, response)));
    }

    /**
     * Safe to call when nothing is running, because both stop methods check for null. It is
     * reached from stop replies, connectionClosed and WebSocket disconnects, and each time it
     * dispatches DEV_MODE_DISCONNECTED with a null payload.
     */
    private void devModeDisconnected() {
        getInstance().stopImplHelper();
        getInstance().stopSimulationPanel();

        //dispatch state
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_DISCONNECTED, null)));
    }

    private void enableLogsInDevMode() {
        DYSettingsHandler.setForceWriteLogTofile();
    }


    @Override
    public String getName() {
        return "DYUIUtils";
    }

    private void handleGestureRecognized(DYGestureRecognizedMsg msg) {
        switch (msg.getGesture()) {
            // Only the preview gesture starts a session; other gestures are ignored.
            case PREVIEW_EXP_GESTURE:
                onDevModeRecognized();
                break;
        }
    }

    private void showPreviewTopLine() {
        DYLogger.d( "sensor showing preview toast");
        // Posted to the UI thread because the toast and its view must be created and changed
        // there.
        DYUiThreadExecutor.post(new DYRunnable("showPreviewToast") {
            @Override
            public void onRun() {

                // The toast has empty text and is placed at the top-start corner, then restyled
                // into a translucent colored strip that acts as a visual cue that preview was
                // triggered.
                final Toast toast = Toast.makeText(DYEngine.getContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.START, 0, 0);

                View view = toast.getView();
                // Text toasts have no view from Android 11 on, so the strip gets one of its own.
                if (view == null) {
                    view = new TextView(DYEngine.getContext());
                    toast.setView(view);
                }
                view.setBackgroundColor(Color.parseColor("#61D1FF"));
                view.setAlpha(0.75f);
                view.setMinimumWidth(1000000);
                view.setMinimumHeight(1);

                toast.show();
                startCancelTask(toast);
            }
        });
    }

    private void startCancelTask(final Toast toast){
        // The timer task runs off the UI thread, so the cancel is posted back to the UI thread to
        // hide the strip shortly after it is shown.
        DYTimer timer = new DYTimer("toast Task", new TimerTask() {
            @Override
            public void run() {
                DYUiThreadExecutor.post(new DYRunnable("showPreviewToast") {
                    @Override
                    public void onRun() {
                        toast.cancel();
                    }
                });
            }
        });

        timer.startOneTimeWithDelay(1);
    }


    @Override
    public void connectionOpened() {
        DYLogger.d("DevModePreview: Connection opened ");
    }

    @Override
    public void connectionClosed() {
        DYLogger.d("DevModePreview: Connection closed ");
        // A closed connection is treated like a stop reply and tears down the preview tools.
        devModeDisconnected();
    }

    /**
     * Sends the user data JSON with "action" set to "startDevMode" over the client created in
     * onDevModeRecognized. The server's replies arrive through webSocketOnTextMessage.
     */
    public void webSocketOnConnected() {
        DYLogger.d("DevModePreview: Connection opened ");
        JSONObject jsonObject = DYUserDataHandler.getInnerUserData().toJson();

        try {
            jsonObject.put("action", "startDevMode");
        } catch (JSONException e) {}

        String msgToSend = jsonObject.toString();
        mWebSocketClient.sendMessage(msgToSend);
        DYLogger.d("DevModePreview: onDevModeRecognized send websocket msg=", msgToSend);
    }
    public void webSocketOnDisconnected()                    { this.connectionClosed();  }
    /**
     * Connection errors are not reported, and the tools and state stay as they were.
     */
    public void webSocketOnConnectError()                   { }
    public void webSocketOnTextMessage(String messageJson)  {this.respondToPreviewMessage(messageJson);}
}
