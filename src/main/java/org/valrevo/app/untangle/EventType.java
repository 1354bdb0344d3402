package org.valrevo.app.untangle;

/**
 * Events that the game and the activity send to the menu through MenuCallback.event.
 */
public enum EventType {
    ET_GAME_HIDE,
    ET_GAME_END,
    ET_GAME_REM_VERTEX_UNCHECKED,
    ET_GAME_REM_LINE_UNCHECKED,
    ET_AD_FAILED_VIEW,
    ET_AD_OK_VIEW,
    /**
     * ET_AD_REWARDED carries the coins earned, and ET_AD_REDRAW_COINS carries 0.
     */
    ET_AD_REWARDED,
    ET_AD_REDRAW_COINS,
    ET_INTERSTITIAL_RESULT,
}
