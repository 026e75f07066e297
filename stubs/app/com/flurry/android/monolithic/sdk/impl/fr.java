/*
 * Plain stand-in for a type of the Flurry analytics SDK, which no package registry serves:
 * an entry that writes itself to a stream writer (used by ha).
 */
package com.flurry.android.monolithic.sdk.impl;

interface fr {
    void a(fq streamWriter) throws Exception;
}
