/*
 * Stand-in for the Android system's part while the app runs under Robolectric, not part of the
 * app: it hands each intent the app starts a service with to that service (one instance per
 * service, created on its first start, as Android does), binds AudioService, and tells
 * MediaPlayer how long a track is (Robolectric decodes no audio): 60 s each.
 */
package com.mivorio.dev794332.app951614;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    public static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    /** Playlist manager requests handed over, and its answers (every request gets one broadcast). */
    private int managerRequests;
    private int managerAnswers;

    public AndroidHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        IntentFilter answers = new IntentFilter();
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            answers.addAction(Audio534079_PlaylistManager.getActionPrefix() + "broadcast." + answer);
        }
        answers.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerAnswers++;
            }
        }, answers);
    }

    public AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    /**
     * Runs what is due now: the services' intents, the main thread's work and the playlist
     * manager's requests, until all is done (at most 20 s).
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                quiet = 0;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = managerAnswers < managerRequests ? 0 : quiet + 1;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        if (service instanceof Audio534079_PlaylistManager) {
            managerRequests++;
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
