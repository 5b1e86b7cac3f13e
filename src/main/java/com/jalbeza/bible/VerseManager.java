/*
 * Builds and runs a chapter-reading screen. It reads one chapter from up to three translation
 * databases, writes the verses as interleaved HTML paragraphs into an asset template, and loads
 * the result into a WebView that calls back through a JavaScript bridge. While building, it fills
 * verseList with one entry per rendered verse in page order, so the row indexes the page sends
 * back (play, edit, bookmark, share, select) resolve against that list. It also fills
 * per-translation lists of verse start and end times, which link audio progress to page scrolling
 * and audio start points. Every chapter change goes through selectChapter, which saves the
 * position, rebuilds the page, the lists, the toolbar and the audio panel. Static helpers compute
 * neighbouring chapters and audio URLs.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bible.data.BookInfo;
import app.bible.data.MarkerPoint;
import app.bible.data.LabeledItem;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the verse WebView, the toolbar title and the audio panel of the given activity. Most fields
 * below are reset or rebuilt by every selectChapter call, so they describe the chapter currently
 * shown.
 */
public class VerseManager {
    /**
     * Views are looked up by id on this activity each time they are needed, so its layout must
     * contain verse_web_view, audioLayout, toolBar and fab_audio_view.
     */
    private Activity mainActivity;
    /**
     * Book and chapter are 1-based; code throughout indexes name and chapter-count arrays with
     * bookId - 1.
     */
    public int bookId;
    public int chapterId;
    /**
     * A pending scroll that the page-finished handler carries out once the next page load
     * completes; set a positive verse id before a load to use it.
     */
    public String needScrollBibleCode;
    public int needScrollVerseId;

    /**
     * One entry per rendered verse row, in page order, with the translation code of each.
     * Headings are not included.
     */
    List<LabeledItem> verseList = new ArrayList<>();
    /**
     * Timing markers for the first translation, one per verse when a time map exists: id is the
     * verse id, x the start and y the end in seconds, both 0 when the map has no entry for that
     * verse.
     */
    List<MarkerPoint> audioTimeList = new ArrayList<>();
    /**
     * Timing markers shared by every translation that is not the first; processAudioProgress and
     * selectRow pick this list for any other code.
     */
    List<MarkerPoint> audioTimeSecondList = new ArrayList<>();
    List<MarkerPoint> audioTimeThirdList = new ArrayList<>();
    /**
     * verseList position of the verse last handed to speech; -1 means the next search starts at
     * row 0, because getCurrentSpeakVerse searches from selectedIndex + 1.
     */
    int selectedIndex = -1;
    /**
     * Verse id last scrolled to during first-translation playback; -1 means none, so the next
     * matching progress tick scrolls.
     */
    int lastAudioIndex;
    /**
     * Same as lastAudioIndex, for playback of any other translation.
     */
    int lastAudioSecondIndex;
    /**
     * Highest positive verse id seen while building the page; updateDownloadButton passes it to
     * the AudioSettingView.
     */
    int maxVerseId;
    /**
     * Read from the "BIBLE" preferences on each selectChapter; a null second code means a
     * single-translation page.
     */
    public String firstBibleCode;
    public String secondBibleCode;

    /**
     * Book names of the first and second translation, used to prefix a verse numbered 0 when it is
     * spoken.
     */
    String firstBookName;
    String secondBookName;
    /**
     * verseList row of the last note edit, read back by afterSaveNote after the dialog returns.
     */
    int lastNoteIndex;

