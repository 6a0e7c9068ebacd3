/*
 * Runs the observer script file named by the script property with the JSON object in the input
 * property (an empty object by default), and prints the returned object indented two spaces or the
 * failure message.
 */
package com.alviza.computer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one observer script through the sandbox service and prints its result:
 * mvn -B -q test -Dtest=ImScriptExample -Dscript=FILE -Dinput=JSON
 */
@RunWith(RobolectricTestRunner.class)
public class ImScriptExample {
    @Test
    public void run() throws Exception {
        String source = new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), "UTF-8");
        JSONObject input = new JSONObject(System.getProperty("input", "{}"));
        // The service binding has to be registered before the sandbox is created, or there is
        // nothing for it to bind to.
        ImScriptHost.startService(RuntimeEnvironment.getApplication());
        ImScriptSandbox sandbox = new ImScriptSandbox(RuntimeEnvironment.getApplication());
        try {
            // The call goes off the main thread because the sandbox refuses the main thread, and
            // the helper keeps turning the main looper while it waits.
            System.out.println(ImScriptHost.callOffMainThread(() -> sandbox.run(source, input)).toString(2));
        } catch (ImScriptSandbox.Failure | ImScriptRuntime.ScriptFailure failure) {
            System.out.println("failed: " + failure.getMessage());
        } finally {
            // In finally, so the sandbox is closed whether the script succeeded or failed.
            sandbox.close();
        }
    }
}
