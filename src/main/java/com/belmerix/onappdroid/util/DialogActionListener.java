/*
 * No-argument callback that DialogAction.commitAction runs when its entry is chosen.
 */
package com.belmerix.onappdroid.util;

public interface DialogActionListener {
	public void onClick();
}
