/*
 * Calls ImScriptRuntime.run directly with source and input as strings, checking one normal observe
 * call and then the exact message of each refusal, from bad source or input, through runaway or
 * failing scripts, to output that is not plain JSON.
 */
package com.alviza.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ImScriptRuntimeTest {
    @Test
    public void observeComputesItsResultFromTheInput() throws Exception {
        String output = ImScriptRuntime.run(
                "function observe(input) {\n"
                        + "  var total = 0;\n"
                        + "  input.items.forEach(function (item) { total += item; });\n"
                        + "  return { who: input.name.toUpperCase(), total: total, doubled: input.items.map(function (x) { return x * 2; }) };\n"
                        + "}",
                "{\"name\":\"ada\",\"items\":[1,2,3.5]}");
        // Worked numbers: total is 1 + 2 + 3.5 = 6.5, and doubling gives 2, 4, 7, where 3.5 * 2
        // comes out as 7, not 7.0.
        assertEquals("{\"who\":\"ADA\",\"total\":6.5,\"doubled\":[2,4,7]}", output);
    }

    @Test
    public void refusesBadRequestsScriptsAndResults() {
        String observe = "function observe(input) { return {}; }";
        assertFailure("script source is empty or too large", "  ", "{}");
        StringBuilder deep = new StringBuilder("{\"a\":");
        // The outer object is one level, so MAX_DEPTH brackets make MAX_DEPTH + 1 levels; the text
        // is never closed, yet the depth message is the one expected.
        for (int i = 0; i < ImScriptRuntime.MAX_DEPTH; i++) deep.append('[');
        assertFailure("script input is nested too deeply", observe, deep.toString());
        // Brackets inside strings do not count towards the depth.
        assertFailure("observe must return a JSON object", "function observe(input) { return 1; }",
                "{\"a\":\"" + "[".repeat(ImScriptRuntime.MAX_DEPTH + 1) + "\"}");
        assertFailure("script input must be a JSON object", observe, "[1,2]");
        assertFailure("script must define function observe(input)", "var x = 1;", "{}");
        // The endless loop ends on the budget, and the message names the function where it
        // stopped.
        assertFailure("script exceeded its time or instruction budget at script_observe",
                "function observe(input) { while (true) {} }", "{}");
        // Reaching java.lang.System from the script fails as an EcmaError, so the script cannot
        // call host classes this way.
        assertFailure("script failed at script_observe (EcmaError)",
                "function observe(input) { return { now: java.lang.System.currentTimeMillis() }; }", "{}");
        assertFailure("script output contains a cycle",
                "function observe(input) { var a = {}; a.self = a; return a; }", "{}");
        assertFailure("script output contains a non-finite number",
                "function observe(input) { return { x: 1 / 0 }; }", "{}");
        // An array hole is not a JSON value, even though the other elements are.
        assertFailure("script output must contain only JSON values",
                "function observe(input) { return { holes: [1, , 2] }; }", "{}");
        // Setting length to 100000 creates a sparse array whose length is over the output limit.
        assertFailure("script output array is too large",
                "function observe(input) { var a = []; a.length = 100000; return { a: a }; }", "{}");
    }

    /**
     * Passes only when run throws ScriptFailure with exactly this message; any other exception
     * propagates and fails the test.
     */
    private static void assertFailure(String message, String source, String input) {
        try {
            ImScriptRuntime.run(source, input);
            fail("expected failure: " + message);
        } catch (ImScriptRuntime.ScriptFailure failure) {
            assertEquals(message, failure.getMessage());
        }
    }
}
