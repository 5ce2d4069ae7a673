/*
 * Runs party voice as a foreground microphone service and lets other code check whether it is
 * alive. A VOICE_START intent posts the notice, starts the engine and, on success, writes this
 * process id to voice.state. A PTT intent relays press or release to the engine. isVoiceRunning
 * reads that file and checks that the process still exists, and onDestroy deletes the file.
 */
package com.obvodex.crossplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Party voice service: starts the voice engine (VOICE_START), passes hold-to-talk to it (PTT),
 *  and records its process id in {@code voice.state} while it runs. */
public class VoiceStateService extends Service {

    /**
     * Returns true only when the first 16 bytes of voice.state hold a decimal process id and /proc
     * has an entry for it; a missing file, empty read, non-digit text or any exception gives
     * false.
     */
    public static boolean isVoiceRunning(Context ctx) {
        try {
            File st = new File(ctx.getFilesDir(), "voice.state");
            if (!st.isFile()) return false;
            byte[] buf = new byte[16];
            int n;
            FileInputStream in = new FileInputStream(st);
            try { n = in.read(buf); } finally { in.close(); }
            if (n <= 0) return false;
            String pid = new String(buf, 0, n, "US-ASCII").trim();
            return pid.matches("\\d+") && new File("/proc/" + pid).exists();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String tag = "";

    /** The error text of the last failed start; "" after a start that worked. */
    public static String lastError = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; all work arrives through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.obvodex.crossplay.VOICE_START".equals(action)) {
            String error;
            try {
                // The foreground notice is posted before the engine starts, so the microphone work
                // runs with the service already in the foreground.
                startForegroundNotice();
                // The leader opens the channel, the others connect to it; push-to-talk starts muted.
                error = FriendsClient.voiceStart(intent.getStringExtra("code"),
                        FriendsClient.settingsPath(this), !intent.getBooleanExtra("host", false),
                        intent.getStringExtra("pid"), !intent.getBooleanExtra("open_mic", false));
                // A null or empty result from voiceStart means success; any other text is the
                // error.
                if (error == null || error.isEmpty()) {
                    try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "voice.state"))) {
                        out.write(Integer.toString(android.os.Process.myPid()).getBytes("US-ASCII"));
                    }
                    error = "";
                }
            } catch (Throwable t) {
                error = FriendsPartyManager.describeError(t);
            }
            // A failed start stops the whole service with stopSelf().
            lastError = error;
            if (!error.isEmpty()) stopSelf();
        } else if ("com.obvodex.crossplay.PTT".equals(action)) {
            // Without running voice this start only made the service: it ends again.
            if (!isVoiceRunning(this)) stopSelf(startId);
            else try {
                // The intent's down flag becomes the JSON value, for example
                // {"cmd":"ptt","down":true}; failures are dropped.
                FriendsClient.voiceCmd("{\"cmd\":\"ptt\",\"down\":" + intent.getBooleanExtra("down", false) + "}");
            } catch (Throwable ignored) {}
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    private void startForegroundNotice() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel("voice", "Party voice", NotificationManager.IMPORTANCE_LOW));
        Notification notice = new Notification.Builder(this, "voice")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Party voice is on")
                .setOngoing(true)
                .build();
        // API 29 and above get the microphone foreground type; older releases use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, notice);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the state file makes isVoiceRunning report false after the service ends.
        new File(getFilesDir(), "voice.state").delete();
        super.onDestroy();
    }

}
