/*
 * Contract for a holder whose single Object value can be read and replaced.
 */
package com.belmerix.onappdroid.util;

public interface Mutable {

	public Object getValue();

	public void setValue(Object value);

}
