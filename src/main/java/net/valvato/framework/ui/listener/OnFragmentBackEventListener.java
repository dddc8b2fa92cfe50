/*
 * Callback for a fragment to handle a back event, returning a boolean.
 */
package net.valvato.framework.ui.listener;

public interface OnFragmentBackEventListener
{
    boolean onBackEvent();
}
