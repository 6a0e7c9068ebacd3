/*
 * Client that sends a script and its input to ImScriptService and blocks until the reply arrives,
 * handling one request at a time. run validates locally, claims the single active slot, gets or
 * creates a Binding through acquireBinding, and waits for the connection. It then sends a RUN
 * message tagged with the request id and waits on the request's latch until a matching RESULT
 * arrives on the im-script-ipc thread or a failure is pushed in. The binding callbacks, close and
 * run share bindingLock, the active slot and the closed flag. Failures after the slot is claimed
 * cancel the remote work and drop the binding, so the next run binds afresh.
 */
package com.alviza.computer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Background-thread client for the isolated script service.
 */
public final class ImScriptSandbox implements AutoCloseable {
    public static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }

    /**
     * How long run waits for onServiceConnected or a binding failure.
     */
    private static final long STARTUP_TIMEOUT_MS = 12_000;
    /**
     * 2,000 + 2,500 = 4,500 ms, longer than the service's own watchdog, so a runaway script is
     * normally stopped on the service side first.
     */
    private static final long RESPONSE_TIMEOUT_MS = ImScriptService.HARD_TIMEOUT_MS + 2_500;
    /**
     * Static, so ids stay distinct across instances, and a late reply to an earlier request never
     * matches a newer one.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Context context;
    private final HandlerThread callbacks;
    private final Looper replyLooper;
    /**
     * Holds at most one in-flight request; close and the binding callbacks reach it through this
     * reference.
     */
    private final AtomicReference<Request> active = new AtomicReference<>();
    private final Object bindingLock = new Object();
    /**
     * Guarded by bindingLock. It is reused across runs as long as its error stays null.
     */
    private Binding binding;
    private volatile boolean closed;

    /**
     * Keeps the application context so the binding is not tied to a shorter-lived caller. Replies
     * are handled on the im-script-ipc thread started here.
     */
    public ImScriptSandbox(Context context) {
        this.context = context.getApplicationContext();
        callbacks = new HandlerThread("im-script-ipc");
        callbacks.start();
        replyLooper = callbacks.getLooper();
    }

    /**
     * May block for up to 12 s waiting for the connection plus 4.5 s waiting for the reply, so it
     * refuses to run on the main thread. new JSONObject can also throw if the returned text is not
     * a JSON object.
     */
    public JSONObject run(String source, JSONObject input) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Failure("script sandbox must run on a background thread");
        }
        // A null input becomes a null payload, which validateRequest rejects as missing.
        String payload = input == null ? null : input.toString();
        ImScriptRuntime.validateRequest(source, payload);

        Request request = new Request();
        // A second concurrent call fails at once instead of queueing.
        if (!active.compareAndSet(null, request)) throw new Failure("script sandbox is busy");
        Binding binding = null;
        try {
            binding = acquireBinding();
            // ready is counted down both on connection and on any failure, so error and remote
            // must be checked after the wait.
            if (!binding.ready.await(STARTUP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new Failure("script sandbox startup timed out before service connection");
            }
            if (closed) throw new Failure("script sandbox is closed");
            if (binding.error != null) throw new Failure(binding.error);
            // Copied into the request so that cancel, close and the catch clauses can reach the
            // same service.
            request.remote = binding.remote;
            if (request.remote == null) throw new Failure("script sandbox has no service connection");

            // arg1 carries the request id, which the service echoes in its RESULT.
            Message message = Message.obtain(null, ImScriptService.RUN, request.id, 0);
            Bundle data = new Bundle();
            data.putString("source", source);
            data.putString("input", payload);
            message.setData(data);
            message.replyTo = request.replies;
            request.remote.send(message);
            // close() may have raced with the send above; stop the dispatched work.
            if (closed) {
                request.cancel();
                throw new Failure("script sandbox is closed");
            }
            if (!request.done.await(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new Failure("script sandbox response timed out after dispatch");
            }
            if (request.error != null) throw new Failure(request.error);
            // A null output with no error counts as a broken reply. The length limit is the same
            // one the runtime enforces.
            if (request.output == null || request.output.length() > ImScriptRuntime.MAX_OUTPUT_CHARS) {
                throw new Failure("invalid script sandbox response");
            }
            return new JSONObject(request.output);
        } catch (InterruptedException error) {
            request.cancel();
            releaseBinding(binding);
            Thread.currentThread().interrupt();
            throw error;
        } catch (RemoteException error) {
            releaseBinding(binding);
            throw new Failure("script sandbox disconnected during dispatch");
        } catch (Exception error) {
            request.cancel();
            releaseBinding(binding);
            throw error;
        } finally {
            // Frees the slot only if it still holds this request.
            active.compareAndSet(request, null);
        }
    }

    /**
     * Returns the current binding while it has no error; otherwise it unbinds the old one and
     * starts a new bind. A bind failure is recorded through failed, which also releases ready, so
     * run reports it right after its wait.
     */
    private Binding acquireBinding() throws Failure {
        synchronized (bindingLock) {
            if (closed) throw new Failure("script sandbox is closed");
            if (binding != null && binding.error == null) return binding;
            releaseBinding(binding);
            binding = new Binding();
            // bindService can throw as well as return false.
            try {
                binding.bound = context.bindService(new Intent(context, ImScriptService.class),
                        binding, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException error) {
                binding.failed("script sandbox bind failed ("
                        + error.getClass().getSimpleName() + ")");
            }
            if (!binding.bound) binding.failed("could not bind script sandbox");
            return binding;
        }
    }

    /**
     * Reentrant on bindingLock, so it can be called from acquireBinding and close while they hold
     * the lock. It clears the field only if value is still the current binding, and an
     * IllegalArgumentException from unbindService is ignored.
     */
    private void releaseBinding(Binding value) {
        if (value == null) return;
        synchronized (bindingLock) {
            if (binding == value) binding = null;
            if (value.bound) {
                value.bound = false;
                try { context.unbindService(value); } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    @Override
    public void close() {
        // Set first, so run and onServiceConnected see it even while the steps below are still in
        // progress.
        closed = true;
        Request request = active.get();
        if (request != null) {
            request.cancel();
            // Wakes a run that is waiting on done, with this message as its error.
            request.fail("script sandbox is closed");
        }
        synchronized (bindingLock) {
            if (binding != null) {
                binding.failed("script sandbox is closed");
                releaseBinding(binding);
            }
        }
        // After this the reply thread stops, so no further replies are delivered to this instance.
        callbacks.quitSafely();
    }

    /**
     * Its reply handler runs on the im-script-ipc thread. completed makes sure only the first of a
     * reply or fail sets the fields and releases done.
     */
    private final class Request {
        final int id = IDS.incrementAndGet();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean();
        final Messenger replies = new Messenger(new Handler(replyLooper, message -> {
            // Ignores other message types and other ids. For example, a late reply for timed-out
            // request 4 is dropped while request 5 waits.
            if (message.what != ImScriptService.RESULT || message.arg1 != id) return true;
            if (!completed.compareAndSet(false, true)) return true;
            Bundle data = message.getData();
            error = data.getString("error");
            output = data.getString("result");
            done.countDown();
            return true;
        }));
        volatile String error;
        volatile String output;
        volatile Messenger remote;

        void fail(String message) {
            if (completed.compareAndSet(false, true)) {
                error = message;
                done.countDown();
            }
        }

        /**
         * Does nothing before remote is set or after a result has been recorded.
         */
        void cancel() {
            Messenger value = remote;
            if (value != null && !completed.get()) {
                try { value.send(Message.obtain(null, ImScriptService.CANCEL, id, 0)); }
                catch (RemoteException ignored) {}
            }
        }
    }

    /**
     * Connection callbacks can report failure at any time. failed passes the failure on to the
     * active request only while this is still the current binding.
     */
    private final class Binding implements ServiceConnection {
        final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Read and written under bindingLock, in acquireBinding and releaseBinding.
         */
        boolean bound;
        volatile Messenger remote;
        volatile String error;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection may still arrive after close().
            if (closed) {
                failed("script sandbox is closed");
                return;
            }
            remote = new Messenger(service);
            ready.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            failed("script sandbox stopped or exceeded its resource budget");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            failed("script sandbox binding died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            failed("script sandbox refused binding");
        }

        /**
         * Releases ready so a waiting run wakes, and clears remote so it is no longer used for
         * sends.
         */
        void failed(String message) {
            error = message;
            remote = null;
            ready.countDown();
            synchronized (bindingLock) {
                if (binding == this) {
                    Request request = active.get();
                    if (request != null) request.fail(message);
                }
            }
        }
    }
}
