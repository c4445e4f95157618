/*
 * Callbacks for a switch changing state, one method per state.
 */
package com.renraro.shoplys.utils.listeners;

public interface ListenerSwitchButtonState {
    public void onSwitchedOn();
    public void onSwitchedOff();
}
