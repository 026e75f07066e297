/*
 * Captures an owner, a key and a long. Its a(fq) passes the writer and key to a static owner
 * helper, then calls the owner's a with the key and the boxed value.
 */
package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz c;
    final String a;
    final long b;

    ha(gz owner, String key, long value) {
        this.c = owner;
        this.a = key;
        this.b = value;
    }

    @Override
    public void a(fq streamWriter) throws Exception {
        gz.access$2400(this.c, streamWriter, this.a);
        this.c.a(this.a, Long.valueOf(this.b));
    }
}
