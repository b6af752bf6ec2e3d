package com.dradanor;

/**
 * This interface represents an entity to provide progress data
 * to progress form. This data have to be measured in percents.
 *
 */
public interface ProgressSource {
	/**
	 * Returns the progress value, in percents.
	 * @return progress value
	 */
	public int getValue();

	/**
	 * Resets the entire progress, e.g. do restart.
	 */
	public void refresh();

	/**
	 * Cancels all procedure.
	 */
	public void cancel();
}
