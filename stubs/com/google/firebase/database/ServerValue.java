// Stand-in for the Firebase Realtime Database API (ServerValue), in-memory, for this project.
// The marker is replaced by System.currentTimeMillis() when written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
