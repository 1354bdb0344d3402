/*
 * Holds a mutable 2D float vector with arithmetic, rotation, angle and interpolation helpers, plus
 * static tests for point-in-box and line intersection. normalize, multiply, sum, sub, rotate and
 * the instance interpolation change x and y in place. normalized, multipled, sumed, subed and
 * rotated return a new vector and leave this one unchanged. Angles are in degrees throughout. The
 * crossLine methods write the intersection into a caller-supplied vector and use the return value
 * to say whether it lies within the segments.
 */
package org.valrevo.app.untangle;

public class Vector2D {
    
    public float x;
    public float y;
    
    Vector2D() {
        x = 0;
        y = 0;
    }
    Vector2D(Vector2D v) {
        x = v.x;
        y = v.y;
    }
    Vector2D(float ax, float ay) {
        x = ax;
        y = ay;
    }
    public float length() {
        return (float) Math.sqrt(x*x + y*y);
    }
    public void set(Vector2D v) {
        x = v.x;
        y = v.y;
    }
    
    public boolean isNull() {
        return x == 0 && y == 0;
    }
    public void normalize() {
        // The squared length is tested before the square root, so a zero vector keeps factor 0 and
        // stays (0,0) instead of dividing by zero.
        float leng = x*x + y*y;
        float par = 0;
        if(0 != leng) {
            par = 1 / (float) Math.sqrt(leng);
        }
        x *= par;
        y *= par;
    }
    public Vector2D normalized() {
        // Same zero guard as normalize: a zero vector yields a new (0,0).
        float leng = x*x + y*y;
        float par = 0;
        if(0 != leng) {
            par = 1 / (float) Math.sqrt(leng);
        }
        return new Vector2D(x*par, y*par);
    }
    public void multiply(float par) {
        x *= par;
        y *= par;
    }
    public Vector2D multipled(float par) {
        return new Vector2D(x*par, y*par);
    }
    public float dotProduct(Vector2D in) {
        return x*in.x + y*in.y;
    }
    public void sum(Vector2D in) {
        x += in.x;
        y += in.y;
    }
    public Vector2D sumed(Vector2D in) {
        return new Vector2D(x+in.x, y+in.y);
    }    
    public void sub(Vector2D in) {
        x -= in.x;
        y -= in.y;
    }
    public boolean isEquals(Vector2D in) {
        // Compares the float components exactly, so values differing only by rounding count as
        // unequal.
        return (x == in.x && y == in.y);
    }
    public Vector2D subed(Vector2D in) {
        return new Vector2D(x-in.x, y-in.y);
    }
    @Override
    public String toString() {
        return "x="+x+" top="+y;
    }
    public float getAng() {
        return getAng(this);
    }
    static public float getAng(Vector2D in) {
        // atan2 gives radians in (-PI, PI], so the result is in degrees in (-180, 180]: (0,1)
        // gives 90 and (-1,0) gives 180.
        return (float)(Math.atan2(in.y, in.x)/Math.PI)*180f;
    }
    static public float getDeltaAng(float ang1, float ang2) {
        // Takes the shorter way round the circle: 170 and -170 give delta 340, returned as 360 -
        // 340 = 20.
        float delta = Math.abs(ang1 - ang2);
        if(delta > 180) {
            return 360 - delta;
        } else {
            return delta;
        }
    }
    
