package com.obberel.libwindpix.beacon;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls OnTimeout once, Seconds after it is made, unless StopTimer runs first. The call runs on
 * the main thread, whichever thread made the timer.
 */
public class BeaconTimer
{
    public interface TimerDelgate
    {
        void OnTimeout(Beacon B);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable timeout;

    public BeaconTimer(final Beacon B, int Seconds, final TimerDelgate Delegate)
    {
        timeout = new Runnable()
        {
            @Override
            public void run()
            {
                Delegate.OnTimeout(B);
            }
        };
        handler.postDelayed(timeout, Seconds * 1000L);
    }

    public void StopTimer()
    {
        handler.removeCallbacks(timeout);
    }
}
