/*
 * Runs a script's observe function on one JSON object inside a Rhino interpreter and returns the
 * result as compact JSON text. run first checks size and nesting with validateRequest.
 * BudgetFactory then builds a BudgetContext that counts interpreted instructions and carries a
 * wall-clock deadline, and both the factory's instruction callback and explicit check calls throw
 * BudgetExceeded once a limit is passed or the thread is interrupted. Inside that context the
 * input is parsed by the scope's own JSON.parse, the source is evaluated, observe is called, and
 * JsonWriter serialises the returned object under size, value-count, depth and cycle limits. Every
 * handled failure leaves run as a ScriptFailure whose message names the stage that was reached.
 */
package com.alviza.computer;

import java.util.IdentityHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * Evaluates untrusted script observers with Rhino's interpreter and no host API.
 */
public final class ImScriptRuntime {
    /**
     * The char limits are compared with String.length, so they count UTF-16 code units rather than
     * code points.
     */
    public static final int MAX_SOURCE_CHARS = 32 * 1024;
    public static final int MAX_INPUT_CHARS = 192 * 1024;
    public static final int MAX_OUTPUT_CHARS = 64 * 1024;
    /**
     * Rhino reports instructions in batches of OBSERVER_INTERVAL, so a run can go up to one batch
     * past this count before it is stopped.
     */
    public static final int MAX_INSTRUCTIONS = 300_000;
    public static final int MAX_OUTPUT_VALUES = 8_192;
    /**
     * Measured from the moment the BudgetContext is built, so it covers setup, parsing, compiling,
     * the observe call and output writing together: 800 ms is 800,000,000 ns.
     */
    public static final long MAX_RUNTIME_MS = 800;
    /**
     * Shared by the input bracket check in validateRequest and by the depth check in JsonWriter.
     */
    public static final int MAX_DEPTH = 32;

    /**
     * Instruction count between calls to observeInstructionCount.
     */
    private static final int OBSERVER_INTERVAL = 1_000;

    private ImScriptRuntime() {}

    /**
     * This is the only checked exception run throws. Its message is built from fixed text, the
     * stage name and an exception class name, and never includes the script's own error text.
     */
    public static final class ScriptFailure extends Exception {
        ScriptFailure(String message) { super(message); }
    }

    /**
     * Unchecked, so it can be thrown from the lambda and from the WrapFactory override. run
     * catches it before the general RuntimeException clause so that its fixed message is passed on
     * unchanged.
     */
    private static final class Rejected extends RuntimeException {
        Rejected(String message) { super(message); }
    }

    /**
     * Has no message. run catches it first and reports only the stage that was reached.
     */
    private static final class BudgetExceeded extends Error {}

