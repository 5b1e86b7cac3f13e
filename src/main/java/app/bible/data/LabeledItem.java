package app.bible.data;

import java.io.Serializable;

public class LabeledItem implements Serializable {
    public int bookNumber;
    public int chapterCount;
    public int chapterNumber;
    public int verseId;
    public String bibleCode;
    public String text;
    public String fileUrl;
    public String shortName;

    /**
     * Sets only verseId and bibleCode; all other fields stay null or zero.
     */
    public LabeledItem(int verseId, String bibleCode) {
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }

    public LabeledItem() {
        
    }
}
