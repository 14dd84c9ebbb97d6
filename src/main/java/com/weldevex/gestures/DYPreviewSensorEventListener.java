/*
 * Turns rotation-vector readings into a flip gesture by converting each reading to a roll angle in
 * degrees and classing the device as portrait within 20 degrees of zero or upside down beyond 165.
 * Three flips to upside down and back, each held for over half a second, dispatch a
 * PREVIEW_EXP_GESTURE event, and a local broadcast can dispatch the same event at once. Readings
 * are processed on the supplied executor, where the tracking fields are read and written. Five
 * seconds without a flip step clears the count.
 */
package com.weldevex.gestures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Executor;

public class DYPreviewSensorEventListener implements SensorEventListener {

    /**
     * Approximates -180/π as an integer, so update returns degrees with the sign flipped; a roll
     * of 1.5708 rad gives about -89.5.
     */
    public static final int FROM_RADS_TO_DEGS = -57;

    public enum DYScreenOriantation {DY_LANDSCAPE_UNKNOWN, DY_LANDSCAPE_RIGHT, DY_LANDSCAPE_LEFT, DY_PORTRAIT, DY_UPSIDE_DOWN}

    public DYEventsDispatcher mDispatcher;
    public Executor mExecutor;
    /**
     * Starts unknown, so the first portrait reading cannot count as a return from upside down.
     */
    public DYPreviewSensorEventListener.DYScreenOriantation mOrientation = DYScreenOriantation.DY_LANDSCAPE_UNKNOWN;
    /**
     * Time of the last flip step in milliseconds. A value of -1 after a reset turns off the
     * timeout and the half-second hold check, and the starting 0 makes the first reading exceed
     * five seconds and reset.
     */
    public long mLastUpdate = 0;
    public int mRotationTimes = 0;
    public boolean mConditionsOK = false;
    public BroadcastReceiver mReceiver;

