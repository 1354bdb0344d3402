/*
 * One placement option for a UiElement: its anchor as display fractions, the hide type, a hide
 * point used only with HidePosUser, and a horizontal alignment that defaults to Centre.
 */
package org.valrevo.app.untangle;

public class UiElementPosition {
    public Vector2D position;
    public int hideType;
    public Vector2D userPos;    // Если HidePosUser
    public Alignment alignment;

    UiElementPosition(Vector2D _position, int _hideType, Vector2D _userPos) {
        this(_position, _hideType, _userPos, Alignment.Centre);
    }

    UiElementPosition(Vector2D position, int hideType, Vector2D userPos, Alignment alignment) {
        this.position = position;
        this.hideType = hideType;
        this.userPos = userPos;
        this.alignment = alignment;
    }

    UiElementPosition(Vector2D position, int hideType) {
        this(position, hideType, Alignment.Centre);
    }

    UiElementPosition(Vector2D position, int hideType, Alignment alignment) {
        this.position = position;
        this.hideType = hideType;
        // A null userPos is fine for any other hide type, because calcPos reads it only for
        // HidePosUser.
        this.userPos = null;
        this.alignment = alignment;
    }

    public enum Alignment {Left, Centre, Right}

}
