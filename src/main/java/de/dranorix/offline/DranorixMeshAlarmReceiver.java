package de.dranorix.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives the wake alarm armed by {@link DranorixMeshAlarmScheduler}: starts the wake window
 * service with the alarm's duration and label, then arms the next wake.
 */
public class DranorixMeshAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !DranorixMeshAlarmScheduler.ACTION_MESH_WAKE.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(context, DranorixMeshWakeService.class);
        service.putExtra(DranorixMeshAlarmScheduler.EXTRA_DURATION_SEC,
                intent.getIntExtra(DranorixMeshAlarmScheduler.EXTRA_DURATION_SEC, 45));
        service.putExtra(DranorixMeshAlarmScheduler.EXTRA_LABEL,
                intent.getStringExtra(DranorixMeshAlarmScheduler.EXTRA_LABEL));
        // From API 26 a service started from the background must be a foreground service.
        ContextCompat.startForegroundService(context, service);
        // The scheduler's 3-second rule keeps this re-arm, made as the alarm fires, from firing
        // again at once.
        DranorixMeshAlarmScheduler.computeAndArmNext(context, System.currentTimeMillis());
    }
}
