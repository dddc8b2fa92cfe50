/*
 * Callback for a fragment to react to the back key, returning a boolean.
 */
package net.valvato.framework.ui.listener;

public interface OnFragmentKeyDownListener {
	boolean onBackKeyDown();
}
