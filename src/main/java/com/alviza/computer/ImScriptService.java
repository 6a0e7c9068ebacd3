/*
 * Bound service that receives RUN and CANCEL messages on the main thread, runs one
 * ImScriptRuntime.run at a time on a worker HandlerThread, and replies with a RESULT carrying the
 * same arg1 id. The active reference holds a copy of the running RUN message. The evaluator and
 * the watchdog both try to clear it: the evaluator replies if it clears it first, and the watchdog
 * kills the process if it clears it first after HARD_TIMEOUT_MS. A CANCEL whose id matches the
 * active message also kills the process.
 */
package com.alviza.computer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Evaluates scripts on a worker thread and kills its own process on timeout or cancel. */
public final class ImScriptService extends Service {
    /**
     * The what codes and the id in arg1 must match the values ImScriptSandbox uses.
     */
    static final int RUN = 1;
    static final int CANCEL = 2;
    static final int RESULT = 3;
    /**
     * Longer than the runtime's own 800 ms budget, so the watchdog acts only when the in-script
     * limits fail to stop a run.
     */
    static final long HARD_TIMEOUT_MS = 2_000;

    private HandlerThread workerThread;
    private Handler worker;
    private ScheduledExecutorService watchdog;
    private Messenger inbox;
    private final AtomicReference<Message> active = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("im-script-evaluation");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        watchdog = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "im-script-watchdog"));
        inbox = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == CANCEL) {
                Message current = active.get();
                // The whole service process is killed, never just the evaluator thread.
                if (current != null && current.arg1 == message.arg1) Process.killProcess(Process.myPid());
                return true;
            }
            if (message.what != RUN || message.replyTo == null) return true;
            // Copied because the looper recycles the original message once this handler returns.
            Message request = Message.obtain(message);
            // Only one evaluation runs at a time.
            if (!active.compareAndSet(null, request)) {
                // A RUN arriving while another is active gets an immediate busy error.
                reply(request, null, "script sandbox is busy");
                request.recycle();
                return true;
            }
            // Kills the process only if the evaluation is still active when the timer fires.
            ScheduledFuture<?> timeout = watchdog.schedule(() -> {
                if (active.compareAndSet(request, null)) Process.killProcess(Process.myPid());
            }, HARD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            worker.post(() -> evaluate(request, timeout));
            return true;
        }));
    }

    private void evaluate(Message request, ScheduledFuture<?> timeout) {
        String result = null;
        String error = null;
        try {
            Bundle data = request.getData();
            result = ImScriptRuntime.run(data.getString("source"), data.getString("input"));
        } catch (ImScriptRuntime.ScriptFailure failure) {
            error = failure.getMessage();
        } catch (VirtualMachineError fatal) {
            // Do not keep running beside a broken VM.
            Process.killProcess(Process.myPid());
            return;
        } catch (Throwable unexpected) {
            // Report any other fault as an opaque failure.
            error = "script sandbox failed (" + unexpected.getClass().getSimpleName() + ")";
        } finally {
            // Passing false avoids interrupting the watchdog thread if it is already running the
            // kill check.
            timeout.cancel(false);
        }
        // Replies only if the watchdog has not already claimed the request.
        if (active.compareAndSet(request, null)) reply(request, result, error);
        request.recycle();
    }

    /**
     * Sends exactly one of result or error. A RemoteException, raised when the client has gone
     * away, is ignored.
     */
    private static void reply(Message request, String result, String error) {
        Message message = Message.obtain(null, RESULT, request.arg1, 0);
        Bundle data = new Bundle();
        if (error == null) data.putString("result", result);
        else data.putString("error", error);
        message.setData(data);
        try { request.replyTo.send(message); }
        catch (RemoteException ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) { return inbox.getBinder(); }

    /**
     * An active evaluation cannot be stopped any other way, so the process is killed before the
     * threads are shut down.
     */
    @Override
    public void onDestroy() {
        // Never leave an evaluation running after the service is destroyed.
        if (active.get() != null) Process.killProcess(Process.myPid());
        watchdog.shutdownNow();
        workerThread.quitSafely();
        super.onDestroy();
    }
}