    /**
     * Returns the JSON text of observe's result or throws ScriptFailure. The lambda runs in a
     * Rhino context made by BudgetFactory, and the cast to BudgetContext relies on that.
     */
    public static String run(String source, String inputJson) throws ScriptFailure {
        validateRequest(source, inputJson);
        BudgetFactory factory = new BudgetFactory();
        // A one-element array, so the lambda can update the stage and the catch clauses can read
        // the last value set. For example, a timeout inside observe is reported as "... at
        // script_observe".
        String[] stage = new String[] { "context_setup" };
        try {
            return factory.call(cx -> {
                BudgetContext context = (BudgetContext) cx;
                stage[0] = "safe_globals";
                // Sets up the standard JavaScript objects. The loop below then deletes whichever
                // of the listed names the scope defines; deleting an absent name does nothing.
                ScriptableObject scope = cx.initSafeStandardObjects();
                // Remove Java access and shell globals from the observer scope.
                for (String hidden : new String[] {
                        "Packages", "java", "javax", "org", "com", "edu", "net", "JavaAdapter",
                        "JavaImporter", "getClass", "importClass", "importPackage",
                        "load", "quit" }) {
                    scope.delete(hidden);
                }

                // Uses the scope's own JSON.parse, so the input becomes native script objects and
                // arrays rather than wrapped Java values.
                Scriptable jsonLibrary = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
                Function parse = (Function) ScriptableObject.getProperty(jsonLibrary, "parse");
                stage[0] = "input_json";
                // Malformed JSON raises a Rhino runtime error here, and the RuntimeException
                // clause reports it with the stage input_json.
                Object input = parse.call(cx, scope, jsonLibrary, new Object[] { inputJson });
                // Input such as "[1]" or "3" passes validateRequest but is rejected here, because
                // observe must receive an object.
                if (!(input instanceof NativeObject)) {
                    throw new Rejected("script input must be a JSON object");
                }

                stage[0] = "script_compile";
                // Top-level statements in the source also run here, under the same instruction and
                // time budget.
                cx.evaluateString(scope, source, "observe.js", 1, null);
                Object observeValue = ScriptableObject.getProperty(scope, "observe");
                if (!(observeValue instanceof Function)) {
                    throw new Rejected("script must define function observe(input)");
                }
                stage[0] = "script_observe";
                // The scope serves as both the call scope and the this value.
                Object result = ((Function) observeValue).call(cx, scope, scope,
                        new Object[] { input });
                // The observer fires only every OBSERVER_INTERVAL instructions, so this catches
                // any overrun since its last callback before the result is used.
                context.check();
                // An array, string or number returned by observe is rejected here.
                if (!(result instanceof NativeObject)) {
                    throw new Rejected("observe must return a JSON object");
                }
                stage[0] = "output_json";
                JsonWriter writer = new JsonWriter(context);
                writer.value(result, 0);
                // The writer checks the budget once per value it writes; this final check covers
                // the time spent after the last value.
                context.check();
                return writer.out.toString();
            });
        } catch (BudgetExceeded error) {
            throw new ScriptFailure("script exceeded its time or instruction budget at " + stage[0]);
        } catch (Rejected error) {
            throw new ScriptFailure(error.getMessage());
        } catch (StackOverflowError error) {
            throw new ScriptFailure("script exceeded its stack budget");
        } catch (RuntimeException error) {
            throw new ScriptFailure("script failed at " + stage[0] + " ("
                    + error.getClass().getSimpleName() + ")");
        } catch (LinkageError error) {
            throw new ScriptFailure("script runtime linkage failed at " + stage[0] + " ("
                    + error.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Public so the client can reject requests before sending them. It does not parse the input;
     * it only counts brackets, skipping those inside strings. For example, {"a":"[[["} reaches
     * depth 1, and the 33rd nested opener fails the check.
     */
    public static void validateRequest(String source, String inputJson) throws ScriptFailure {
        // A source made only of whitespace counts as empty.
        if (source == null || source.length() > MAX_SOURCE_CHARS || source.trim().isEmpty()) {
            throw new ScriptFailure("script source is empty or too large");
        }
        if (inputJson == null || inputJson.length() > MAX_INPUT_CHARS) {
            throw new ScriptFailure("script input is missing or too large");
        }

        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = 0; i < inputJson.length(); i++) {
            char character = inputJson.charAt(i);
            if (inString) {
                // The character after a backslash is skipped, so \" does not end the string.
                if (escaped) escaped = false;
                else if (character == '\\') escaped = true;
                else if (character == '"') inString = false;
            } else if (character == '"') {
                inString = true;
            } else if (character == '{' || character == '[') {
                if (++depth > MAX_DEPTH) throw new ScriptFailure("script input is nested too deeply");
            } else if (character == '}' || character == ']') {
                depth--;
            }
        }
    }

    /**
     * Sets up every context it makes with interpreter mode, the instruction observer, a stack cap
     * and no Java access.
     */
    private static final class BudgetFactory extends ContextFactory {
        @Override
        protected Context makeContext() {
            BudgetContext context = new BudgetContext(this);
            // Level -1 forces the interpreter, which Rhino requires before it will report
            // instruction counts.
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            context.setInstructionObserverThreshold(OBSERVER_INTERVAL);
            // Caps nested interpreted calls at 128 frames.
            context.setMaximumInterpreterStackDepth(128);
            // Deny every Java class and every host object.
            context.setClassShutter(className -> false);
            // Any Java object that Rhino would wrap for the script triggers Rejected instead of
            // being exposed.
            context.setWrapFactory(new WrapFactory() {
                @Override
                public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
                                                   Object javaObject, Class<?> staticType) {
                    throw new Rejected("host objects are forbidden");
                }
            });
            return context;
        }

        @Override
        protected boolean hasFeature(Context context, int feature) {
            // These two features are always reported as off; every other feature uses Rhino's
            // default.
            if (feature == Context.FEATURE_ENHANCED_JAVA_ACCESS
                    || feature == Context.FEATURE_E4X) {
                return false;
            }
            return super.hasFeature(context, feature);
        }

        /**
         * Called with the number of instructions run since the last call. The count is added up
         * and checked against both limits.
         */
        @Override
        protected void observeInstructionCount(Context context, int instructions) {
            BudgetContext budget = (BudgetContext) context;
            budget.instructions += instructions;
            budget.check();
        }
    }

    /**
     * Each context holds its own count and a deadline fixed when it is constructed.
     */
    private static final class BudgetContext extends Context {
        long instructions;
        final long deadline = System.nanoTime() + MAX_RUNTIME_MS * 1_000_000L;

        BudgetContext(ContextFactory factory) { super(factory); }

        /**
         * A thread interrupt also stops the script, through the same Error path as an overrun.
         */
        void check() {
            if (instructions > MAX_INSTRUCTIONS || System.nanoTime() > deadline
                    || Thread.currentThread().isInterrupted()) {
                throw new BudgetExceeded();
            }
        }
    }

    /**
     * Serialises native objects and arrays to JSON. ancestors holds the containers on the current
     * path, and values counts every value written so far.
     */
    private static final class JsonWriter {
        final StringBuilder out = new StringBuilder();
        final IdentityHashMap<Object, Boolean> ancestors = new IdentityHashMap<>();
        final BudgetContext budget;
        int values;

        JsonWriter(BudgetContext budget) { this.budget = budget; }

        /**
         * Checks the length before every character, so the output never grows past
         * MAX_OUTPUT_CHARS.
         */
        void append(char character) {
            if (out.length() >= MAX_OUTPUT_CHARS) throw new Rejected("script output is too large");
            out.append(character);
        }

        /**
         * Written as a subtraction, so the check compares against the room left.
         */
        void literal(String text) {
            if (text.length() > MAX_OUTPUT_CHARS - out.length()) {
                throw new Rejected("script output is too large");
            }
            out.append(text);
        }

        /**
         * The first check covers only the raw length. Escapes add characters, for example a quote
         * becomes two, so append still checks each character as it goes.
         */
        void string(CharSequence text) {
            if (text.length() > MAX_OUTPUT_CHARS - out.length()) {
                throw new Rejected("script output is too large");
            }
            append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    append('\\');
                    append(c);
                } else if (c < 0x20 || Character.isSurrogate(c)) {
                    literal("\\u");
                    for (int shift = 12; shift >= 0; shift -= 4) {
                        append("0123456789abcdef".charAt((c >> shift) & 15));
                    }
                } else {
                    append(c);
                }
            }
            append('"');
        }

