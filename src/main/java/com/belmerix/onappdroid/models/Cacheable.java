/*
 * Marker type for values CacheManager stores; it adds nothing to Serializable.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public interface Cacheable extends Serializable {
}
