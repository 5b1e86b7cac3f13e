/*
 * Serializable holder with public fields for text, chapter, verse, offset, count and label.
 */
package app.bible.data;

import java.io.Serializable;

public class BookInfo implements Serializable {
    public String text;
    public int chapter;
    public int verse;
    public int offset;
    public int count;
    public String label;
}