        /**
         * Each call counts one value, containers included, while keys are not counted. The
         * top-level value has depth 0, so a value inside 33 nested containers fails.
         */
        void value(Object value, int depth) {
            budget.check();
            if (++values > MAX_OUTPUT_VALUES || depth > MAX_DEPTH) {
                throw new Rejected("script output exceeds structural limits");
            }
            if (value == null) {
                literal("null");
            } else if (value instanceof CharSequence) {
                string((CharSequence) value);
            } else if (value instanceof Boolean) {
                literal(value.toString());
            } else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (Double.isNaN(number) || Double.isInfinite(number)) {
                    throw new Rejected("script output contains a non-finite number");
                }
                // Context.toString uses JavaScript number formatting, so 1.0 is written as 1 and
                // 0.5 as 0.5.
                literal(Context.toString(value));
            } else if (value instanceof NativeObject || value instanceof NativeArray) {
                // put returns non-null only if this container is already on the current path. It
                // is removed again after writing, so the same object appearing under two siblings
                // is written twice, and only a true cycle is rejected.
                if (ancestors.put(value, Boolean.TRUE) != null) {
                    throw new Rejected("script output contains a cycle");
                }
                Scriptable object = (Scriptable) value;
                if (value instanceof NativeArray) {
                    // Checked before anything is written. For example, with 100 values already
                    // written, any length over 8,092 is rejected. A missing index returns Rhino's
                    // NOT_FOUND tag, which falls through to the last branch, so sparse arrays are
                    // rejected, as are undefined values.
                    long length = ((NativeArray) value).getLength();
                    if (length > MAX_OUTPUT_VALUES - values) {
                        throw new Rejected("script output array is too large");
                    }
                    append('[');
                    for (int i = 0; i < length; i++) {
                        if (i != 0) append(',');
                        value(ScriptableObject.getProperty(object, i), depth + 1);
                    }
                    append(']');
                } else {
                    Object[] ids = object.getIds();
                    if (ids.length > MAX_OUTPUT_VALUES - values) {
                        throw new Rejected("script output object is too large");
                    }
                    append('{');
                    for (int i = 0; i < ids.length; i++) {
                        Object id = ids[i];
                        // Keys that are neither String nor Integer are rejected.
                        if (!(id instanceof String) && !(id instanceof Integer)) {
                            throw new Rejected("script output has a non-JSON key");
                        }
                        if (i != 0) append(',');
                        // Integer keys are written as quoted strings, so 3 becomes "3".
                        string(id.toString());
                        append(':');
                        value(id instanceof Integer ? ScriptableObject.getProperty(object, (Integer) id)
                                : ScriptableObject.getProperty(object, (String) id), depth + 1);
                    }
                    append('}');
                }
                ancestors.remove(value);
            } else {
                throw new Rejected("script output must contain only JSON values");
            }
        }
    }
}
