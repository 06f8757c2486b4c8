package com.solvetra.tvvoicehelp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the device's voice assistant service (com.solvetra.tvvoicehelp/.services.VoiceConnectService),
 * which VoiceConnectClient binds. It keeps the client's callback and event registrations, records what it is
 * asked to speak, and hands a recognized event to the callback for each registration of that event, on a
 * thread of its own as a binder call would arrive.
 */
public class VoiceConnectService extends Service {

    /** One registerEvent call of the client. */
    public static class Registration {
        public int event;
        public String params;
        public String skillName;
        public String appletName;
        public String key;

        boolean sameAs(int event, String params, String skillName, String appletName, String key) {
            return this.event == event && String.valueOf(this.params).equals(String.valueOf(params))
                    && String.valueOf(this.skillName).equals(String.valueOf(skillName))
                    && String.valueOf(this.appletName).equals(String.valueOf(appletName))
                    && String.valueOf(this.key).equals(String.valueOf(key));
        }
    }

    public final List<Registration> registrations = new CopyOnWriteArrayList<>();
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    private volatile IVoiceConnectCallback mCallback;

    private final IVoiceConnect.Stub mBinder = new IVoiceConnect.Stub() {
        @Override
        public void setVoiceConnectCallback(IVoiceConnectCallback callback) {
            mCallback = callback;
        }

        @Override
        public void tts(String text, String userData, String mode) {
            spoken.add(text);
        }

        @Override
        public void registerEvent(int event, String params, String skillName, String appletName, String key) {
            Registration registration = new Registration();
            registration.event = event;
            registration.params = params;
            registration.skillName = skillName;
            registration.appletName = appletName;
            registration.key = key;
            registrations.add(registration);
        }

        @Override
        public void unregisterEvent(int event, String params, String skillName, String appletName, String key) {
            for (Registration registration : registrations) {
                if (registration.sameAs(event, params, skillName, appletName, key)) {
                    registrations.remove(registration);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends a recognized event with its data to the client, once for each registration of that event, on a new
     * thread; the task gives the client's answers.
     */
    public FutureTask<List<String>> dispatch(final int event, final String eventData) {
        FutureTask<List<String>> task = new FutureTask<>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws RemoteException {
                List<String> answers = new ArrayList<>();
                for (Registration registration : registrations) {
                    if (registration.event == event && mCallback != null) {
                        answers.add(mCallback.onEvent(event, eventData, registration.appletName, registration.key));
                    }
                }
                return answers;
            }
        });
        new Thread(task, "voice-dispatch").start();
        return task;
    }
}
