/*
 * Exposes an integer mode for a task list through one getter.
 */
package com.motorola.blur.tasks;

public interface TaskListMode {

    public int getMode();

}
