/*
 * One-shot timer held in process-wide static state. initLooper sets the listener and cancels any
 * pending alarm, and startLoop schedules onAlarm on the main thread after the given seconds,
 * replacing any alarm still pending.
 */
package net.valvato.framework.timelooper;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时器：startLoop后经过指定秒数，在主线程回调一次onAlarm
 */
public class TimeLooper {

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private static TimeLoopListener mListener;

    private static final Runnable mAlarm = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onAlarm();
            }
        }
    };

    public static void initLooper(TimeLoopListener listener) {
        mHandler.removeCallbacks(mAlarm);
        mListener = listener;
    }

    public static void startLoop(int seconds) {
        mHandler.removeCallbacks(mAlarm);
        // The seconds are multiplied by a long, so large values do not overflow int, e.g. 30 gives
        // 30000 ms.
        mHandler.postDelayed(mAlarm, seconds * 1000L);
    }
}
