/*
 * Holds the metadata for one Bible version in plain fields set by callers, and adds two lookups
 * that choose an entry from the version's audio JSON array. resolveSearchType and resolveTableName
 * both read the "audio_type_" + code string from the "BIBLE" shared preferences. Each finds the
 * audio entry whose "code" matches that string case-insensitively and caches the entry's "search"
 * or "table" value in a field. Once a cache holds a nonzero or non-empty value, later changes to
 * the preference or the audio array are not picked up unless the cache setters reset it.
 */
package app.bible.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class BibleVersion {
    private String code;
    private String versionName;
    private String[] bookAbbreviations;
    private String[] bookNames;
    private int versionCode;
    private int bookId;
    private int rowType;
    private String contentColumn;
    private int rtl;
    private String commentTable;
    private boolean expanded;
    private JSONArray audioFiles;
    private String dbName;
    private int download;
    private String fullName;
    private String language;
    private JSONArray textFiles;
    /**
     * Copies only versionName, versionCode, bookId, rowType and expanded. All other fields
     * stay null or zero.
     */
    public BibleVersion(BibleVersion other) {
        setVersionName(other.getVersionName());
        setVersionCode(other.getVersionCode());
        setBookId(other.getBookId());
        setRowType(other.getRowType());
        setExpanded(other.isExpanded());
    }
    public BibleVersion() {
    }
    public void setDbName(String v) {
            dbName = v;
        }
    public void setDownload(int v) {
            download = v;
        }
    public void setExpanded(boolean v) {
            expanded = v;
        }
    public void setFullName(String v) {
            fullName = v;
        }
    public void setBookId(int v) {
            bookId = v;
        }
    public void setRtl(int v) {
            rtl = v;
        }
    public void setRowType(int v) {
            rowType = v;
        }
    public void setLanguage(String v) {
            language = v;
        }
    public void setVersionName(String v) {
            versionName = v;
        }
    public void setTextFiles(JSONArray v) {
            textFiles = v;
        }
    /**
     * Overwrites the cached search type; setting 0 makes the next resolveSearchType call look it
     * up again.
     */
    public void setSearchTypeCache(int v) {
            searchTypeCache = v;
        }
    public void setSearchTable(String v) {
            searchTable = v;
        }
    /**
     * Setting null or an empty string makes the next resolveTableName call look the table up
     * again.
     */
    public void setTableNameCache(String v) {
            tableNameCache = v;
        }
    public JSONArray getAudioFiles() {
            return audioFiles;
        }
    public String getCode() {
            return code;
        }
    public String[] getBookAbbreviations() {
            return bookAbbreviations;
        }
    public String[] getBookNames() {
            return bookNames;
        }
    public int getVersionCode() {
            return versionCode;
        }
    public String getContentColumn() {

            return contentColumn;
        }
    public String getCommentTable() {
            return commentTable;
        }
    public String getDbName() {
            return dbName;
        }
    public int getDownload() {
            return download;
        }
    public String getFullName() {
            return fullName;
        }
    public int getBookId() {
            return bookId;
        }
    public int getRtl() {
            return rtl;
        }
    public int getRowType() {
            return rowType;
        }
    public String getLanguage() {
            return language;
        }
    public String getVersionName() {
            return versionName;
        }
    public JSONArray getTextFiles() {
            return textFiles;
        }
    /**
     * Cache for resolveTableName; null or empty means not yet resolved.
     */
    private String tableNameCache;
    /**
     * Cache for resolveSearchType; 0 means not yet resolved, so an entry whose search value is 0
     * (or missing, since optInt then gives 0) is looked up again on every call.
     */
    private int searchTypeCache;
    // Takes the "search" value of the audio entry matching the stored audio type and caches it.
    public int resolveSearchType(Context c) {
        if (this.searchTypeCache == 0) {
            try {
                // With zero or one audio entries the preference is ignored and entry 0 is used; an
                // empty array makes getJSONObject(0) throw, the catch logs it, and 0 is returned.
                if (getAudioFiles().length() < 2) {
                    this.searchTypeCache = getAudioFiles().getJSONObject(0).optInt("search");
                } else {
                    // The key holds the chosen audio code for this version's code.
                    String selectedVersionCode = c.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_type_" + getCode(), null);
                    if (selectedVersionCode != null) {
                        // Scans in order and stops at the first match; if no entry matches, the
                        // cache stays 0 and 0 is returned.
                        int i = 0;
                        while (i < getAudioFiles().length()) {
                            JSONObject object = getAudioFiles().getJSONObject(i);
                            if (!selectedVersionCode.equalsIgnoreCase(object.optString("code"))) {
                                i++;
                            } else {
                                this.searchTypeCache = object.optInt("search");
                                break;
                            }
                        }
                    } else {
                        // No stored choice, so the first entry is used.
                        this.searchTypeCache = getAudioFiles().getJSONObject(0).optInt("search");
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null audio array, is only logged; the method then
                // returns whatever the cache holds.
                Log.e("AppLog", "getFileValue error:search", e);
            }
        }
        return this.searchTypeCache;
    }

    // Takes the "table" value of the audio entry matching the stored audio type and caches it.
    public String resolveTableName(Context c) {
        // An empty string counts as unresolved, so an entry with no "table" key (optString then
        // returns "") is looked up again on every call.
        if (this.tableNameCache == null || this.tableNameCache.equalsIgnoreCase("")) {
            try {
                if (getAudioFiles().length() < 2) {
                    this.tableNameCache = getAudioFiles().getJSONObject(0).optString("table");
                } else {
                    // Uses the same preference key as resolveSearchType, so both values come from
                    // the same chosen audio entry.
                    String selectedVersionCode = c.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_type_" + getCode(), null);
                    if (selectedVersionCode != null) {
                        int i = 0;
                        while (i < getAudioFiles().length()) {
                            JSONObject object = getAudioFiles().getJSONObject(i);
                            // With entries coded "A" and "B" and a stored "b", the second entry's
                            // table is taken; with a stored "c", nothing matches and null is
                            // returned.
                            if (!selectedVersionCode.equalsIgnoreCase(object.optString("code"))) {
                                i++;
                            } else {
                                this.tableNameCache = object.optString("table");
                                break;
                            }
                        }
                    } else {
                        // No stored choice, so the first entry's table is used.
                        this.tableNameCache = getAudioFiles().getJSONObject(0).optString("table");
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, and the method returns null or the earlier cached value.
                Log.e("AppLog", "getFileValue error:table", e);
            }
        }
        return this.tableNameCache;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setAudioFiles(JSONArray v) {
        this.audioFiles = v;
    }

    public void setCode(String v) {
        this.code = v;
    }

    public void setBookAbbreviations(String[] v) {
        this.bookAbbreviations = v;
    }

    public void setBookNames(String[] v) {
        this.bookNames = v;
    }

    public void setVersionCode(int v) {
        this.versionCode = v;
    }

    public void setContentColumn(String v) {
        this.contentColumn = v;
    }

    public void setCommentTable(String v) {
        this.commentTable = v;
    }
    private String searchTable;

}
