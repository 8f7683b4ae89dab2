/*
 * Declares a callback that reports a list position's checked state.
 */
package com.motorola.blur.tasks;

public interface CheckedStatus {
    public void setItemCheckedStatus(int listPosition, boolean checkedStatus);
}
