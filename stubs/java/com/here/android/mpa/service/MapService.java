// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the engine's background service. The
// stand-in engine runs in the app's process, so the service holds nothing and binds to nothing.
package com.here.android.mpa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MapService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
