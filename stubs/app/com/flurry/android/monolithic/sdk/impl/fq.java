/*
 * Plain stand-in for a type of the Flurry analytics SDK, which no package registry serves:
 * the stream writer that entries write their keys to.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.io.DataOutputStream;
import java.io.IOException;

class fq {
    final DataOutputStream out;

    fq(DataOutputStream out) {
        this.out = out;
    }

    void a(String key) throws IOException {
        out.writeUTF(key);
    }
}
