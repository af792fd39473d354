/*
 * Applies the outcome of the background voucher check started by LicenseManager to that manager's
 * package-visible fields, then saves its state. A pending device serial is adopted whatever the
 * result; a nonzero result also revokes the key. Errors are ignored.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;

class LicenseCheckListener implements ActivationListener
{
    final LicenseManager manager;
    LicenseCheckListener(LicenseManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onResult(int result)
    {
        // Locks the manager itself, the monitor its synchronized methods use, so this update can't
        // interleave with setKey or getRemainingDays.
        synchronized (manager)
        {
            // If the context has been collected, nothing changes, not even the pending serial.
            Context context = manager.contextRef.get();
            if (context != null)
            {
                if (manager.pendingKey != null)
                {
                    manager.deviceKey = manager.pendingKey;
                    manager.pendingUpdate = false;
                    manager.pendingKey = null;
                }
                if (result != 0)
                {
                    manager.status = 0;
                    manager.key = null;
                    manager.activated = false;
                }
                manager.lastCheckTime = System.currentTimeMillis();
                manager.saveState(context);
            }
        }
    }

    @Override
    public void onError(Throwable t)
    {
    }
}
