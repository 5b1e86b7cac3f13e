package app.bible.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one version's metadata. The audio entry's table and search values are resolved from
 * audioFiles using a stored preference.
 */
public class BibleVersion {
    private String fileName;
    private String versionName;
    private String[] languages;
    private String[] folders;
    private int versionCode;
    private int dbVersion;
    private int sortOrder;
    private String bookTitle;
    private int version;
    private String description;
    private boolean enabled;
    private JSONArray audioFiles;
    private String title;
    private int index;
    private String languageCode;
    private String author;
    private JSONArray textFiles;
    /**
     * Copies only versionName, versionCode, dbVersion, sortOrder and enabled. All other fields
     * stay null or zero.
     */
    public BibleVersion(BibleVersion other) {
        setVersionName(other.getVersionName());
        setVersionCode(other.getVersionCode());
        setDbVersion(other.getDbVersion());
        setSortOrder(other.getSortOrder());
        setEnabled(other.isEnabled());
    }
    public BibleVersion() {
    }
    public void setTitle(String v) {
            title = v;
        }
    public void setIndex(int v) {
            index = v;
        }
    public void setEnabled(boolean v) {
            enabled = v;
        }
    public void setLanguageCode(String v) {
            languageCode = v;
        }
    public void setDbVersion(int v) {
            dbVersion = v;
        }
    public void setVersion(int v) {
            version = v;
        }
    public void setSortOrder(int v) {
            sortOrder = v;
        }
    public void setAuthor(String v) {
            author = v;
        }
    public void setVersionName(String v) {
            versionName = v;
        }
    public void setTextFiles(JSONArray v) {
            textFiles = v;
        }
    /**
     * Seeding a nonzero value skips resolveSearchType's lookup.
     */
    public void setSearchTypeCache(int v) {
            searchTypeCache = v;
        }
    public void setExtraName(String v) {
            extraName = v;
        }
    /**
     * Seeding a non-empty value skips resolveTableName's lookup.
     */
    public void setTableNameCache(String v) {
            tableNameCache = v;
        }
    public JSONArray getAudioFiles() {
            return audioFiles;
        }
    public String getFileName() {
            return fileName;
        }
    public String[] getLanguages() {
            return languages;
        }
    public String[] getFolders() {
            return folders;
        }
    public int getVersionCode() {
            return versionCode;
        }
    public String getBookTitle() {

            return bookTitle;
        }
    public String getDescription() {
            return description;
        }
    public String getTitle() {
            return title;
        }
    public int getIndex() {
            return index;
        }
    public String getLanguageCode() {
            return languageCode;
        }
    public int getDbVersion() {
            return dbVersion;
        }
    public int getVersion() {
            return version;
        }
    public int getSortOrder() {
            return sortOrder;
        }
    public String getAuthor() {
            return author;
        }
    public String getVersionName() {
            return versionName;
        }
    public JSONArray getTextFiles() {
            return textFiles;
        }
    /**
     * A null or empty table name means unresolved. A search type of 0 means unresolved, so a
     * genuine 0 is looked up again on every call.
     */
    private String tableNameCache;
    private int searchTypeCache;
    // Takes the "search" value of the audio entry matching the stored audio type and caches it.
    public int resolveSearchType(Context c) {
        if (this.searchTypeCache == 0) {
            try {
                // With fewer than two entries the first one is used and preferences are not read.
                // An empty or null array throws here, is caught below, and leaves the cache at 0.
                if (getAudioFiles().length() < 2) {
                    // optInt gives 0 when "search" is missing, so that entry stays unresolved.
                    this.searchTypeCache = getAudioFiles().getJSONObject(0).optInt("search");
                } else {
                    // The key holds the chosen audio code for this file name.
                    String selectedVersionCode = c.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_type_" + getFileName(), null);
                    if (selectedVersionCode != null) {
                        int i = 0;
                        while (i < getAudioFiles().length()) {
                            JSONObject object = getAudioFiles().getJSONObject(i);
                            // Codes are matched ignoring case. If no entry matches, the cache
                            // stays 0 and the next call searches again.
                            if (!selectedVersionCode.equalsIgnoreCase(object.optString("code"))) {
                                i++;
                            } else {
                                this.searchTypeCache = object.optInt("search");
                                break;
                            }
                        }
                    } else {
                        this.searchTypeCache = getAudioFiles().getJSONObject(0).optInt("search");
                    }
                }
            } catch (Exception e) {
                Log.e("AppLog", "getFileValue error:search", e);
            }
        }
        return this.searchTypeCache;
    }

    // Takes the "table" value of the audio entry matching the stored audio type and caches it.
    public String resolveTableName(Context c) {
        // An empty string counts as unresolved, and optString returns "" when "table" is missing.
        if (this.tableNameCache == null || this.tableNameCache.equalsIgnoreCase("")) {
            try {
                if (getAudioFiles().length() < 2) {
                    this.tableNameCache = getAudioFiles().getJSONObject(0).optString("table");
                } else {
                    String selectedVersionCode = c.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_type_" + getFileName(), null);
                    if (selectedVersionCode != null) {
                        int i = 0;
                        while (i < getAudioFiles().length()) {
                            JSONObject object = getAudioFiles().getJSONObject(i);
                            // Codes are matched ignoring case. If no entry matches, the cache
                            // stays null and the next call searches again.
                            if (!selectedVersionCode.equalsIgnoreCase(object.optString("code"))) {
                                i++;
                            } else {
                                this.tableNameCache = object.optString("table");
                                break;
                            }
                        }
                    } else {
                        this.tableNameCache = getAudioFiles().getJSONObject(0).optString("table");
                    }
                }
            } catch (Exception e) {
                Log.e("AppLog", "getFileValue error:table", e);
            }
        }
        return this.tableNameCache;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setAudioFiles(JSONArray v) {
        this.audioFiles = v;
    }

    public void setFileName(String v) {
        this.fileName = v;
    }

    public void setLanguages(String[] v) {
        this.languages = v;
    }

    public void setFolders(String[] v) {
        this.folders = v;
    }

    public void setVersionCode(int v) {
        this.versionCode = v;
    }

    public void setBookTitle(String v) {
        this.bookTitle = v;
    }

    public void setDescription(String v) {
        this.description = v;
    }
    private String extraName;

}
