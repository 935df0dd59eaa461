/*
 * An Android service that registers itself in CyviRoCore._cyviroService while it exists and clears
 * that field on destroy. A start with the "SEND_TRANSACTION" action first prepares the tracker
 * with CyviRoCore.currentMContext and then asks it to send. Every start ends with stopSelf for
 * that start id. The public methods can also be called directly; each prepares before it acts,
 * except sendRetention.
 */
package kr.co.cyviro.insight.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.CyviRoCore;

/**
 * Sends the waiting documents when a new session starts ("SEND_TRANSACTION") and does the work of
 * CyviroJob. A service made with new has no context of its own, so prepare takes the tracker's.
 */
public class InsightService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static field points to this service only
        // between the two.
        CyviRoCore._cyviroService = this;
    }

    @Override
    public void onDestroy() {
        CyviRoCore._cyviroService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action only stops the service.
        if (intent != null && "SEND_TRANSACTION".equals(intent.getAction())) {
            prepare();
            sendRetention();
        }
        // Stopping by startId leaves the service running if a newer start arrived in the meantime.
        stopSelf(startId);
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void prepare() {
        // The tracker must be prepared before checkReferrer or a send; sendRetention on its own
        // skips this step.
        BSTracker.getInstance().initStart(CyviRoCore.currentMContext);
    }

    // An install referrer intent: its "referrer" goes to the install data.
    public void processIntent(Intent intent) {
        prepare();
        BSTracker.getInstance().checkReferrer(intent);
    }

    public void sendRetention() {
        BSTracker.getInstance().sendTransaction(true);
    }

    public void sendAlarm() {
        prepare();
        sendRetention();
    }
}
