/*
 * Keeps DialogActions in insertion order. getActionTitles gives their titles in that same order,
 * and onClick(which) runs the action at that index.
 */
package com.belmerix.onappdroid.util;

import java.util.ArrayList;
import java.util.List;

public class DialogActionList {

	private List<DialogAction> actions;

	public DialogActionList() {
		actions = new ArrayList<DialogAction>();
	}

	public void addAction(DialogAction action) {
		actions.add(action);
	}

	public String[] getActionTitles() {
		List<String> titles = new ArrayList<String>();
		for (DialogAction action : actions) {
			titles.add(action.getTitle());
		}
		return titles.toArray(new String[titles.size()]);
	}

	public void onClick(int which) {
		// An index outside 0..size()-1 throws from the list instead of being ignored.
		actions.get(which).commitAction();
	}

	public int size() {
		return actions.size();
	}

}
