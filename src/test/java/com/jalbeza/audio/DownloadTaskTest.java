/*
 * Drives the chapter audio download of the Tanakh panel end to end. A click on its DownloadButton
 * starts a "download" service intent, press runs AudioPlayService with it, and DownloadTask
 * fetches from a MockWebServer that its shared static httpClient uses as proxy. DownloadTask keeps
 * its state in static fields, so each test clears them before and after and polls isDownloading
 * until the download ends. The tests then check files in the app's files directory, the recorded
 * requests and the toasts shown.
 */
package com.jalbeza.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.MainNewActivityTest;
import com.jalbeza.bible.R;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainNewActivity> controller;
    private MainNewActivity activity;
    private AudioView panel;
    private DownloadButton button;
    private ServiceController<AudioPlayService> service;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server.start();
        // As a proxy the mock server receives every request whatever its host, which is why
        // recorded paths are full URLs.
        DownloadTask.httpClient.setProxy(server.toProxyAddress());
        controller = Robolectric.buildActivity(MainNewActivity.class);
        activity = controller.setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        panel = ((ViewGroup) activity.findViewById(R.id.audioLayout)).findViewWithTag("audio_view_TANAKH");
        button = panel.findViewById(R.id.audioDownload);
    }

    @After
    public void tearDown() throws Exception {
        DownloadTask.httpClient.setProxy(null);
        server.shutdown();
        resetStatics();
        controller.close(); // LocalBroadcastManager outlives the test
    }

    private static void resetStatics() {
        DownloadTask.isDownloading = DownloadTask.isCancelling = false;
        DownloadTask.theDownloadTask = null;
        DownloadTask.paramMap.clear();
        AudioPlayer.getInstance().stop();
    }

    /** Clicks a panel button and runs the service intent it sends, as the system would. */
    private void press(View view, String action) {
        view.performClick();
        // A click may start other services first, so intents are drained until one carries the
        // wanted action.
        Intent intent;
        do {
            intent = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        // One service is built on the first press and reused, so later commands reach the same
        // instance, as with a running service.
        if (service == null) {
            service = Robolectric.buildService(AudioPlayService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static byte[] mp3(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The first three bytes form an ID3 tag, which Util.isMp3File accepts; the rest is the
            // index cut to a byte, so a misplaced or missing range changes the content.
            bytes[i] = (byte) (i < 3 ? "ID3".charAt(i) : i);
        }
        return bytes;
    }

    @Test
    public void batchDownloadResumesThePartialFileAndGoesOnWithTheNextTwoChapters() throws Exception {
        File dir = activity.getFilesDir();
        byte[] chapter1 = mp3(20000);
        // Only the first 5000 of the 20000 bytes are left as the chapter 1 partial file, so the
        // download must ask for the rest.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bible_1_1_tanakh.mp3.tmp"))) {
            out.write(chapter1, 0, 5000);
        }
        Files.write(new File(dir, "bible_1_3_tanakh.mp3.tmp").toPath(), mp3(4000)); // its server ignores Range
        // The 206 reply carries bytes 5000 to 19999, and 5000 + 15000 restores all 20000 bytes of
        // chapter1. Chapter 2 has no partial file and gets a full reply; chapter 3 gets 10000
        // bytes in a plain 200 reply.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(chapter1, 5000, 15000)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(mp3(30000))));
        server.enqueue(new MockResponse().setBody(new Buffer().write(mp3(10000))));

        press(button, "download");
        MainNewActivityTest.waitFor(20000, () -> !DownloadTask.isDownloading);

        assertEquals(3, server.getRequestCount());
        RecordedRequest first = server.takeRequest();
        assertEquals("http://media.example/bible/hebrew/t0101.mp3", first.getPath());
        // The Range start equals the 5000-byte length of the partial file.
        assertEquals("bytes=5000-", first.getHeader("Range"));
        server.takeRequest();
        assertEquals("http://media.example/bible/hebrew/t0103.mp3", server.takeRequest().getPath());
        assertArrayEquals(chapter1, Files.readAllBytes(new File(dir, "bible_1_1_tanakh.mp3").toPath()));
        // 10000 rather than 4000 + 10000 shows that the 200 reply replaced the partial file
        // instead of being appended to it.
        assertEquals(10000, new File(dir, "bible_1_3_tanakh.mp3").length());
        assertFalse(new File(dir, "bible_1_1_tanakh.mp3.tmp").exists());
        assertTrue(ShadowToast.showedToast(activity.bookNameMap.get(1) + " 1 download success!"));
        assertTrue(ShadowToast.showedToast("Batch download complete!"));
        assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility()); // filled circle under the tick

        press(panel.findViewById(R.id.audioPlay), "audio");
        // Play now points the player at the local chapter 1 file.
        assertEquals(new File(dir, "bible_1_1_tanakh.mp3").getPath(), AudioPlayer.getInstance().audioUrl);
    }

    @Test
    public void errorReplyCancelDownloadedChapterAndNoNetworkEachStopTheDownload() throws Exception {
        File file = new File(activity.getFilesDir(), "bible_1_1_tanakh.mp3");
        // A 503 reply ends the download with an error toast that carries the status code.
        server.enqueue(new MockResponse().setResponseCode(503));
        press(button, "download");
        MainNewActivityTest.waitFor(20000, () -> !DownloadTask.isDownloading);
        assertEquals("Download Error:audio server error:503", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, button.getChildAt(1).getVisibility()); // no spinning arc

        // The button spins, then shows the percentage; a press meanwhile cancels and keeps the .tmp.
        server.enqueue(new MockResponse().setBody(new Buffer().write(mp3(40000)))
                .setBodyDelay(1, TimeUnit.SECONDS).throttleBody(4000, 200, TimeUnit.MILLISECONDS));
        // The reply queued above waits 1 second, then sends 4000 bytes every 200 ms, so 40000
        // bytes take about 2 seconds, long enough to see the spin, then a percentage, and to
        // cancel midway.
        press(button, "download");
        MainNewActivityTest.waitFor(20000, () -> button.getChildAt(1).getVisibility() == View.VISIBLE && button.getChildAt(1).getAnimation() != null);
        MainNewActivityTest.waitFor(20000, () -> button.progressImageView.getVisibility() == View.VISIBLE && button.progressImageView.progress > 0);
        button.performClick();
        MainNewActivityTest.waitFor(20000, () -> !DownloadTask.isDownloading);
        assertFalse(DownloadTask.isCancelling);
        assertEquals(View.GONE, button.progressImageView.getVisibility());
        assertTrue(new File(file.getPath() + ".tmp").length() > 0);
        assertFalse(file.exists());

        // A complete file already at the final path makes the next press finish without a request.
        Files.write(file.toPath(), mp3(100));
        press(button, "download");
        MainNewActivityTest.waitFor(20000, () -> !DownloadTask.isDownloading);
        assertEquals("This chapter audio has been downloaded.", ShadowToast.getTextOfLatestToast());

        file.delete();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(button, "download");
        // Runs pending main-looper work so the toast has been posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network not connected! Please check your network.", ShadowToast.getTextOfLatestToast());
        // Only the 503 reply and the cancelled transfer reached the server; the already-downloaded
        // and offline presses sent nothing.
        assertEquals(2, server.getRequestCount());
    }
}
