/*
 * Holds one level's result (stars, seconds and level number) and converts stars and time to and
 * from a space-separated string; the level is not part of that text.
 */
package org.valrevo.app.untangle;

import java.util.Locale;

public class ResultInfo {

    private int timeSec;
    private int stars;
    private int level;

    ResultInfo(int timeSec, int stars, int level) {
        this.timeSec=timeSec;
        this.stars=stars;
        this.level=level;
    }

    ResultInfo(int level) {
        this.timeSec=0;
        this.stars=0;
        this.level=level;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) { level=value; }

    public int getTimeSec() {
        return timeSec;
    }

    public void setTimeSec(int value) { timeSec=value; }

    public int getStars() {
        return stars;
    }

    public void setStars(int value) { stars=value; }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII; for example, 3 stars in 45 seconds gives "3 45".
        return String.format(Locale.ENGLISH,"%d %d", stars, timeSec);
    }

    /**
     * Returns true only when both numbers parse and stars is above 0; "0 45" still stores its
     * values but returns false, and a bad second number leaves the first already stored.
     */
    public boolean fromString(String str)  {
        if (!str.isEmpty()) {
            String[] sub_str = str.split(" ");
            if (sub_str.length >= 2) {
                try {
                    setStars(Integer.parseInt(sub_str[0]));
                    setTimeSec(Integer.parseInt(sub_str[1]));
                } catch (NumberFormatException nfe) {
                    return false;
                }
                return getStars()>0;
            }
        }

        return false;
    }
}
