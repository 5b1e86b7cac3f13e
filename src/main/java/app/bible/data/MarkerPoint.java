/*
 * Serializable holder pairing an integer id with float x and y values, all set by the constructor.
 */
package app.bible.data;

import java.io.Serializable;

public class MarkerPoint implements Serializable {
    public MarkerPoint(int id, float x,float y) {
        this.id = id;
        this.x = x;
        this.y =y;
    }
    public int id;
    public float x;
    public float y;
}
