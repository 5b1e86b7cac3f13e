package app.bible.data;

import java.io.Serializable;

/**
 * Serializable point tagged with an id; coordinates are stored as given.
 */
public class MarkerPoint implements Serializable {
    public MarkerPoint(int i, float x1,float y1) {
        id = i;
        x = x1;
        y =y1;
    }
    public int id;
    public float x;
    public float y;
}
