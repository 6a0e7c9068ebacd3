/*
 * Drives ImScriptSandbox against ImScriptService under Robolectric, with the service binding
 * registered again before each test. Most runs go through ImScriptHost.callOffMainThread so that
 * the main looper turns while the caller waits. startCaller instead drives the looper by hand and
 * parks a runaway run with its RUN message still queued. Tests can then interrupt the caller or
 * close the sandbox before the service reads that message.
 */
package com.alviza.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ImScriptSandboxTest {
    /**
     * Never returns, so a run of it stays in progress until it is cancelled or the sandbox is
     * closed.
     */
    private static final String LOOP = "function observe(input) { while (true) {} }";

    private Application application;
    private ImScriptSandbox sandbox;

    @Before
    public void startService() {
        application = RuntimeEnvironment.getApplication();
        ImScriptHost.startService(application);
        sandbox = new ImScriptSandbox(application);
    }

    @Test
    public void runsTheScriptInTheServiceAndReturnsItsObject() throws Exception {
        // The manifest declares the service that the sandbox binds.
        assertNotNull(application.getPackageManager()
                .resolveService(new Intent(application, ImScriptService.class), 0));
        JSONObject result = ImScriptHost.callOffMainThread(() -> sandbox.run(
                "function observe(input) { return { sum: input.a + input.b, name: input.name }; }",
                new JSONObject("{\"a\":2,\"b\":3,\"name\":\"ada\"}")));
        // 2 + 3 gives 5, showing that the input reached the script and the result came back
        // through the service.
        assertEquals(5, result.getInt("sum"));
        assertEquals("ada", result.getString("name"));
    }

    @Test
    public void failsWithTheRuntimeMessageOrAtOnceOnTheMainThread() throws Exception {
        // The runtime's refusal message comes back through the sandbox unchanged.
        assertFailure("script must define function observe(input)", () -> ImScriptHost.callOffMainThread(
                () -> sandbox.run("var observe = 1;", new JSONObject())));
        // Called straight from the test thread, which under Robolectric is the main thread, so it
        // fails before anything is sent.
        assertFailure("script sandbox must run on a background thread",
                () -> sandbox.run("function observe(input) { return {}; }", new JSONObject()));
    }

    @Test
    public void interruptedCallerCancelsAndTheServiceKillsItsProcess() throws Exception {
        AtomicReference<Exception> outcome = new AtomicReference<>();
        Thread caller = startCaller(outcome);
        // The interrupt lands while RUN is still queued, so the caller gives up with
        // InterruptedException.
        caller.interrupt();
        caller.join();
        assertTrue(outcome.get() instanceof InterruptedException);
        // Nothing has been killed yet because the main looper has not run the queued messages.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The service reads RUN, then the caller's CANCEL.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void closeFailsTheRunningRequestAndEveryLaterRun() throws Exception {
        AtomicReference<Exception> outcome = new AtomicReference<>();
        Thread caller = startCaller(outcome);
        // While the first run holds the sandbox, a second run is refused instead of queued.
        assertFailure("script sandbox is busy", () -> ImScriptHost.callOffMainThread(
                () -> sandbox.run(LOOP, new JSONObject())));
        // Closing from the test thread ends the pending run, and the caller gets the closed
        // message.
        sandbox.close();
        caller.join();
        assertEquals("script sandbox is closed", outcome.get().getMessage());
        // The sandbox stays closed, so a later run fails the same way.
        assertFailure("script sandbox is closed", () -> ImScriptHost.callOffMainThread(
                () -> sandbox.run("function observe(input) { return {}; }", new JSONObject())));
    }

    /** Starts a runaway run and returns once its RUN message waits on the main looper. */
    private Thread startCaller(AtomicReference<Exception> outcome) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Clears earlier main-looper work so that the next task to appear belongs to this caller.
        main.idle();
        Thread caller = new Thread(() -> {
            try {
                sandbox.run(LOOP, new JSONObject());
            } catch (Exception error) {
                outcome.set(error);
            }
        });
        caller.start();
        // The connection first: only that one task runs, so the RUN sent after it stays queued.
        while (main.isIdle()) Thread.sleep(1);
        // Runs only the connection task; the loop after it waits for the RUN message, which is
        // left unprocessed.
        main.runOneTask();
        while (main.isIdle()) Thread.sleep(1);
        return caller;
    }

    /**
     * Catches only ImScriptSandbox.Failure; callOffMainThread rethrows the worker's cause, so a
     * failure from a background run still arrives here.
     */
    private static void assertFailure(String message, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected failure: " + message);
        } catch (ImScriptSandbox.Failure failure) {
            assertEquals(message, failure.getMessage());
        }
    }
}
