/*
 * Tests notes end to end under Robolectric. From the main page it edits a verse's note in a
 * dialog, refuses blank text, copies text to the clipboard, saves, and checks that the page marks
 * the verse. It then opens the Notes screen to add, edit and swipe away notes and to export them
 * to an HTML file. Last, it returns to the page to check that edits and deletions made there reach
 * the verse editor and the page markup. openNotes and back stand in for the system's hand-off of
 * the request and the returned result, so they are used in pairs around work on the Notes screen.
 */
package com.jalbeza.bible;

import static com.jalbeza.bible.BookmarksActivityTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    /**
     * Fills the note field of the most recently shown dialog, so it must be called only after the
     * action that opens that dialog.
     */
    static Dialog edit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_content)).setText(text);
        return dialog;
    }

    static void click(Dialog dialog, int button) {
        // Runs queued main-looper work after the click, so that posted effects such as toasts,
        // list refreshes and page scripts are visible to the next assertion.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Notes screen from the page's menu, as a user does. */
    static NotesActivity openNotes(MainNewActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_note);
        // Robolectric records the started intent but does not launch the screen, so the Notes
        // screen is built by hand from that intent; the same intent is the request that back later
        // answers.
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Resets the process-wide default uncaught-exception handler to none after setup.
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        return notes;
    }

    /** Presses Back on the Notes screen and hands its result to the page, as the system does. */
    static void back(MainNewActivity main, NotesActivity notes) {
        notes.onBackPressed();
        assertTrue(notes.isFinishing());
        // Hands the finished screen's result code and data to the page as onActivityResult would
        // receive them; notes.getIntent() is the request the page started.
        shadowOf(main).receiveResult(notes.getIntent(), shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notesAreSavedRefusedListedAndExported() throws Exception {
        MainNewActivity main = (MainNewActivity) MainNewActivityTest.launch();
        VerseManager verses = main.getVerseManager();
        verses.clickEdit("1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no note yet, the editor for verse 1 starts from the verse reference followed by a
        // newline.
        assertEquals("Genesis 1:1\n", ((EditText) dialog.findViewById(R.id.note_content)).getText().toString());

        // Whitespace-only text is refused: a toast appears and the dialog stays open.
        click(edit("   "), R.id.note_save);
        assertEquals("Please Enter some text before saving", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        click(edit("Light first"), R.id.note_copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Light first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The same dialog object is reused, so the text set before copying is the text that gets
        // saved.
        click(dialog, R.id.note_save);
        assertTrue(!dialog.isShowing());
        WebView page = main.findViewById(R.id.verse_web_view);
        // Saving marks verse 1 through a script call on the page rather than through a reload.
        assertEquals("javascript:setNoteImage(1)", shadowOf(page).getLastLoadedUrl());
        verses.reloadVerse();
        // After a reload the verse's markup carries the underline class, so the mark outlasts the
        // script call.
        assertTrue(MainNewActivityTest.page(main).contains("<p class='underline sync second' bc='JPS_ENGLISH'><span>1</span>"));

        verses.clickEdit("1");
        // Once a note exists, the editor starts from the note's text followed by a newline, not
        // from the verse reference.
        assertEquals("Light first\n", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.note_content)).getText().toString());
        click(ShadowDialog.getLatestDialog(), R.id.note_cancel);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        NotesActivity notes = openNotes(main);
        notes.findViewById(R.id.fab_add_note).performClick();
        click(edit("Free note"), R.id.note_save);
        RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows: the new free note first, then the verse note, then a tips note that is
        // listed without being added here.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Free note", item(list, 0));
        assertEquals("Genesis 1:1\n\nLight first", item(list, 1));
        assertEquals("Tips 1:1\n\nswipe left to delete note.", item(list, 2));

        // a free note tapped in the list is changed, not added again
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(edit("Free note changed"), R.id.note_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Free note changed", item(list, 0));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(edit("Light updated"), R.id.note_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // A verse note keeps its reference and blank line as a prefix; only the text after them
        // changes.
        assertEquals("Genesis 1:1\n\nLight updated", item(list, 1));

        BookmarksActivityTest.swipeToStart(list, 0);
        // Swiping row 0 toward the start removes the free note, which leaves two rows.
        assertEquals(2, list.getAdapter().getItemCount());

        shadowOf(notes).clickMenuItem(R.id.export_notes);
        // Exporting twice must rewrite the file rather than append to it; the check below finds
        // exactly one html opening tag.
        shadowOf(notes).clickMenuItem(R.id.export_notes);
        File file = new File(notes.getExternalFilesDir(null), "notes.html");
        assertEquals("The notes have been save to file:" + file.getPath(), ShadowToast.getTextOfLatestToast());
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts the
        // tags: one tag gives two pieces.
        assertEquals(1, html.split("<html>", -1).length - 1);
        assertTrue(html.contains("<tr><td>JPS_ENGLISH&nbsp;Genesis&nbsp;1:1</td><td>Light updated</td>"));
        assertTrue(html.contains("<tr><td>Tips&nbsp;1:1</td><td>swipe left to delete note.</td>"));
        // The free note was deleted before the export, so it must not appear in the file.
        assertTrue(!html.contains("Free note"));

        // back on the page the verse's editor starts from the text edited in Notes
        back(main, notes);
        verses.clickEdit("1");
        assertEquals("Light updated\n", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.note_content)).getText().toString());
        click(ShadowDialog.getLatestDialog(), R.id.note_cancel);

        // a note deleted in Notes no longer marks its verse
        notes = openNotes(main);
        list = notes.findViewById(R.id.notes_recyclerview);
        BookmarksActivityTest.swipeToStart(list, 0);
        // Only the tips note remains after the Genesis note is swiped away.
        assertEquals(1, list.getAdapter().getItemCount());
        back(main, notes);
        assertTrue(!MainNewActivityTest.page(main).contains("<p class='underline"));
    }
}
