/*
 * Starts SlideOutService with an explicit intent whenever this receiver gets a broadcast, after
 * logging a trace.
 */
package com.belvonex.controlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.service.SlideOutService;

public class BootCompletedReceiverControlCenter extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        DebugLog.trace();
        context.startService(new Intent(context, SlideOutService.class));
    }
}
