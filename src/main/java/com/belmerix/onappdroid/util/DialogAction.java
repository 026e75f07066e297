/*
 * Pairs a display title with a listener; commitAction runs the listener.
 */
package com.belmerix.onappdroid.util;

public class DialogAction {
	private String title;
	private DialogActionListener listener;

	public DialogAction(String title, DialogActionListener listener) {
		this.title = title;
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public void commitAction() {
		listener.onClick();
	}
}
