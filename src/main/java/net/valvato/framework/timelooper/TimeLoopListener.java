/*
 * Callback with a single no-argument method, onAlarm, for code that wants to be notified.
 */
package net.valvato.framework.timelooper;

public interface TimeLoopListener {
	public void onAlarm();
}
