/*
 * Receives the id given to a UiAnimation and, from UiAnimation.update, its finished target cut to
 * an int.
 */
package org.valrevo.app.untangle;

public interface UiAnimationCallback {
    void state(int id, int state);
}