    public DYPreviewSensorEventListener(DYEventsDispatcher dispatcher, Executor executor) {

        mDispatcher = dispatcher;
        mExecutor = executor;

        // A broadcast with action "dy_start_preview" dispatches the same gesture event directly,
        // bypassing the flip counting. DYGestureHandler unregisters the receiver with the listener.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_GESTURE_RECOGNIZED, new DYGestureRecognizedMsg(DYGestureRecognizedMsg.DYGesture.PREVIEW_EXP_GESTURE)));
            }
        };
        LocalBroadcastManager.getInstance(DYEngine.getContext()).registerReceiver(mReceiver, new IntentFilter("dy_start_preview"));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        processValuesFromOrientation(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Builds a row-major 3x3 or 4x4 rotation matrix from a quaternion (x, y, z, optional w) and
     * leaves arrays of other sizes unwritten. With three components, w is derived for unit length
     * and clamped to 0 when rounding makes 1 - x² - y² - z² negative, so (0, 0, 0) gives w = 1 and
     * the identity matrix.
     */
    private void getRotationMatrixFromVector(float[] R, float[] rotationVector) {

        float q0;
        float q1 = rotationVector[0];
        float q2 = rotationVector[1];
        float q3 = rotationVector[2];

        if (rotationVector.length >= 4) {
            q0 = rotationVector[3];
        } else {
            q0 = 1 - q1 * q1 - q2 * q2 - q3 * q3;
            q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
        }

        float sq_q1 = 2 * q1 * q1;
        float sq_q2 = 2 * q2 * q2;
        float sq_q3 = 2 * q3 * q3;
        float q1_q2 = 2 * q1 * q2;
        float q3_q0 = 2 * q3 * q0;
        float q1_q3 = 2 * q1 * q3;
        float q2_q0 = 2 * q2 * q0;
        float q2_q3 = 2 * q2 * q3;
        float q1_q0 = 2 * q1 * q0;

        if (R.length == 9) {
            R[0] = 1 - sq_q2 - sq_q3;
            R[1] = q1_q2 - q3_q0;
            R[2] = q1_q3 + q2_q0;

            R[3] = q1_q2 + q3_q0;
            R[4] = 1 - sq_q1 - sq_q3;
            R[5] = q2_q3 - q1_q0;

            R[6] = q1_q3 - q2_q0;
            R[7] = q2_q3 + q1_q0;
            R[8] = 1 - sq_q1 - sq_q2;
        } else if (R.length == 16) {
            R[0] = 1 - sq_q2 - sq_q3;
            R[1] = q1_q2 - q3_q0;
            R[2] = q1_q3 + q2_q0;
            R[3] = 0.0f;

            R[4] = q1_q2 + q3_q0;
            R[5] = 1 - sq_q1 - sq_q3;
            R[6] = q2_q3 - q1_q0;
            R[7] = 0.0f;

            R[8] = q1_q3 - q2_q0;
            R[9] = q2_q3 + q1_q0;
            R[10] = 1 - sq_q1 - sq_q2;
            R[11] = 0.0f;

            R[12] = R[13] = R[14] = 0.0f;
            R[15] = 1.0f;
        }
    }

    private void processValuesFromOrientation(final SensorEvent event) {

        // The platform reuses the event object, so its values are copied before the task runs.
        final float[] values = event.values.clone();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long currentTime = System.currentTimeMillis();

                    // Drops a half-done sequence. After a reset mLastUpdate is -1, so this stays
                    // off until the next portrait-to-upside-down change stamps a time.
                    if (mLastUpdate != -1 && currentTime - mLastUpdate > 5000L) {//5 seconds
                        resetState(currentTime);
                    }

                    float yaw = update(values);
                    if (yaw > -20 && yaw < 20) {

                        // A flip counts on the way back to portrait, so the old pose is tested
                        // before mOrientation is overwritten, and the stamp restarts the
                        // five-second window.
                        if (mOrientation == DYScreenOriantation.DY_UPSIDE_DOWN) {
                            mLastUpdate = currentTime;
                            updateRotationTimes();
                        }
                        mOrientation = DYScreenOriantation.DY_PORTRAIT;

                    } else if (yaw < -165 || yaw > 165) {

                        // Entering upside down from portrait starts the hold timer, and a later
                        // upside-down reading sets mConditionsOK once 0.5 s have passed. For
                        // example, portrait at 0 ms, upside down at 1000, again at 1600 (600 >
                        // 500) and portrait at 2000 counts one flip.
                        if (mOrientation == DYScreenOriantation.DY_PORTRAIT) {
                            mLastUpdate = currentTime;
                        } else if (mOrientation == DYScreenOriantation.DY_UPSIDE_DOWN) {
                            if (mLastUpdate != -1 && currentTime - mLastUpdate > 500L) {//0.5 seconds
                                mConditionsOK = true;
                            }
                        }

                        mOrientation = DYScreenOriantation.DY_UPSIDE_DOWN;

                    }

                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * A new sequence must begin from a portrait reading, since the pose is unknown and nothing is
     * pending.
     */
    private void resetState(long currentTime) {
        mRotationTimes = 0;
        mConditionsOK = false;
        mOrientation = DYScreenOriantation.DY_LANDSCAPE_UNKNOWN;
        mLastUpdate = -1;
        DYLogger.v(" Settings reseted");
    }

    private float update(float rotationVector[]) {

        float[] rotationMatrix = new float[9];
        getRotationMatrixFromVector(rotationMatrix, rotationVector);

        float[] rotatedRotationMatrix = new float[9];
        // Remaps with Z as the new Y axis before getOrientation; only element 2, the roll in
        // radians, is kept.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                SensorManager.AXIS_Z, rotatedRotationMatrix);

        float orientation[] = new float[3];
        SensorManager.getOrientation(rotatedRotationMatrix, orientation);
        return orientation[2] * FROM_RADS_TO_DEGS;
    }

    /**
     * A return without a long enough hold leaves the count unchanged, and mConditionsOK is
     * consumed so each hold counts once. On the third counted flip the count goes back to 0 and
     * the event is dispatched from the executor thread.
     */
    public void updateRotationTimes() {
        if (mConditionsOK) {
            mRotationTimes++;
            mConditionsOK = false;
        }

        DYLogger.d("sensor mRotationTimes: ", mRotationTimes);

        if (mRotationTimes == 3) {
            mRotationTimes = 0;
            mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_GESTURE_RECOGNIZED, new DYGestureRecognizedMsg(DYGestureRecognizedMsg.DYGesture.PREVIEW_EXP_GESTURE)));
        }
    }

}
