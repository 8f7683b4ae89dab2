/*
 * Callback for pushing tag, completion and mode settings into a task list.
 */
package com.motorola.blur.tasks;

public interface OnTaskListUpdate {
	void setTagInfo(int tagId, String tagName);
	void setComplete(boolean complete);
	void setMode(int mode);

}
