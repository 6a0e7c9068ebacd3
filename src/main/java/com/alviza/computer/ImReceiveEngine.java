package com.alviza.computer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds the repository contract through which received IM state is kept by kind and id. */
public final class ImReceiveEngine {
    /** Storage for received IM state. ImStore keeps it in SQLite. */
    public interface Repository {
        JSONObject get(String kind, String id);

        /**
         * Writing an existing kind and id replaces that row and makes it the newest write, as
         * ImStoreTest checks.
         */
        void put(String kind, String id, JSONObject value);

        void remove(String kind, String id);

        /** Rows of one kind, oldest write first, at most limit of them. */
        JSONArray list(String kind, int limit);

        int count(String kind);
    }
}
