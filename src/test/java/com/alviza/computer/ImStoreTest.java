/*
 * Checks ImStore state kept by kind and id. Kinds stay apart, list returns rows oldest write first
 * up to its limit, an overwrite keeps a single row but moves it to the newest write, and remove
 * and clear affect only what they name.
 */
package com.alviza.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImStoreTest {
    @Test
    public void keepsStateByKindAndId() throws Exception {
        ImStore store = new ImStore(RuntimeEnvironment.getApplication());
        store.put("chat", "b", new JSONObject().put("text", "first"));
        // The short sleeps space the writes apart so that each write comes after the one before.
        Thread.sleep(2);
        store.put("chat", "a", new JSONObject().put("text", "second"));
        Thread.sleep(2);
        store.put("chat", "c", new JSONObject().put("text", "third"));
        store.put("contact", "a", new JSONObject().put("name", "Ada"));

        assertEquals("Ada", store.get("contact", "a").getString("name"));
        assertEquals("second", store.get("chat", "a").getString("text"));
        assertNull(store.get("chat", "missing"));
        assertEquals(3, store.count("chat"));
        // A limit of 2 out of 3 rows gives b then a, in write order rather than id order, since
        // ids were written b, a, c.
        assertEquals("[{\"text\":\"first\"},{\"text\":\"second\"}]", store.list("chat", 2).toString());

        // An overwrite keeps one row and moves it to the newest write.
        Thread.sleep(2);
        store.put("chat", "b", new JSONObject().put("text", "edited"));
        // Overwriting b does not add a row, so the count stays 3.
        assertEquals(3, store.count("chat"));
        assertEquals("[{\"text\":\"second\"},{\"text\":\"third\"},{\"text\":\"edited\"}]",
                store.list("chat", 10).toString());

        store.remove("chat", "a");
        assertNull(store.get("chat", "a"));
        store.clear("chat");
        assertEquals(0, store.count("chat"));
        // Clearing chat left the contact row in place.
        assertEquals(1, store.count("contact"));
    }
}
