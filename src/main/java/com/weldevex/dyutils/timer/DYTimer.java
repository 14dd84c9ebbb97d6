/*
 * Runs one TimerTask on its own named java.util.Timer, either repeatedly or once, with times in
 * seconds; the interval is recorded. Replacing the task cancels the old one first.
 */
package com.weldevex.dyutils.timer;

import java.util.Timer;
import java.util.TimerTask;

public class DYTimer {
    public int mMsgInterval;
    public Timer mTimer;
    public TimerTask mTimerTask;

    public DYTimer(String name, TimerTask timerTask) {
        mTimer = new Timer(name);
        mTimerTask= timerTask;
    }

    public void cancelTimer(){
        cancelTimerTask();
        // Once the Timer is cancelled, it cannot schedule anything again.
        mTimer.cancel();
    }

    public void cancelTimerTask(){
            if(mTimerTask != null) {
                mTimerTask.cancel();
            }
    }

    public int getTimerInterval(){
        return mMsgInterval;
    }

    public DYTimer setTimerTask(TimerTask timerTask){
        // Stops the previous task so it does not keep running after the swap.
        cancelTimerTask();
        mTimerTask = timerTask;
        return this;
    }

    /**
     * First run is immediate (delay 0), then every interval seconds; for example, 5 gives a 5000
     * ms period.
     */
    public void startFixRateTimer(int interval) {
        mMsgInterval = interval;

        // interval is given in seconds
        mTimer.scheduleAtFixedRate(mTimerTask, 0,interval * 1000);
    }

    public void startOneTimeWithDelay(int delay){
        mMsgInterval = delay;

        // delay is given in seconds
        mTimer.schedule(mTimerTask, delay * 1000);
    }
}
