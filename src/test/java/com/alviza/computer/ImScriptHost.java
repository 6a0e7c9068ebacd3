package com.alviza.computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;

/**
 * The host's part, shared by the example and the tests: Robolectric does not start a service on
 * bind, so this creates ImScriptService and answers the sandbox's intent with its binder, and it
 * runs a sandbox call off the main thread while the main looper turns.
 */
final class ImScriptHost {
    private ImScriptHost() {}

    static void startService(Application application) {
        ImScriptService service = Robolectric.setupService(ImScriptService.class);
        Intent intent = new Intent(application, ImScriptService.class);
        // Maps the sandbox's bind intent to this service's binder, so the bind has something to
        // connect to.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, ImScriptService.class), service.onBind(intent));
    }

    static <T> T callOffMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "im-script-caller").start();
        // The bind and the replies arrive on the main looper, so it must be idled here or the call
        // never finishes; the sleep keeps the loop from spinning.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException error) {
            // Unwraps the cause so callers can catch the sandbox's Failure or ScriptFailure
            // directly.
            throw (Exception) error.getCause();
        }
    }
}
