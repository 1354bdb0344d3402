/*
 * Declares one callback, action, which takes an action code, an id and two int arguments.
 */
package org.valrevo.app.untangle;

public interface UiCallback {
    void action(int action, int id, int arg1, int arg2);
}
