package esrg.digitalsignage.standbyplayer.manager.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the player app, which sends its messages through IRemoteMessage.
 */
public class AIDLMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new ReceiveMessageService(this);
    }
}
