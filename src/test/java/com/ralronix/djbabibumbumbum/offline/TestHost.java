package com.ralronix.djbabibumbumbum.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * What the system does for the app in the screen tests: a fresh process, the bound services
 * created, and the started services run.
 */
final class TestHost {
    private TestHost() {
    }

    /**
     * Services left by an earlier test stay registered with the process-wide LocalBroadcastManager
     * and would answer this test's broadcasts too: a fresh manager, as in a fresh process.
     */
    static void freshProcess() throws Exception {
        // Clearing the singleton makes the next getInstance build a new manager with no receivers,
        // so only services set up after this call get the broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Creates the services the screens bind, as the system would on a bind; gives the player. */
    static AudioService bindServices(Application app) {
        AudioService audioService = Robolectric.setupService(AudioService.class);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // A bind is matched on its whole intent, so each action the screens bind the player with
        // needs its own entry; all of them give the same binder.
        for (String action : new String[] {"com.ralronix.djbabibumbumbum.offline.audio.action.START",
                audioService.getPlayAction()}) {
            // Every entry names the same component and binder, so all binds reach the one player
            // instance that is returned.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audio, audioService.onBind(null));
        }
        // The cache service is matched on its component alone, so any bind intent naming it gets
        // this binder.
        AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
        return audioService;
    }

    /**
     * Hands each started intent to its service, one at a time, until none is left: the player's to
     * the bound player, an intent service's to a new instance of it.
     */
    static void runStartedServices(Application app, AudioService audioService) {
        // Idling first lets starts posted to the main looper reach the queue before it is read.
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type;
            try {
                // A started intent naming a class that cannot be loaded fails the test.
                type = Class.forName(started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == AudioService.class) {
                // Every start gets flags 0 and start id 1, whichever start it is.
                audioService.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started)
                        .create().handleIntent().destroy();
            }
            // Idling after each one queues the starts it caused, so they run in this same loop.
            idle();
        }
    }

    /** The row view at a position of a screen's track list, laid out on a phone-sized screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and a layout the list has no view holders, and the lookup gives null.
        // The position must be a row that fits in 480 by 800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