    static public boolean pointInsadeRect(Vector2D point, Vector2D v1, Vector2D v2) {
        // Bounds are ordered per axis, so the corners may be given in any order, and the edges
        // count as inside.
        boolean horInside = (v1.x < v2.x)?(v1.x <= point.x && v2.x >= point.x):(v2.x <= point.x && v1.x >= point.x);
        boolean verInside = (v1.y < v2.y)?(v1.y <= point.y && v2.y >= point.y):(v2.y <= point.y && v1.y >= point.y);
        return horInside && verInside;
    }
    static public boolean pointHalfInsadeRect(Vector2D point, Vector2D v1, Vector2D v2) {
        boolean horInside = (v1.x < v2.x)?(v1.x <= point.x && v2.x >= point.x):(v2.x <= point.x && v1.x >= point.x);
        boolean verInside = (v1.y < v2.y)?(v1.y <= point.y && v2.y >= point.y):(v2.y <= point.y && v1.y >= point.y);
        // Passes when the point is inside the x range or inside the y range, so it needs only one
        // axis to overlap.
        return horInside || verInside;
    }
    // Intersects the lines through (v11,v12) and (v21,v22); the point goes to rezult,
    // true only if it lies within both segments' bounding boxes.
    static public boolean crossLine(Vector2D v11, Vector2D v12, Vector2D v21, Vector2D v22, Vector2D rezult) {
        float k1,b1;
        // A segment with equal x at both ends is vertical and has no slope, so its x is used
        // directly below rather than k and b.
        boolean line1Par = (v12.x - v11.x) == 0.f;
        if(!line1Par) {
            k1 = (v12.y - v11.y)/(v12.x - v11.x);
            b1 = v11.y - (k1 * v11.x);
        } else {
            k1=0;b1=v11.y;
        }
        float k2,b2;
        boolean line2Par = (v22.x - v21.x) == 0.f;
        if(!line2Par) {
            k2 = (v22.y - v21.y)/(v22.x - v21.x);
            b2 = v21.y - (k2 * v21.x);
        } else {
            k2=0;b2=v21.y;
        }
        float x,y;
        if(line1Par && !line2Par) {
                x = v11.x;
                y = k2 * x + b2;
        } else {
                if(line2Par) {
                        x = v21.x;
                        y = k1 * x + b1;
                } else {
                        // Equal slopes on non-vertical lines mean parallel or coincident lines;
                        // false is returned and rezult is left untouched.
                        if ((k1 - k2) == 0.f)
                                return false;
                        x = (b2 - b1) / (k1 - k2);
                        y = k1 * x + b1;
                }
        }
        rezult.x = x;
        rezult.y = y;
        return (pointInsadeRect(rezult, v11, v12) && 
			pointInsadeRect(rezult, v21, v22));
    }
      static public boolean crossLine(Vector2D v11, Vector2D v12, Vector2D v21, Vector2D v22, Vector2D rezult, boolean lim1, boolean lim2) {
        float k1,b1;
        boolean line1Par = (v12.x - v11.x) == 0.f;
        if(!line1Par) {
            k1 = (v12.y - v11.y)/(v12.x - v11.x);
            b1 = v11.y - (k1 * v11.x);
        } else {
            k1=0;b1=v11.y;
        }
        float k2,b2;
        boolean line2Par = (v22.x - v21.x) == 0.f;
        if(!line2Par) {
            k2 = (v22.y - v21.y)/(v22.x - v21.x);
            b2 = v21.y - (k2 * v21.x);
        } else {
            k2=0;b2=v21.y;
        }
        float x,y;
        if(line1Par && !line2Par) {
                x = v11.x;
                y = k2 * x + b2;
        } else {
                if(line2Par) {
                        x = v21.x;
                        y = k1 * x + b1;
                } else {
                        if ((k1 - k2) == 0.f)
                                return false;
                        x = (b2 - b1) / (k1 - k2);
                        y = k1 * x + b1;
                }
        }
        rezult.x = x;
        rezult.y = y;
        // Each flag turns on the box test for its own segment only; with lim1 true and lim2 false,
        // only x and y against v11 and v12 are checked. With both false, any non-parallel result
        // counts.
        if(lim1 || lim2) {
            return (v11.x <= x && v12.x >= x || v12.x <= x && v11.x >= x || !lim1) 
                    && (v21.x <= x && v22.x >= x || v22.x <= x && v21.x >= x || !lim2)
                    && (v11.y <= y && v12.y >= y || v12.y <= y && v11.y >= y || !lim1) 
                    && (v21.y <= y && v22.y >= y || v22.y <= y && v21.y >= y || !lim2);
        } else {
            return true;
        }
    }
    
    public void rotate(float ang) {
        // The angle is converted from degrees to radians; a positive angle turns from +x toward
        // +y, so (1,0) rotated by 90 gives about (0,1).
        double radAng = ang/180.f*(float)Math.PI;
        float cosVal = (float)Math.cos(radAng);
        float sinVal = (float)Math.sin(radAng);
        // The old x is saved because x is overwritten before y is computed from it.
        float tmp = x;
        x = x*cosVal - y*sinVal;
        y = tmp*sinVal + y*cosVal;
    }
    public Vector2D rotated(float ang) {
        double radAng = ang/180.f*(float)Math.PI;
        float cosVal = (float)Math.cos(radAng);
        float sinVal = (float)Math.sin(radAng);
        Vector2D tmp = new Vector2D();
        tmp.x = x*cosVal - y*sinVal;
        tmp.y = x*sinVal + y*cosVal;
        return tmp;
    }
        
    
    /**
     * Builds a vector of length radius at angle ang: getRotated(90, 2) is about (0,2).
     */
    public static Vector2D getRotated(float ang , float radius) {
        Vector2D vec = new Vector2D(1,0);
        vec.rotate(ang);
        vec.multiply(radius);
        return vec;
    }

    public static float interpolation(float pos,float v1, float v2) {
        // pos weights v1, so pos 1 returns v1 and pos 0 returns v2; pos 0.25 with v1 4 and v2 8
        // gives 1 + 6 = 7.
        return v1*pos+v2*(1-pos);
    }
    /**
     * Overwrites this vector with the mix of v1 and v2 and reads them first, so this vector may
     * also be v1 or v2.
     */
    public void interpolation(float pos, Vector2D v1, Vector2D v2) {
        x = interpolation(pos, v1.x, v2.x);
        y = interpolation(pos, v1.y, v2.y);
    }
    static public Vector2D interpolation(Vector2D v1, Vector2D v2, float pos) {
        Vector2D res = new Vector2D();
        res.x = interpolation(pos, v1.x, v2.x);
        res.y = interpolation(pos, v1.y, v2.y);
        return res;
    }
    
}
