/*
 * Keeps one rotation-vector listener registered with the platform sensor service while the app is
 * in the foreground. Registration happens when the dispatcher is attached and on each activity
 * resume. Unregistration happens when all activities are removed and removes both the sensor
 * registration and the listener's local broadcast receiver. mRegistered guards both directions, so
 * repeated resumes add only one listener.
 */
package com.weldevex.gestures;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayDeque;

public class DYGestureHandler extends DYAbstractEventsDispatcher {

    /**
     * Sampling period in microseconds for registerListener, so one million asks for about one
     * event per second; the platform treats it only as a hint.
     */
    public static final int SENSOR_DELAY = 1000000;
    public ArrayDeque<SensorEventListener> mListenerList = new ArrayDeque<>();
    public boolean mRegistered = false;

    /**
     * A registration failure is only logged, and the listener is still returned and stored, so
     * unRegisterListeners later removes the broadcast receiver that the listener's constructor
     * registered.
     */
    private SensorEventListener getAndRegisterPreviewExpListener(SensorManager sensorManager) {

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        SensorEventListener sensorEventListener =
                new DYPreviewSensorEventListener(mEventsDispatcher, getExecutor());

        try {
            sensorManager.registerListener(sensorEventListener, sensor, SENSOR_DELAY);
        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t,"Failed to register to senser manager");
        }
        
        return sensorEventListener;
    }

    /**
     * Only a resume or the removal of every activity changes registration; all other lifecycle
     * states fall through untouched.
     */
    private void handleActivity(DYActivityLifeCycleChangedMsg message) {

        switch (message.getState()) {
            case ACTIVITY_RESUMED:
                registerListeners();
                break;
            case ALL_ACTIVITIES_REMOVED:
                unRegisterListeners();
                break;
        }
    }

    private void registerListeners() {
        DYLogger.d("mRegistered = ", mRegistered);
        if (!mRegistered) {
            SensorManager sensorManager =
                    (SensorManager) DYEngine.getContext().getSystemService(Context.SENSOR_SERVICE);
            mListenerList.add(getAndRegisterPreviewExpListener(sensorManager));

            mRegistered = true;
        }
    }

    @Override
    public String getName() {
        return "DYGestureHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder dyEventMsgHolder) {

        switch (dyEventMsgHolder.getEventType()) {
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivity(dyEventMsgHolder.getDYActivityLifeCycleChangedMsg());
                break;

        }

    }

    @Override
    public void setEventDispatcher(DYEventsDispatcher eventsDispatcher) {
        super.setEventDispatcher(eventsDispatcher);
        // Listening starts as soon as a dispatcher is attached, so the first resume afterwards is
        // a no-op because mRegistered is already true.
        registerListeners();
    }

    public void unRegisterListeners() {
        DYLogger.d("mRegistered = ", mRegistered);
        if (mRegistered) {
            SensorManager sensorManager =
                    (SensorManager) DYEngine.getContext().getSystemService(Context.SENSOR_SERVICE);

            for (SensorEventListener sensorEventListener : mListenerList) {
                try {
                    // The cast holds because registerListeners only ever adds
                    // DYPreviewSensorEventListener instances; each listener is torn down in its
                    // own try, so one failure is logged and the loop goes on.
                    LocalBroadcastManager.getInstance(DYEngine.getContext()).unregisterReceiver(((DYPreviewSensorEventListener) sensorEventListener).mReceiver);
                    sensorManager.unregisterListener(sensorEventListener);
                } catch (Throwable t) {
                    DYLogger.e(t, "Faild to unregister to sensor manager");
                }
            }
            mListenerList.clear();
        }
        mRegistered = false;
    }
}