    /**
     * Wires the floating button, the WebView and the bridge, then restores the saved position from
     * preferences and renders it at once. The activity's views must exist before this runs.
     */
    public VerseManager(Activity activity) {
        mainActivity = activity;
        ImageButton fab = activity.findViewById(R.id.fab_audio_view);
        // The button swaps itself for the audio panel: it hides and audioLayout becomes visible.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);

            }
        });
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // JavaScript must be on for the page to call back. The bridge exposes this object's
        // @JavascriptInterface methods to the page under the name jsInterface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "jsInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Scrolling waits for the finished page because scrollToRow runs a page function.
                // The pending id is cleared before scrolling, so a later reload does not scroll
                // again.
                if (needScrollVerseId > 0) {
                    int verseId = needScrollVerseId;
                    needScrollVerseId = 0;
                    scrollToVerse(needScrollBibleCode, verseId);
                }
            }

            // Returning true from both overloads stops every link from navigating the WebView away
            // from the generated page; the String overload is the one called on older Android
            // versions.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // Default tiled background; the selectChapter call below runs updateUISetting, which
        // replaces it with the background chosen in preferences.
        Bitmap bm = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.background1);
        BitmapDrawable bmd = new BitmapDrawable(mainActivity.getResources(), bm);
        bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        webView.setBackground(bmd);

        SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);

        // With nothing saved, the page opens at book 1 chapter 1.
        bookId = sp.getInt("book", 1);
        chapterId = sp.getInt("chapter", 1);
        selectChapter(bookId, chapterId);
    }

    /**
     * Called by the page with a verseList row. Setting selectedIndex to rowIndex - 1 makes the
     * next getCurrentSpeakVerse, which starts at selectedIndex + 1, speak this row. It also sets
     * that translation's AudioView start time to the verse's marker start in milliseconds.
     */
    @JavascriptInterface
    public void selectRow(int rowIndex) {
        // A row outside verseList is ignored, so a stale index from the page cannot throw.
        if (rowIndex < 0 || rowIndex > verseList.size() - 1) {
            return;
        }
        selectedIndex = rowIndex - 1;
        LabeledItem labeledItem = verseList.get(rowIndex);

        List<MarkerPoint> markerPointList;
        // Every translation other than the first uses the second marker list, including a third
        // translation. The last verse id is cleared, so the next progress tick marks the verse
        // then playing.
        if (labeledItem.bibleCode.equalsIgnoreCase(firstBibleCode)) {
            markerPointList = audioTimeList;
            lastAudioIndex = -1;
        } else {
            markerPointList = audioTimeSecondList;
            lastAudioSecondIndex = -1;
        }
        // Returns when the verse id is greater than the marker count; with an empty list this
        // covers every positive verse id.
        if (labeledItem.verseId > markerPointList.size()) {
            return;
        }
        if (markerPointList.size() > 0) {
            for (int i = 0; i < markerPointList.size(); i++) {
                MarkerPoint markerPoint = markerPointList.get(i);
                if (markerPoint.id == labeledItem.verseId) {
                    float audioTime = markerPoint.x;
                    // The view is found by the tag that updateAudioPanel sets. The marker start is
                    // in seconds, so 12.5 becomes a start time of 12500 ms.
                    AudioView audioView = (AudioView) mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + labeledItem.bibleCode);
                    audioView.startPlayTime = (int) (audioTime * 1000.0);
                    break;
                }
            }
        }
    }

    /**
     * Returns true when a chapter was loaded; getCurrentSpeakVerse uses this to decide whether
     * speech goes on. If book 3 has 27 chapters, chapter 27 moves to book 4 chapter 1. The last
     * chapter of the last book shows a toast and changes nothing.
     */
    public boolean goNext() {
        boolean success = false;
        int[] chapterIdArray = AudioUtil.getChapterCountArray(mainActivity);
        int bookChapter = chapterIdArray[bookId - 1];
        // The number of books is the length of the chapter-count array.
        int maxBookId = AudioUtil.getChapterCountArray(mainActivity).length;
        if (chapterId < bookChapter) {
            chapterId++;
            selectChapter(bookId, chapterId);
            success = true;
        } else if (bookId < maxBookId) {
            bookId++;
            chapterId = 1;
            selectChapter(bookId, chapterId);
            success = true;
        } else {
            Toast.makeText(mainActivity, "No Next Chapter!", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Mirrors goNext: chapter 1 of book 4 moves to the last chapter of book 3, read from the count
     * array at the new bookId - 1. At book 1 chapter 1 it shows a toast and returns false.
     */
    public boolean goPrevious() {
        boolean success = false;
        if (chapterId > 1) {
            chapterId--;
            selectChapter(bookId, chapterId);
            success = true;
        } else if (bookId != 1) {
            bookId--;
            int[] chapterIdArray = AudioUtil.getChapterCountArray(mainActivity);
            chapterId = chapterIdArray[bookId - 1];
            selectChapter(bookId, chapterId);
            success = true;
        } else {
            Toast.makeText(mainActivity, "No Previous Chapter!", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Rebuilds the current chapter, which picks up changed preferences such as translations, font
     * size or background.
     */
    public void reloadVerse() {
        selectChapter(bookId, chapterId);
    }

    /**
     * Central rebuild for a chapter. It resets reading state, saves the position, reads the
     * translation codes, builds the title, verse rows and comments, fills the template, loads it,
     * and then refreshes the toolbar and audio panel from the same codes.
     */
    public void selectChapter(int bookId, int chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        // Clearing the selection and last-scrolled verses stops speech and scrolling state from
        // the previous chapter from carrying over.
        selectedIndex = -1;
        lastAudioIndex = -1;
        lastAudioSecondIndex = -1;
        maxVerseId = 0;

        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        // Applied before the load so that the font size and background are set when the new page
        // appears.
        updateUISetting();

        // The lists must be empty before buildBilingualVerse appends to them; stale entries would
        // shift every row index the page reports.
        this.verseList.clear();
        this.audioTimeList.clear();
        this.audioTimeSecondList.clear();

        String template = new String(Util.readFileFromAssets(mainActivity, "html/template.html"));

        StringBuilder stringBuilder = new StringBuilder();
        SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);

        // commit writes synchronously, so the constructor restores this position on the next
        // start.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("book", bookId);
        editor.putInt("chapter", chapterId);
        editor.commit();

        // The first code is used below without a null check; its name array and bibleMap entry
        // must exist.
        firstBibleCode = sp.getString("first_bible_code", null);
        secondBibleCode = sp.getString("second_bible_code", null);
        String bookName = AudioLink.getBookNameArray(firstBibleCode)[bookId - 1];
        firstBookName = bookName;
        List<String> bibleList = new ArrayList<>();
        bibleList.add(firstBibleCode);
        // The page is right-to-left when the first or the second translation is marked RTL; the
        // third is not consulted.
        boolean rtl = AudioLink.bibleMap.get(firstBibleCode).getRtl() > 0;
        if (secondBibleCode != null) {
            bibleList.add(secondBibleCode);
            String bookName2 = AudioLink.getBookNameArray(secondBibleCode)[bookId - 1];
            secondBookName = bookName2;
            // With two translations the title reads, for example, "Name1(Name2) 3".
            bookName += "(" + bookName2 + ")";
            if (rtl == false) {
                rtl = AudioLink.bibleMap.get(secondBibleCode).getRtl() > 0;
            }
        }
        // A third translation is looked up whether or not a second one is set, and joins the list
        // used for the bookmark and note queries.
        if (sp.getString("third_bible_code", null) != null) {
            bibleList.add(sp.getString("third_bible_code", null));
        }
        bookName = bookName + " " + chapterId;
        stringBuilder.append("<h3 class='title'>" + bookName + "</h3>");

        // Bookmarks and notes for this chapter in every listed translation; buildVerse matches
        // them to rows by verse id and code.
        List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(mainActivity, bookId, chapterId, bibleList);
        List<NotesActivity.NoteInfo> noteList = NotesActivity.getNoteList(mainActivity, bookId, chapterId, bibleList);

        // Appends the verse rows to stringBuilder and fills verseList, audioTimeList and
        // audioTimeSecondList, on which the page callbacks depend.
        buildBilingualVerse(bookId, chapterId, stringBuilder, firstBibleCode, secondBibleCode, bookmarkList, noteList);

        // Each comment becomes a paragraph with an m attribute of code, underscore and label, e.g.
        // label 4 under code CODE gives m='CODE_4'. A null list adds nothing.
        List<BookInfo> bookInfoList = AudioLink.getCommentList(mainActivity, firstBibleCode, bookId, chapterId);
        StringBuilder commentBuilder = new StringBuilder();
        for (int j = 0; bookInfoList != null && j < bookInfoList.size(); j++) {
            BookInfo comment = bookInfoList.get(j);
            commentBuilder.append("<p m='" + firstBibleCode + "_" + comment.label + "'>" + comment.text + "</p>");
        }
        if (secondBibleCode != null) {
            bookInfoList = AudioLink.getCommentList(mainActivity, secondBibleCode, bookId, chapterId);
            for (int j = 0; bookInfoList != null && j < bookInfoList.size(); j++) {
                BookInfo comment = bookInfoList.get(j);
                commentBuilder.append("<p m='" + secondBibleCode + "_" + comment.label + "'>" + comment.text + "</p>");
            }
        }

        // Only for RTL text does #dir# receive the language and direction attributes; otherwise it
        // is replaced with an empty string.
        String dir = "";
        if (rtl) {
            dir = "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"";
        }
        // The four placeholders in template.html are filled by plain text replacement; the content
        // font size is fixed at 1.2em.
        String html = template.replace("#content#", stringBuilder.toString())
                .replace("#contentfontsize#", "1.2em")
                .replace("#comment#", commentBuilder.toString())
                .replace("#dir#", dir);
        // The asset base URL lets relative paths in the template resolve inside the html asset
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", null);
        // Both calls read firstBibleCode and secondBibleCode as set above, so they must run after
        // them.
        updateToolbarTitle(bookId, chapterId);
        updateDownloadButton(sp);
    }

    /**
     * Asks the page to scroll to a verseList row by calling its scrollToRow function.
     */
    public void scrollToRow(int row) {
        String js = "javascript:scrollToRow(" + row + ")";
        WebView myWebView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(myWebView, js);
    }

    /**
     * Called with the playback position in milliseconds and the playing translation's code. It
     * finds the verse whose time span contains that position, finds that verse's row for the same
     * code, and scrolls there once per verse change.
     */
    public void processAudioProgress(int progressTime,String bibleCode) {
        List<MarkerPoint> markerPointList;
        int lastIndex;
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            markerPointList = audioTimeList;
            lastIndex = lastAudioIndex;
        } else {
            markerPointList = audioTimeSecondList;
            lastIndex = lastAudioSecondIndex;
        }

        // With no markers, for example when no time map exists, there is nothing to follow.
        if (markerPointList.size() == 0) {
            return;
        }
        int newIndex = -1;
        for (int i = 0; i < markerPointList.size(); i++) {
            MarkerPoint p = markerPointList.get(i);
            float startTime = p.x;
            float endTime = p.y;
            // An end before the start is read as open-ended: a marker with x 30 and y 0 covers
            // 30000 ms up to 1029000 ms. A marker of 0 and 0 covers nothing, since its span is
            // empty.
            if (endTime < startTime) {
                endTime = startTime + 999;
            }
            if (progressTime >= startTime * 1000 && progressTime < endTime * 1000) {
                newIndex = p.id;
                break;
            }
        }
        // Nothing to do when no marker matches or the verse has not changed since the last tick;
        // this keeps the page from scrolling on every tick.
        if (newIndex < 0 || newIndex == lastIndex) {
            return;
        }
        // The row is stored as j + 1 so that -1 still means not found, then decremented back to j
        // before scrolling.
        int rowIndex = -1;
        for (int j = 0; j < verseList.size(); j++) {
            LabeledItem l = verseList.get(j);
            if (l.bibleCode.equalsIgnoreCase(bibleCode) == false) {
                continue;
            }
            if (l.verseId == newIndex) {
                rowIndex = j + 1;
                break;
            }
        }
        if (rowIndex < 0 || rowIndex > verseList.size()) {
            return;
        }
        rowIndex--;
        scrollToRow(rowIndex);
        // The verse id is remembered per translation so each player's scrolling is deduplicated
        // separately.
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            lastAudioIndex = newIndex;
        } else {
            lastAudioSecondIndex = newIndex;
        }
    }

    /**
     * Scrolls to the first row with this verse id and code, case-insensitively; when none matches,
     * index stays 0 and the page scrolls to the top row.
     */
    public void scrollToVerse(String bibleCode, int verseId) {
        int index = 0;
        for (int i = 0; i < verseList.size(); i++) {
            LabeledItem l = verseList.get(i);
            if (l.verseId == verseId && l.bibleCode.equalsIgnoreCase(bibleCode)) {
                index = i;
                break;
            }
        }
        scrollToRow(index);
    }

    /**
     * With one translation the verse id is returned as is. Otherwise it returns the 1-based
     * position of the matching row, with the code compared case-sensitively, or 0 when none
     * matches.
     */
    public int getIndexByVerse(String bibleCode, int verseId) {
        int index = verseId;
        if (secondBibleCode == null) {
            return index;
        }

        index = 0;
        for (int i = 0; i < verseList.size(); i++) {
            LabeledItem l = verseList.get(i);
            if (bibleCode.equals(l.bibleCode) && verseId == l.verseId) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * The page passes a verseList row as a decimal string. The row is remembered for
     * afterSaveNote. The dialog opens with the row's existing note or, when none, a reference such
     * as "Name 3:16".
     */
    @JavascriptInterface
    public void clickEdit(String str) {
        int verse = Integer.parseInt(str);
        lastNoteIndex = verse;
        LabeledItem labeledItem = verseList.get(verse);
        String bibleCode = labeledItem.bibleCode;
        String title = AudioLink.getBookNameArray(bibleCode)[bookId - 1];
        String content = labeledItem.shortName;

        if (content == null) {
            content = title + " " + chapterId + ":" + labeledItem.verseId;
        }
        NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, labeledItem.verseId, bibleCode, title, content, 0);
    }

    /**
     * Must follow clickEdit in the same chapter, since lastNoteIndex indexes the current
     * verseList. It marks the row on the page and keeps the saved text, so a later edit opens with
     * it.
     */
    public void afterSaveNote(Intent data) {
        WebView myWebView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(myWebView, "javascript:setNoteImage(" + lastNoteIndex + ")");
        verseList.get(lastNoteIndex).shortName = data.getStringExtra("content");
    }

    /**
     * Returns null when the translation has no audio array, meaning speech only, or when the
     * lookup fails, which is logged. Otherwise it returns {url, fileName, label}.
     */
    public static Object[] getAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
        int audioType = sp.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        JSONArray jsonArray = AudioLink.bibleMap.get(bibleCode).getAudioFiles();
        String url = null;
        String fileName = null;
        String fileLabel = null;
        if (jsonArray != null) {
            audioType = BibleConfig.AUDIO_TYPE_TTS;
            String currentAudioType = sp.getString("audio_type_" + bibleCode, null);
            // A saved choice is matched on "code" only when there are several entries. A single
            // entry, or no saved choice, uses entry 0. A saved code that matches no entry leaves
            // jsonObject null, and the resulting exception is caught below.
            try {
                JSONObject jsonObject = null;
                // A saved choice is matched on "code" only when there are several entries. A
                // single entry, or no saved choice, uses entry 0. A saved code that matches no
                // entry leaves jsonObject null, and the resulting exception is caught below.
                if (currentAudioType != null && jsonArray.length() != 1) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o = jsonArray.getJSONObject(i);
                        String item = o.optString("code");
                        if (currentAudioType.equalsIgnoreCase(item)) {
                            jsonObject = o;
                            break;
                        }
                    }
                } else {
                    jsonObject = jsonArray.getJSONObject(0);
                }
                // The entry's "url" value names a method: value X calls getXAudio(Context,
                // Integer, Integer) on AudioLink for English translations and on AudioUtil
                // otherwise, and its result is taken as the URL.
                String audioTypeName = jsonObject.optString("url");
                String lang = AudioLink.bibleMap.get(bibleCode).getLanguage();
                if (lang.equalsIgnoreCase("English")) {
                    url = (String) Util.invokeStaticMethod("get" + audioTypeName + "Audio", AudioLink.class,
                            new Class[]{Context.class, Integer.class, Integer.class},
                            new Object[]{context, bookId, chapterId});
                } else {
                    url = (String) Util.invokeStaticMethod("get" + audioTypeName + "Audio", AudioUtil.class,
                            new Class[]{Context.class, Integer.class, Integer.class},
                            new Object[]{context, bookId, chapterId});
                }
                // The local name is unique per chapter and audio choice, e.g. book 2, chapter 5,
                // code a gives bible_2_5_a.mp3.
                fileName = "bible_" + bookId + "_" + chapterId + "_" + jsonObject.optString("code") + ".mp3";
                fileLabel = jsonObject.optString("name");

            } catch (Throwable e) {
                Log.e("jalbeza", "getAudioUrl:" + bibleCode + " error", e);
                return null;
            }
            return new Object[]{url, fileName, fileLabel};
        }
        return null;
    }

    /**
     * Creates an AudioView of the given type and inserts it at index, or appends it when index is
     * past the last child.
     */
    AudioView buildAudioView(String bibleCode, int audioType, int index) {
        AudioView av = new AudioView(mainActivity, null);
        av.buildView(audioType);
        ViewGroup layout = mainActivity.findViewById(R.id.audioLayout);
        if (index > layout.getChildCount()) {
            layout.addView(av);
        } else {
            layout.addView(av, index);
        }
        return av;
    }

    /**
     * Points the view at this chapter's download URL and local file, and resets the start time to
     * 0 so playback begins at the chapter start until selectRow sets a verse. The download button
     * shows done, idle or spinning according to the file and any running download.
     */
    void updateRealAudioView(AudioView av, String url, String fileName, String fileLabel, String bibleCode) {
        String filePath = AudioLink.getLocalFilePath(mainActivity);
        av.bibleCode = bibleCode;
        av.bookId = bookId;
        av.chapterId = chapterId;
        av.filePath = filePath;
        av.downloadUrl = url;
        av.fileName = fileName;
        av.startPlayTime = 0;
        TextView musicLabel = av.findViewById(R.id.music_label);
        if (fileLabel != null) {
            musicLabel.setText(fileLabel);
        }
        // A file still at the older per-translation path is renamed to the per-chapter name, so an
        // earlier download counts as present below.
        File f = new File(filePath, av.fileName);
        try {
            File oldFile = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode));
            if (oldFile.exists()) {
                oldFile.renameTo(f);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "move file:" + fileName + " error");
        }

        DownloadButton downloadButton = av.findViewById(R.id.audioDownload);
        if (f.exists()) {
            downloadButton.setDownloadSuccess();
        } else {
            downloadButton.reset();
        }
        // Only the translation whose code matches the running download's bibleCode parameter shows
        // the spinner.
        if (DownloadTask.isDownloading) {
            String downloadingBibleCode = (String) DownloadTask.paramMap.get("bibleCode");
            if (av.bibleCode.equalsIgnoreCase(downloadingBibleCode)) {
                downloadButton.startSpin();
            }
        }
    }

    /**
     * Prefers abbreviated book names for the title and falls back to full names when the
     * translation has none. The subtitle shows the second translation's full name, or is cleared
     * for a single translation.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {
        Toolbar toolbar = mainActivity.findViewById(R.id.toolBar);
        //get book name
        String[] bookNameArray = AudioLink.getBookNameAbbrArray(firstBibleCode);
        if (bookNameArray == null) {
            bookNameArray = AudioLink.getBookNameArray(firstBibleCode);
        }
        String bookName = bookNameArray[bookId - 1];
        toolbar.setTitle(bookName + " " + chapterId);
        if (secondBibleCode == null) {
            toolbar.setSubtitle(null);
        } else {
            String bookName2 = AudioLink.getBookNameArray(secondBibleCode)[bookId - 1];
            toolbar.setSubtitle(bookName2);
        }
    }

    /**
     * Makes slot index of the audio panel hold a view of the right kind for this translation: real
     * audio when getAudioUrl returns data, speech otherwise.
     */
    void updateAudioPanel(Activity activity, int bookId, int chapterId, String bibleCode, int index) {

        Object[] audio = VerseManager.getAudioUrl(activity, bookId, chapterId, bibleCode);
        int audioType;
        String downloadUrl = null;
        String fileName = null;
        String fileLabel = null;
        if (audio == null) {
            audioType = BibleConfig.AUDIO_TYPE_TTS;
        } else {
            downloadUrl = (String) audio[0];
            fileName = (String) audio[1];
            fileLabel = (String) audio[2];
            audioType = BibleConfig.AUDIO_TYPE_REAL;
        }
        AudioView av = null;
        ViewGroup layout = activity.findViewById(R.id.audioLayout);
        // A child is reused only when another child follows it. With [view0, settings], index 0
        // reuses view0, while index 1 builds a new view before settings. A reused view of the
        // other audio type is removed and rebuilt.
        if (layout.getChildCount() > index + 1) {
            View child = layout.getChildAt(index);
            if (child instanceof AudioView) {
                av = (AudioView) child;
                if (av.getAudioType() != audioType) {
                    layout.removeView(child);
                    av = null;
                }
            }
        }
        if (av == null) {
            av = buildAudioView(bibleCode, audioType, index);
        }
        // The tag links the view to its translation for lookups in selectRow, clickPlay and
        // updateDownloadButton.
        av.setTag("audio_view_" + bibleCode);
        av.bibleCode = bibleCode;
        if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
            VerseManager.this.updateRealAudioView(av, downloadUrl, fileName, fileLabel, bibleCode);
        } else {
            // Speech views show the translation's version name instead of a file label.
            String versionName = AudioLink.bibleMap.get(bibleCode).getVersionName();
            TextView musicLabel = av.findViewById(R.id.music_label);
            musicLabel.setText(versionName);
        }
    }

    /**
     * Applies the saved font size only when it lies from 10 to 50; otherwise the WebView keeps its
     * current size. Background index n selects drawable background(n+1), e.g. 2 selects
     * background3.
     */
    public void updateUISetting() {
        SharedPreferences sp = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
        int fontSize = sp.getInt("font_size", 18);
        if (fontSize >= 10 && fontSize <= 50) {
            WebView wv = mainActivity.findViewById(R.id.verse_web_view);
            wv.getSettings().setDefaultFontSize(fontSize);
        }

        int bgId = sp.getInt("background", 0);
        int backgroundId = mainActivity.getResources().getIdentifier("background" + (bgId + 1), "drawable", mainActivity.getPackageName());

        NestedScrollWebView wv = mainActivity.findViewById(R.id.verse_web_view);
        // Whether scrolling the page also scrolls the toolbar comes from preferences, true by
        // default.
        wv.toolbarScroll = sp.getBoolean("toolbar_scroll", true);
        Bitmap bm = BitmapFactory.decodeResource(mainActivity.getResources(), backgroundId);
        BitmapDrawable bmd = new BitmapDrawable(mainActivity.getResources(), bm);
        bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        wv.setBackground(bmd);
    }

    /**
     * Keeps the audio panel in step with the chosen translations: slot 0 first, slot 1 second,
     * slot 2 third. It removes tagged audio views for translations no longer shown, then makes
     * sure one AudioSettingView exists and gives it maxVerseId.
     */
    public void updateDownloadButton(SharedPreferences sp) {
        VerseManager.this.updateAudioPanel(mainActivity, bookId, chapterId, firstBibleCode, 0);
        ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.audioLayout);

        if (secondBibleCode != null) {
            VerseManager.this.updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);
            String thirdBibleCode = sp.getString("third_bible_code", null);
            if (thirdBibleCode == null) {
                if (layout.getChildCount() > 2) {
                    View child = layout.getChildAt(2);
                    // Calls toString on each checked child's tag, so every child at these
                    // positions needs a tag; audio views and the settings view both get one.
                    if (child.getTag().toString().startsWith("audio_view_")) {
                        layout.removeView(child);
                    }
                }
            } else {
                VerseManager.this.updateAudioPanel(mainActivity, bookId, chapterId, thirdBibleCode, 2);
            }
        } else {
            // Walks backwards so each removal does not shift children not yet visited; slot 0, the
            // first translation, is kept.
            for (int i = layout.getChildCount() - 1; i >= 1; i--) {
                View child = layout.getChildAt(i);
                if (child.getTag().toString().startsWith("audio_view_")) {
                    layout.removeView(child);
                }
            }
        }

        // The settings view is created once and then found again by its tag on later chapters.
        AudioSettingView audioSettingView = (AudioSettingView) layout.findViewWithTag("AudioSettingView");
        if (audioSettingView == null) {
            audioSettingView = new AudioSettingView(mainActivity, layout, null);
            audioSettingView.setTag("AudioSettingView");
            layout.addView(audioSettingView);
        }
        audioSettingView.maxVerseId = maxVerseId;
    }

    /**
     * Translations without audio files are spoken: a local broadcast asks the speech player to
     * start for that code. Otherwise the shared player is stopped if it holds another chapter,
     * paused if playing, and this translation's view starts playback.
     */
    @JavascriptInterface
    public void clickPlay(String str) {
        int verse = Integer.parseInt(str);
        LabeledItem labeledItem = verseList.get(verse);
        if (AudioLink.bibleMap.get(labeledItem.bibleCode).getAudioFiles() == null) {
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onClickSpeakPlay");
            intent.putExtra("bibleCode", labeledItem.bibleCode);
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
            return;
        }
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // AudioPlayer.paramMap must already hold Integer values for bookId and chapterId; these
        // casts unbox them.
        int playBookId = (Integer) AudioPlayer.paramMap.get("bookId");
        int playChapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
        if (playBookId != bookId || playChapterId != chapterId) {
            audioPlayer.stop();
        }

        if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
            audioPlayer.pause();
        }
        ViewGroup layout = mainActivity.findViewById(R.id.audioLayout);
        AudioView av = (AudioView) layout.findViewWithTag("audio_view_" + labeledItem.bibleCode);
        av.startPlayAudio();
    }

    /**
     * Feeds speech one verse at a time. It advances selectedIndex to the next row of the given
     * code, scrolls there, and returns cleaned lower-case text. At the chapter end it restarts the
     * chapter when repeat is on, moves to the next chapter otherwise, and returns null when there
     * is none.
     */
    public String getCurrentSpeakVerse(Context context, String bibleCode) {
        boolean found = false;
        for (int j = selectedIndex + 1; j < verseList.size(); j++) {
            LabeledItem l = verseList.get(j);
            if (l.bibleCode.equalsIgnoreCase(bibleCode)) {
                selectedIndex = j;
                found = true;
                break;
            }
        }
        // selectedIndex is reset to -1 here; when goNext runs, selectChapter also resets it and
        // rebuilds verseList, so either way the search below starts at row 0.
        if (found == false) {
            selectedIndex = -1;
            boolean keepSpeaking = false;
            SharedPreferences sp = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
            if (sp.getBoolean("audio_repeat", false)) {
                keepSpeaking = true;
            } else {
                keepSpeaking = this.goNext();
            }
            if (keepSpeaking) {
                for (int j = selectedIndex + 1; j < verseList.size(); j++) {
                    LabeledItem l = verseList.get(j);
                    if (l.bibleCode.equalsIgnoreCase(bibleCode)) {
                        selectedIndex = j;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            LabeledItem l = verseList.get(selectedIndex);
            scrollToVerse(bibleCode, l.verseId);
            String verseName = l.text;
            // A row with verse id 0 is prefixed with its translation's book name, e.g. "Name.
            // text".
            if (l.verseId == 0) {
                if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
                    verseName = firstBookName + ". " + verseName;
                } else {
                    verseName = secondBookName + ". " + verseName;
                }
            }
            // Removes apostrophes, turns colons and bracketed parts into spaces, then strips tags:
            // "<i>He</i> said: [a] don't" becomes "he said    dont".
            return verseName.replaceAll("'", "").replaceAll(":", " ")
                    .replaceAll("\\[[^\\]]+\\]", " ").replaceAll("<[^>]+>", "").toLowerCase();
        }
        return null;
    }

    /**
     * The page passes the row and "true" to add; the call receives the inverted flag as its last
     * argument. The row's verse HTML is passed as the bookmark comment.
     */
    @JavascriptInterface
    public void clickBookmark(String str, String add) {
        int verse = Integer.parseInt(str);
        boolean bookmark = "true".equalsIgnoreCase(add);
        LabeledItem labeledItem = verseList.get(verse);
        String bibleCode = labeledItem.bibleCode;
        String bookName = AudioLink.getBookNameArray(bibleCode)[bookId - 1];
        String comment = verseList.get(verse).text;
        BookmarksActivity.bookmark(mainActivity, bookName, comment, bookId, chapterId, labeledItem.verseId, labeledItem.bibleCode, !bookmark);
    }

    /**
     * Shares the verse as plain text, with tags stripped and a reference line first, e.g. "Name
     * 3:16 \n" followed by the text, through the system chooser.
     */
    @JavascriptInterface
    public void clickShare(String str) {
        int verse = Integer.parseInt(str);
        LabeledItem labeledItem = verseList.get(verse);
        String bibleCode = labeledItem.bibleCode;
        String bookName = AudioLink.getBookNameArray(bibleCode)[bookId - 1];
        String comment = verseList.get(verse).text;
        String rawComment = comment.replaceAll("<[^>]+>", "");
        rawComment = bookName + " " + chapterId + ":" + labeledItem.verseId + " \n" + rawComment;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, rawComment);
        shareIntent.setType("text/plain");
        mainActivity.startActivity(Intent.createChooser(shareIntent, "Share verse:" + bookName + " " + chapterId + ":" + labeledItem.verseId));
    }

    /**
     * Uses AudioUtil's chapter counts, the book order of the pages. Returns null at book 1
     * chapter 1. E.g. book 2 chapter 1 gives {1, last chapter of book 1}.
     */
    public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
        int newBookId = 0;
        int newChapterId = 0;
        if (chapterId > 1) {
            newChapterId = chapterId - 1;
            newBookId = bookId;
        } else if (bookId > 1) {
            int bookIndex = bookId - 1;
            newBookId = bookId - 1;
            // bookIndex - 1 is the new book's position in the count array, so the result is that
            // book's last chapter.
            newChapterId = AudioUtil.getChapterCountArray(null)[bookIndex - 1];
        }
        int[] ids = null;
        if (newBookId > 0) {
            ids = new int[2];
            ids[0] = newBookId;
            ids[1] = newChapterId;
        }
        return ids;
    }

    /**
     * Bridge methods run on a WebView thread, not the UI thread; the change of chapter rebuilds
     * views, so it is posted to the UI thread. A left swipe goes to the previous chapter.
     */
    @JavascriptInterface
    public void onSwipeLeft() {
        new Thread() {
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        goPrevious();
                    }
                });
            }
        }.start();
    }

    /**
     * Same hand-off as onSwipeLeft; a right swipe goes to the next chapter.
     */
    @JavascriptInterface
    public void onSwipeRight() {
        new Thread() {
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        goNext();
                    }
                });
            }
        }.start();
    }

    /**
     * Counterpart of getPreviousBookChapterId using the same counts. The last chapter of a book
     * gives {book + 1, 1}, and the last chapter of the last book gives null.
     */
    public static int[] getNextBookChapterId(int bookId, int chapterId) {
        int newBookId = 0;
        int newChapterId = 0;
        int chapterCount = AudioUtil.getChapterCountArray(null)[bookId - 1];
        int bookCount = AudioUtil.getChapterCountArray(null).length;
        if (chapterId < chapterCount) {
            newChapterId = chapterId + 1;
            newBookId = bookId;
        } else if (bookId < bookCount) {
            newBookId = bookId + 1;
            newChapterId = 1;
        }
        int[] ids = null;
        if (newBookId > 0) {
            ids = new int[2];
            ids[0] = newBookId;
            ids[1] = newChapterId;
        }
        return ids;
    }

    /**
     * Returns {bookId, chapterId, url, fileName, label} for the next chapter, or null where
     * getAudioUrl gives null.
     */
    public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
        // The audio is looked up for the neighbouring chapter, and its ids are put in front of the
        // URL, file name and label.
        int[] ids = getNextBookChapterId(bookId, chapterId);
        if (ids == null) {
            return null;
        }
        bookId = ids[0];
        chapterId = ids[1];
        Object[] audio = getAudioUrl(context, bookId, chapterId, bibleCode);
        if (audio == null) {
            return null;
        }
        return new Object[]{bookId, chapterId, audio[0], audio[1], audio[2]};
    }

    /**
     * Queries this chapter in up to three translation databases and interleaves their rows. Each
     * pass writes, for each translation in turn, its pending headings and one verse, so matching
     * positions sit next to each other and verseList follows the same order. Cursors and databases
     * are closed at the end.
     */
    void buildBilingualVerse(Integer bookId, Integer chapterId, StringBuilder stringBuilder,
                             String firstBibleCode, String secondBibleCode,
                             List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {
        Cursor[] cursor = new Cursor[3];

        SQLiteDatabase[] db = new SQLiteDatabase[3];
        SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);

        Map<Integer, Float[]> audioTimeMap1 = null;
        Map<Integer, Float[]> audioTimeMap2 = null;
        if (firstBibleCode != null) {
            String audioType = sp.getString("audio_type_" + firstBibleCode, null);
            audioTimeMap1 = AudioLink.getAudioTimeMap(mainActivity, firstBibleCode, audioType, bookId, chapterId);
            // The first translation's order column may come from a build setting; without one,
            // verse_id is used.
            String orderBy = (String) Util.getBuildConfigValue("LOCAL_ORDER_BY");
            if (orderBy == null) {
                orderBy = "verse_id";
            }
            String tableName = AudioLink.bibleMap.get(firstBibleCode).resolveTableName(mainActivity);
            String contentCol = "content";
            // The content column defaults to "content", may be replaced by AudioUtil's answer for
            // this table, and is finally overridden by the translation's own column name when that
            // is non-empty.
            Object ret = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
                    new Class[]{Context.class, String.class},
                    new Object[]{mainActivity, tableName});
            if (ret != null) {
                contentCol = ret.toString();
            }
            String content = AudioLink.bibleMap.get(firstBibleCode).getContentColumn();
            if (content == null || content.length() == 0) {
                content = contentCol;
            }
            // buildVerse reads columns by position, so each query must select verse_id first and
            // the text second.
            String sql = "select verse_id," + content + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + orderBy;
            db[0] = AudioLink.getDatabase(mainActivity, firstBibleCode);
            cursor[0] = db[0].rawQuery(sql, null);
        }
        if (secondBibleCode != null) {
            String content = AudioLink.bibleMap.get(secondBibleCode).getContentColumn();
            if (content == null || content.length() == 0) {
                content = "content";
            }
            String tableName = AudioLink.bibleMap.get(secondBibleCode).resolveTableName(mainActivity);

            String type = sp.getString("audio_type_" + secondBibleCode, null);
            audioTimeMap2 = AudioLink.getAudioTimeMap(mainActivity, secondBibleCode, type, bookId, chapterId);
            String sql = "select verse_id," + content + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by rowid";
            db[1] = AudioLink.getDatabase(mainActivity, secondBibleCode);
            cursor[1] = db[1].rawQuery(sql, null);
        }

        String thirdBibleCode = sp.getString("third_bible_code", null);
        if (thirdBibleCode != null) {
            String content = "content";
            String tableName = AudioLink.bibleMap.get(thirdBibleCode).resolveTableName(mainActivity);
            String sql = "select verse_id," + content + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by verse_id";
            db[2] = AudioLink.getDatabase(mainActivity, thirdBibleCode);
            cursor[2] = db[2].rawQuery(sql, null);
        } else {
            cursor[2] = null;
        }

        StringBuilder stringBuilder1;
        StringBuilder stringBuilder2;
        StringBuilder stringBuilder3;
        // each pass takes the titles and one verse from every cursor, until no cursor has rows left
        boolean hasRow;
        // Each inner loop skips heading rows, which buildVerse buffers and reports as not built,
        // and stops after one verse. The outer loop ends after a pass in which no cursor moved.
        // E.g. first = [heading, v1], second = [v1]: pass one writes the heading with first v1,
        // then second v1.
        do {
            hasRow = false;
            // A fresh buffer each pass attaches a translation's headings to its next verse;
            // headings after its last verse are never written to the page.
            stringBuilder1 = new StringBuilder();
            while (cursor[0] != null && cursor[0].moveToNext()) {
                boolean noAudio = AudioLink.bibleMap.get(firstBibleCode).getAudioFiles() == null;
                boolean built = buildVerse(cursor[0], chapterId, "First", audioTimeMap1, audioTimeList, firstBibleCode, bookmarkList, noteList, stringBuilder, stringBuilder1, noAudio);
                hasRow = true;
                if (built) {
                    break;
                }
            }
            stringBuilder2 = new StringBuilder();
            while (cursor[1] != null && cursor[1].moveToNext()) {
                boolean noAudio = AudioLink.bibleMap.get(secondBibleCode).getAudioFiles() == null;
                boolean built = buildVerse(cursor[1], chapterId, "Second", audioTimeMap2, audioTimeSecondList, secondBibleCode, bookmarkList, noteList, stringBuilder, stringBuilder2, noAudio);
                hasRow = true;
                if (built) {
                    break;
                }
            }
            stringBuilder3 = new StringBuilder();
            while (cursor[2] != null && cursor[2].moveToNext()) {
                boolean built = buildVerse(cursor[2], chapterId, "Third", null, audioTimeThirdList, thirdBibleCode, bookmarkList, noteList, stringBuilder, stringBuilder3, true);
                hasRow = true;
                if (built) {
                    break;
                }
            }
        } while (hasRow);

        if (cursor[0] != null) {
            cursor[0].close();
        }
        if (cursor[1] != null) {
            cursor[1].close();
        }
        if (cursor[2] != null) {
            cursor[2].close();
        }
        if (db[0] != null) {
            db[0].close();
        }
        if (db[1] != null) {
            db[1].close();
        }
        if (db[2] != null) {
            db[2].close();
        }
    }

    /**
     * Single-translation builder over a database the caller opened and still owns. Headings come
     * from AudioUtil's chapter title list and from rows whose verse id is not positive; pending
     * headings are written just before the next verse paragraph. Bookmarks and notes are matched
     * by verse id only.
     */
    void buildSingleVerse(SQLiteDatabase db, Integer bookId, Integer chapterId, StringBuilder stringBuilder,
                          String bibleCode,
                          List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {

        //handle chapter title list
        List<Object[]> chapterTitleList = (List<Object[]>) Util.invokeStaticMethod("getChapterTitleArray", AudioUtil.class,
                new Class[]{Context.class, SQLiteDatabase.class, Integer.class, Integer.class},
                new Object[]{mainActivity, db, bookId, chapterId});

        SharedPreferences sp = mainActivity.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
        String type = sp.getString("audio_type_" + bibleCode, null);
        Map<Integer, Float[]> audioTimeMap = AudioLink.getAudioTimeMap(mainActivity, bibleCode, type, bookId, chapterId);

        int audioType = sp.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        String tableName = AudioLink.bibleMap.get(bibleCode).resolveTableName(mainActivity);
        // When AudioUtil names a verse-label column, it is selected as well and its value replaces
        // the printed verse number.
        String verseLabel = (String) Util.invokeStaticMethod("getVerseLabel", AudioUtil.class,
                new Class[]{Context.class},
                new Object[]{mainActivity});
        String sql = "";
        if (verseLabel != null) {
            sql = "," + verseLabel;
        }
        Object ret = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
                new Class[]{Context.class, String.class},
                new Object[]{mainActivity, tableName});
        String contentColumn = "content";
        if (ret != null) {
            contentColumn = ret.toString();
        }

        // The text column is aliased to content so the getColumnIndex("content") read below works
        // whatever the source column is called.
        sql = "select verse_id," + contentColumn + " content " + sql + " from " + tableName + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by rowid";
        Cursor cursor = db.rawQuery(sql, null);

        StringBuilder sb = new StringBuilder();
        int chapterTitleCurrentIndex = 0;
        while (cursor.moveToNext()) {
            int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            if (chapterTitleList != null && chapterTitleCurrentIndex <= chapterTitleList.size() - 1) {
                Object[] arrObj = chapterTitleList.get(chapterTitleCurrentIndex);
                // A title entry {4, "Title"} is printed before verse 5; entries are consumed in
                // order, one per row at most.
                if ((Integer) arrObj[0] + 1 == verseId) {
                    sb.append("<h4>" + arrObj[1] + "</h4>");
                    chapterTitleCurrentIndex++;
                }
            }
            String verse = cursor.getString(cursor.getColumnIndex("content"));

            if (verseId > 0) {
                String printVerseId = "" + verseId;
                if (verseLabel != null) {
                    printVerseId = cursor.getString(cursor.getColumnIndex(verseLabel));
                }
                String verseHtml = "<span>" + printVerseId + "</span>&nbsp;" + verse;
                LabeledItem labeledItem = new LabeledItem(verseId, bibleCode);
                List<String> classList = new ArrayList<>();
                for (int i = 0; i < bookmarkList.size(); i++) {
                    BookmarksActivity.BookmarkInfo bookmarksInfo = bookmarkList.get(i);
                    if (bookmarksInfo.verseId == verseId) {
                        classList.add("bookmark");
                        break;
                    }
                }
                for (int i = 0; i < noteList.size(); i++) {
                    NotesActivity.NoteInfo noteInfo = noteList.get(i);
                    if (noteInfo.verseId == verseId) {
                        classList.add("underline");
                        labeledItem.shortName = noteInfo.content;
                        break;
                    }
                }
                // Rows are marked sync when a time map exists or the saved global audio type is
                // speech.
                if (audioTimeMap != null || audioType == BibleConfig.AUDIO_TYPE_TTS) {
                    classList.add("sync");
                }
                String classStr = "";
                if (classList.isEmpty() == false) {
                    classStr = " class='" + TextUtils.join(" ", classList) + "'";
                }
                verseHtml = sb.toString() + "<p" + classStr + " bc='" + bibleCode + "'>" + verseHtml + "</p>";
                sb = new StringBuilder();
                stringBuilder.append(verseHtml);
                labeledItem.text = verse;
                verseList.add(labeledItem);
                if (verseId > maxVerseId) {
                    maxVerseId = verseId;
                }

                if (audioTimeMap != null) {
                    Float[] times = audioTimeMap.get(Integer.valueOf(verseId));
                    float startTime = 0, endTime = 0;
                    if (times == null) {
                        startTime = 0;
                        endTime = 0;
                    } else {
                        startTime = times[0];
                        endTime = times[1];
                    }
                    MarkerPoint markerPoint = new MarkerPoint(verseId, startTime, endTime);
                    audioTimeList.add(markerPoint);
                }
            } else {
                verse = "<h4>" + verse + "</h4>";
                sb.append(verse);
            }
        }
        cursor.close();
    }

    /**
     * Handles one cursor row. A verse id above 0 writes a verse paragraph, together with any
     * headings already buffered in verseSB, to verseAllSB, records it in verseList and markerList,
     * and returns true. Other ids are buffered as h4 headings and return false.
     */
    boolean buildVerse(Cursor cursor, int chapterId, String flag, Map<Integer, Float[]> audioTimeMap,
                       List<MarkerPoint> markerList, String bibleCode,
                       List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList,
                       StringBuilder verseAllSB, StringBuilder verseSB, boolean noRealAudio) {
        int verseId = cursor.getInt(0);
        String verse = cursor.getString(1);
        // AudioUtil may rewrite the verse text for this translation; a null result keeps the text
        // unchanged.
        Object obj = Util.invokeStaticMethod("convertVerse", AudioUtil.class,
                new Class[]{Context.class, String.class, String.class},
                new Object[]{mainActivity, bibleCode, verse});
        if (obj != null) {
            verse = (String) obj;
        }

        if (verseId > 0) {
            if (verseId > maxVerseId) {
                maxVerseId = verseId;
            }
            // Without a time map no marker is added. A verse missing from the map gets 0 and 0,
            // which processAudioProgress never matches.
            if (audioTimeMap != null) {
                Float[] times = audioTimeMap.get(Integer.valueOf(verseId));
                float startTime = 0, endTime = 0;
                if (times == null) {
                    startTime = 0;
                    endTime = 0;
                } else {
                    startTime = times[0];
                    endTime = times[1];
                }

                MarkerPoint markerPoint = new MarkerPoint(verseId, startTime, endTime);
                markerList.add(markerPoint);
            }
            LabeledItem labeledItem = new LabeledItem(verseId, bibleCode);
            List<String> classList = new ArrayList<>();

            for (int i = 0; i < bookmarkList.size(); i++) {
                BookmarksActivity.BookmarkInfo bookmarksInfo = bookmarkList.get(i);
                // Bookmarks and notes must match both verse id and translation code, so a mark on
                // one translation does not show on another.
                if (bookmarksInfo.verseId == verseId && bookmarksInfo.bibleCode.equals(bibleCode)) {
                    classList.add("bookmark");
                    break;
                }
            }
            for (int i = 0; i < noteList.size(); i++) {
                NotesActivity.NoteInfo noteInfo = noteList.get(i);
                if (noteInfo.verseId == verseId && noteInfo.bibleCode.equals(bibleCode)) {
                    classList.add("underline");
                    labeledItem.shortName = noteInfo.content;
                    break;
                }
            }
            // sync is set when timings exist or the translation has no real audio and is spoken.
            if (audioTimeMap != null || noRealAudio) {
                classList.add("sync");
            }
            // Rows other than the first translation get their flag as a class, second or third,
            // presumably so the page can tell them apart; the first gets none.
            if (flag.equalsIgnoreCase("first") == false) {
                classList.add(flag.toLowerCase());
            }
            String classStr = "";
            if (classList.isEmpty() == false) {
                classStr = " class='" + TextUtils.join(" ", classList) + "'";
            }
            // E.g. verse 3 of a second translation with a buffered heading gives <h4>T</h4><p
            // class='sync second' bc='CODE'><span>3</span>&nbsp;text</p>.
            verseSB.append( "<p" + classStr +
                    " bc='" + bibleCode + "'><span>" + verseId + "</span>&nbsp;");
            verseSB.append("" + verse);
            verseSB.append("</p>");
            verseAllSB.append(verseSB.toString());

            labeledItem.text = verse;
            verseList.add(labeledItem);
            return true;
        } else {
            verse = "<h4>" + verse + "</h4>";
            verseSB.append(verse);
        }
        return false;
    }

}
