/*
 * Interface for objects that return a String label from getLabel.
 */
package com.lorvitro.android.core;

public interface Labeled {
	public String getLabel();
}
