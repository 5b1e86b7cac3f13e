/*
 * Exercises the bible version list screen opened from the main screen: choosing a second
 * translation, deleting it, downloading a version's database and changing a version's settings.
 * setUp registers an extra downloadable version, TEST_DL, in AudioLink's static list and map, and
 * tearDown removes it and resets DownloadTask's static client and flags, since both outlive a
 * single test. Screens open through start, which keeps each controller for closing and idles the
 * main looper. Rows are looked up among the list's laid-out children, which the tall screen
 * qualifier makes complete.
 */
package com.jalbeza.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.*;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row on screen
public class BibleVersionActivityTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final BibleVersion download = new BibleVersion();
    private final MockWebServer server = new MockWebServer();
    private MainNewActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        main = start(Robolectric.buildActivity(MainNewActivity.class));
        prefs = main.getSharedPreferences("BIBLE", 0);
        // bible.json ships no version to download: an English one is added as AudioLink builds it.
        download.setVersionName("Test Version");
        download.setCode("TEST_DL");
        // Until a test_db.db file is written, selecting this version is refused as not downloaded.
        download.setDbName("test_db");
        download.setTableNameCache("verse_english");
        download.setLanguage("English");
        download.setRowType(1);
        download.setDownload(1);
        download.setVersionCode(1);
        // Two audio choices and one checkbox option that defaults on; the settings test reads both
        // back from the dialog.
        download.setAudioFiles(new JSONArray("[{code:'a',name:'Audio A'},{code:'b',name:'Audio B'}]"));
        download.setTextFiles(new JSONArray("[{code:'show_notes',name:'Show notes',type:'checkbox',default:1}]"));
        AudioLink.bibleList.get(1).add(download);
        AudioLink.bibleMap.put("TEST_DL", download);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        opened.forEach(ActivityController::close); // LocalBroadcastManager outlives the test
        AudioLink.bibleList.get(1).remove(download);
        AudioLink.bibleMap.remove("TEST_DL");
        DownloadTask.httpClient.setProxy(null);
        DownloadTask.httpClient.setSslSocketFactory(null);
        DownloadTask.isDownloading = false;
        DownloadTask.theDownloadTask = null;
        DownloadTask.paramMap.clear();
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        opened.add(controller);
        T activity = controller.setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen as the main screen's selectBibleVersion does. */
    private Activity open(int index) {
        main.selectBibleVersion(index);
        // The intent is taken from the main screen's request for a result and used to build the
        // version screen, so it opens with exactly the extras the main screen chose.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(Robolectric.buildActivity(BibleVersionActivity.class, intent));
    }

    private static View row(Activity screen, String name) {
        ExpandableListView list = screen.findViewById(R.id.bible_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Requiring a selectBible view skips group header rows, whose group_name holds a
            // language.
            if (row.findViewById(R.id.selectBible) != null && name.equals(text(row, R.id.group_name))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, String name, int button) {
        row(screen, name).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton dialogView(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is taken and cast, so the text must belong to a radio
        // button or checkbox.
        return (CompoundButton) found.get(0);
    }

    @Test
    public void selectsTheSecondTranslationButRefusesTheFirstOneAndAnUndownloadedOne() {
        Activity screen = open(1);
        ExpandableListView list = screen.findViewById(R.id.bible_list);
        // The first header joins its language name and its online_count text.
        assertEquals("Hebrew 1", text(list.getChildAt(0), R.id.group_name) + " " + text(list.getChildAt(0), R.id.online_count));
        // All three groups start expanded.
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
        assertEquals("JPS Tanakh 1917", text(row(screen, "JPS English"), R.id.bible_full_name));
        // a recycled row of another kind, here a book row of the drawer, is not reused as a version row
        ExpandableListView drawer = main.findViewById(R.id.menu_list);
        // A book row from the drawer's adapter is passed as convertView, and the version adapter
        // must still return a version row showing Tanakh.
        View bookRow = drawer.getExpandableListAdapter().getChildView(0, 0, false, null, drawer);
        assertEquals("Tanakh", text(list.getExpandableListAdapter().getChildView(0, 0, false, bookRow, list), R.id.group_name));

        click(screen, "Tanakh", R.id.selectBible);
        assertEquals("Can't select same bible version!", ShadowToast.getTextOfLatestToast());
        click(screen, "Test Version", R.id.selectBible);
        assertEquals("Please download the bible at first!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // French is downloaded and differs from the main version, so its code is stored, the
        // screen closes and the main toolbar shows its first book name as subtitle.
        click(screen, "French", R.id.selectBible);
        assertEquals("JPS_FRENCH", prefs.getString("second_bible_code", null));
        assertTrue(screen.isFinishing());
        assertEquals("La Genèse", ((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle().toString());
    }

    @Test
    public void deleteRemovesTheSecondTranslationAndTheMainScreenReloads() {
        Activity screen = open(1);
        shadowOf(screen).clickMenuItem(R.id.delete_bible);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("second_bible_code"));
        assertNull(((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle());
        // The reloaded page no longer contains the verse text of the removed translation.
        assertFalse(MainNewActivityTest.pageText(main).contains("In the beginning"));
    }

    @Test
    public void downloadsAndUnzipsTheDatabaseThenTheVersionCanBeSelected() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        byte[] db;
        // The zip holds a real database from the app's assets under the entry name test_db.db, so
        // the unpacked file can be compared byte for byte.
        try (InputStream in = main.getAssets().open("hebrew_20190120.db"); ZipOutputStream out = new ZipOutputStream(zip)) {
            db = in.readAllBytes();
            out.putNextEntry(new ZipEntry("test_db.db"));
            out.write(db);
        }
        // Through a proxy, an https request first sends CONNECT; this reply accepts it and then
        // turns the socket into a TLS server, and the next reply answers the tunnelled GET with
        // the zip.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders()); // CONNECT
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        // over TLS: the server holds a certificate for downloads.example, which the client trusts
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/data/downloads.p12")) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        serverKeys.init(keys, "password".toCharArray());
        TrustManagerFactory clientTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        clientTrust.init(keys);
        SSLContext serverTls = SSLContext.getInstance("TLS"), clientTls = SSLContext.getInstance("TLS");
        serverTls.init(serverKeys.getKeyManagers(), null, null);
        clientTls.init(null, clientTrust.getTrustManagers(), null);
        server.useHttps(serverTls.getSocketFactory(), true);
        server.start();
        // Both settings live on the static shared client, so tearDown sets them back to null.
        DownloadTask.httpClient.setProxy(server.toProxyAddress());
        DownloadTask.httpClient.setSslSocketFactory(clientTls.getSocketFactory());
        Activity screen = open(1);
        // The bundled Tanakh needs no download, so its row hides the button.
        assertEquals(View.GONE, row(screen, "Tanakh").findViewById(R.id.bibleDownload).getVisibility());
        DownloadButton button = row(screen, "Test Version").findViewById(R.id.bibleDownload);
        button.performClick();
        // Drains started services until the database download intent, then runs it in a freshly
        // built service.
        Intent intent;
        do {
            intent = shadowOf(main.getApplication()).getNextStartedService();
        } while (!"downloadDatabase".equals(intent.getAction()));
        Robolectric.buildService(AudioPlayService.class, intent).create().startCommand(0, 1);
        MainNewActivityTest.waitFor(20000, () -> !DownloadTask.isDownloading);

        // The file written to the files directory equals the zipped asset byte for byte, so the
        // archive was unpacked intact.
        assertArrayEquals(db, Files.readAllBytes(new File(screen.getFilesDir(), "test_db.db").toPath()));
        assertTrue(ShadowToast.showedToast("Download success!"));
        // The proxy sees a CONNECT to port 443 before the GET, and the GET records a TLS version,
        // so it went through the encrypted tunnel.
        assertEquals("CONNECT downloads.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /bible/db/test_db.zip HTTP/1.1", get.getRequestLine());
        assertNotNull(get.getTlsVersion());
        assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility()); // filled circle under the tick

        // Once downloaded, a version like the one the first test refuses can be chosen as second
        // translation.
        click(screen, "Test Version", R.id.selectBible);
        assertEquals("TEST_DL", prefs.getString("second_bible_code", null));
    }

    @Test
    public void settingsDialogStoresTheAudioTypeAndEachOption() {
        Activity screen = open(0);
        // Tanakh has no settings button, while Test Version, which lists audio and text options,
        // has one.
        assertEquals(View.GONE, row(screen, "Tanakh").findViewById(R.id.setting).getVisibility());
        click(screen, "Test Version", R.id.setting);
        // The first audio choice and the checkbox whose default is 1 start checked.
        assertTrue(dialogView("Audio A").isChecked());
        assertTrue(dialogView("Show notes").isChecked());
        dialogView("Audio B").performClick();
        dialogView("Show notes").performClick();
        // The audio choice is stored per version under audio_type_ followed by the version code,
        // while the checkbox is stored under its own code, show_notes.
        assertEquals("b", prefs.getString("audio_type_TEST_DL", null));
        assertFalse(prefs.getBoolean("show_notes", true));
    }
}
