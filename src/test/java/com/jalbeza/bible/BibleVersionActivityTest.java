package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BibleVersionActivityTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainNewActivity main;
    private SharedPreferences prefs;
    private final BibleVersion download = new BibleVersion();

    @Before
    public void setUp() throws Exception {
        main = start(Robolectric.buildActivity(MainNewActivity.class));
        prefs = main.getSharedPreferences("BIBLE", 0);
        // bible.json ships no version to download: an English one is added as AudioLink builds it.
        download.setVersionName("Test Version");
        download.setLanguageCode("Test info");
        download.setFileName("TEST_DL");
        download.setTitle("test_db");
        download.setTableNameCache("verse_english");
        download.setAuthor("English");
        download.setSortOrder(1);
        download.setIndex(1);
        download.setVersionCode(1);
        download.setAudioFiles(new JSONArray("[{code:'a',name:'Audio A',url:'TANAKH'},{code:'b',name:'Audio B',url:'TANAKH'}]"));
        download.setTextFiles(new JSONArray("[{code:'show_notes',name:'Show notes',type:'checkbox',default:1}]"));
        AudioLink.bibleList.get(1).add(download);
        AudioLink.bibleMap.put("TEST_DL", download);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: closed screens unregister their receivers.
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        AudioLink.bibleList.get(1).remove(download);
        AudioLink.bibleMap.remove("TEST_DL");
        DownloadTask.httpClient.setProxy(null);
        DownloadTask.isDownloading = false;
        DownloadTask.theDownloadTask = null;
        DownloadTask.needUnZip = false;
        DownloadTask.paramMap.clear();
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        opened.add(controller);
        T activity = controller.setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen with the intent the main screen's selectBibleVersion sends. */
    private Activity open(int index) {
        main.selectBibleVersion(index);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(Robolectric.buildActivity(BibleVersionActivity.class, intent));
    }

    private static View row(Activity screen, String name) {
        ExpandableListView list = screen.findViewById(R.id.bible_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.selectBible) != null
                    && name.equals(((TextView) row.findViewById(R.id.group_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View dialogView(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private void select(Activity screen, String name) {
        row(screen, name).findViewById(R.id.selectBible).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectsTheSecondTranslationButRefusesTheFirstOneAndAnUndownloadedOne() {
        Activity screen = open(1);
        ExpandableListView list = screen.findViewById(R.id.bible_list);
        assertEquals("Hebrew", ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.online_count)).getText().toString());
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
        assertEquals("JPS Tanakh 1917", ((TextView) row(screen, "JPS English").findViewById(R.id.bible_full_name)).getText().toString());

        select(screen, "Tanakh");
        assertEquals("Can't select same bible version!", ShadowToast.getTextOfLatestToast());
        select(screen, "Test Version");
        assertEquals("Please download the bible at first!", ShadowToast.getTextOfLatestToast());
        assertEquals("JPS_ENGLISH", prefs.getString("second_bible_code", null));
        assertFalse(screen.isFinishing());

        select(screen, "French");
        assertEquals("JPS_FRENCH", prefs.getString("second_bible_code", null));
        assertTrue(screen.isFinishing());
        assertEquals("La Genèse", ((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle().toString());
    }

    @Test
    public void deleteRemovesTheSecondTranslationAndBackReloadsTheMainScreen() {
        Activity screen = open(0);
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete_bible));
        WebView page = main.findViewById(R.id.verse_web_view);
        Object before = shadowOf(page).getLastLoadDataWithBaseURL();
        shadowOf(screen).clickMenuItem(R.id.back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNotSame(before, shadowOf(page).getLastLoadDataWithBaseURL());

        screen = open(1);
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete_bible));
        shadowOf(screen).clickMenuItem(R.id.delete_bible);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("second_bible_code"));
        assertNull(((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle());
        assertFalse(MainNewActivityTest.pageText(main).contains("In the beginning"));
    }

    @Test
    public void downloadsAndUnzipsTheDatabaseThenTheVersionCanBeSelected() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        byte[] db;
        try (InputStream in = main.getAssets().open("hebrew_20190120.db"); ZipOutputStream out = new ZipOutputStream(zip)) {
            db = in.readAllBytes();
            out.putNextEntry(new ZipEntry("test_db.db"));
            out.write(db);
        }
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        server.start();
        DownloadTask.httpClient.setProxy(server.toProxyAddress());
        try {
            Activity screen = open(1);
            assertEquals(View.GONE, row(screen, "Tanakh").findViewById(R.id.bibleDownload).getVisibility());
            DownloadButton button = row(screen, "Test Version").findViewById(R.id.bibleDownload);
            button.performClick();
            Intent intent;
            do {
                intent = shadowOf(main.getApplication()).getNextStartedService();
            } while (!"downloadDatabase".equals(intent.getAction()));
            Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 20000;
            while (DownloadTask.isDownloading && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("http://downloads.example/bible/db/test_db.zip", server.takeRequest().getPath());
            assertArrayEquals(db, Files.readAllBytes(new File(screen.getFilesDir(), "test_db.db").toPath()));
            assertTrue(ShadowToast.showedToast("Download success!"));
            assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility()); // filled circle under the tick

            select(screen, "Test Version");
            assertEquals("TEST_DL", prefs.getString("second_bible_code", null));
            assertTrue(screen.isFinishing());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void settingsDialogStoresTheAudioTypeAndEachOption() {
        Activity screen = open(0);
        assertEquals(View.GONE, row(screen, "Tanakh").findViewById(R.id.setting).getVisibility());
        row(screen, "Test Version").findViewById(R.id.setting).performClick();
        assertTrue(((CompoundButton) dialogView("Audio A")).isChecked());
        assertTrue(((CompoundButton) dialogView("Show notes")).isChecked());
        dialogView("Audio B").performClick();
        dialogView("Show notes").performClick();
        assertEquals("b", prefs.getString("audio_type_TEST_DL", null));
        assertFalse(prefs.getBoolean("show_notes", true));

        row(screen, "Test Version").findViewById(R.id.setting).performClick();
        assertTrue(((CompoundButton) dialogView("Audio B")).isChecked());
        assertFalse(((CompoundButton) dialogView("Show notes")).isChecked());
    }
}
