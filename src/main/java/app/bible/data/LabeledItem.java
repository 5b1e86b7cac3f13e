package app.bible.data;

import java.io.Serializable;

public class LabeledItem implements Serializable {
    public int bookNumber;
    public int chapterCount;
    public int chapterNumber;
    public int index;
    public String label;
    public String name;
    public String fileUrl;
    public String shortName;

    /**
     * Sets only index and label; all other fields stay null or zero.
     */
    public LabeledItem(int i, String chapter) {
        this.index = i;
        this.label = chapter;
    }

    public LabeledItem() {
        
    }
}
