/*
 * Float rectangle built on RectF, with constructors that take a position and a size,
 * Vector2D-based moving and centring, and overlap and point tests for hit checks.
 */
package org.valrevo.app.untangle;

import android.graphics.RectF;

public class Rect2D extends RectF {
    Rect2D() {
        super();
    }

    Rect2D(Rect2D rt) {
        super(rt.left, rt.top, rt.right, rt.bottom);
    }

    /**
     * The constructors take a corner and a size, not two corners: Rect2D(10, 20, 5, 5) spans
     * 10..15 by 20..25.
     */
    Rect2D(Vector2D pos, Vector2D w) {
        super(pos.x, pos.y, pos.x+w.x, pos.y+w.y);
    }

    Rect2D(float x, float y, float xw, float yh) {
        super(x, y, x+xw, y+yh);
    }

    void move(Vector2D delta) {
        left+=delta.x;
        right+=delta.x;
        top+=delta.y;
        bottom+=delta.y;
    }

    /**
     * Moves the top-left corner to pos while keeping width and height, unlike setX and setY, which
     * move one edge and so change the size.
     */
    void setPos(Vector2D pos) {
        float w=getWidth();
        float h=getHeight();
        left=pos.x;
        top=pos.y;
        right=left+w;
        bottom=top+h;
    }

    void setX(float x) { left=x; }
    void setY(float y) { top=y; }

    void setX2(float x) { right=x; }
    void setY2(float y) { bottom=y; }

    void setWidth(float w) { right=left+w;}
    void setHeight(float h) { bottom=top+h; }

    float getX() { return left; }
    float getY() { return top; }

    float getX2() { return right; }
    float getY2() { return bottom; }

    float getWidth() { return (right-left);}
    float getHeight() { return (bottom-top);}

    Vector2D getCentre() { return new Vector2D(left+getWidth()*0.5f, top+getHeight()*0.5f); }

    /**
     * The comparisons are strict, so rectangles that only share an edge, such as right 10 against
     * other.left 10, do not intersect.
     */
    public boolean intersect(Rect2D other)
    {
        return left < other.right && right > other.left &&
                top < other.bottom && bottom > other.top;
    }

    public boolean pointInsade(Vector2D point)
    {
        // Also handles inverted rectangles where left is greater than right or top greater than
        // bottom, and points on an edge count as inside.
        boolean intersect = (left < right) ? (left<=point.x) && (right>=point.x):(right<=point.x) && (left>=point.x);
        if (intersect) {
            if (top<bottom) intersect=(top<=point.y)&&(bottom>=point.y);
            else intersect=(bottom<=point.y)&&(top>=point.y);
        }
        return intersect;
    }

    @Override
    public void scale(float scale)
    {
        // Scales about the origin, so the position changes too: (10, 10, 20, 20) scaled by 2
        // becomes (20, 20, 40, 40).
        if (scale!=1.0f)
        {
            left*=scale;
            top*=scale;
            right*=scale;
            bottom*=scale;
        }
    }

}
