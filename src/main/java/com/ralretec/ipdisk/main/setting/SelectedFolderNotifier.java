/*
 * Callback for reporting a chosen folder, by string or by row index.
 */
package com.ralretec.ipdisk.main.setting;

public interface SelectedFolderNotifier {

	void SelectedIndex(String sui);

	void SelectedIndex(int i);

}
