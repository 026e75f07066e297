/*
 * Plain stand-in for a type of the Flurry analytics SDK, which no package registry serves:
 * the owner of key/value entries; it keeps the values it is handed in memory and sends nothing.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;
import java.util.Map;

class gz {
    final Map<String, Object> values = new HashMap<String, Object>();

    static void access$2400(gz owner, fq streamWriter, String key) throws Exception {
        streamWriter.a(key);
    }

    void a(String key, Object value) {
        values.put(key, value);
    }
}
