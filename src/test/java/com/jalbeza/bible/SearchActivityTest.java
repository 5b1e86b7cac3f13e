/*
 * Tests the search screen as it is opened from the main page. It covers searching one translation
 * when no second is set, and choosing a translation in the toolbar spinner that the screen
 * restores together with the keyword and results when built again. It also covers opening a
 * result, which shows its chapter scrolled to the verse. Search state lives in static fields of
 * SearchActivity, so resetSearch clears them before and after each test. openSearch keeps the
 * request intent in a field so that a test can hand the search's result back against it.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    @After
    public void resetSearch() {
        // These statics outlive the activity, which the restore test relies on; without this
        // reset, one test's keyword and results would carry into the next.
        SearchActivity.keyword = null;
        SearchActivity.verseAdapter = null;
        SearchActivity.spinnerSelectedIndex = 0;
    }

    Intent request;

    /** Opens the search screen from the main screen's toolbar, as a user does. */
    SearchActivity openSearch(Activity main) {
        shadowOf(main).clickMenuItem(R.id.navigation_search);
        // Kept in a field because the result of opening a hit must be handed back against this
        // same request.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    static Spinner spinner(Activity search) {
        Toolbar toolbar = search.findViewById(R.id.toolBar);
        // The spinner is the action view of a toolbar menu item, so it exists only when that item
        // does.
        return (Spinner) toolbar.getMenu().findItem(R.id.menu_searchversion).getActionView();
    }

    /** Waits for the search thread's results to reach the list. */
    static ListView results(Activity search) throws InterruptedException {
        ListView list = search.findViewById(R.id.search_result_list);
        // An empty list counts as not done yet, so this waits only for searches that find
        // something.
        MainNewActivityTest.waitFor(5000, () -> list.getAdapter().getCount() > 0);
        return list;
    }

    static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
        // that are off screen can be checked too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void searchesTheFirstTranslationWithoutASecond() throws Exception {
        // The preference is committed before launch, so the screens opened below read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putString("first_bible_code", "JPS_ENGLISH").commit();
        SearchActivity search = openSearch(MainNewActivityTest.launch());
        assertNull(((Toolbar) search.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_searchversion));

        ((EditText) search.findViewById(R.id.searchEdit)).setText("God");
        search.findViewById(R.id.searchButton).performClick();
        ListView list = results(search);

        // Nine hits: Genesis 1:1 first and a Nehemiah verse at position 7.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Genesis\n1:1 In the beginning God created the heaven and the earth.", row(list, 0));
        assertTrue(row(list, 7).startsWith("Nehemiah\n13:29 Remember them, O my God"));
        assertFalse(ShadowToast.showedToast("Found no result!"));

        // a word in no verse empties the list and says so
        ((EditText) search.findViewById(R.id.searchEdit)).setText("zebra");
        search.findViewById(R.id.searchButton).performClick();
        // The list is checked only after the toast, since an empty result gives results() nothing
        // to wait for.
        MainNewActivityTest.waitFor(5000, () -> ShadowToast.showedToast("Found no result!"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchesTheTranslationChosenInTheSpinnerAndKeepsIt() throws Exception {
        SearchActivity search = openSearch(MainNewActivityTest.launch());
        Spinner spinner = spinner(search);
        // The first three spinner labels are joined with spaces to compare them in one assertion.
        assertEquals("Tanakh JPS English French", spinner.getAdapter().getItem(0) + " " + spinner.getAdapter().getItem(1)
                + " " + spinner.getAdapter().getItem(2));
        spinner.setSelection(1);

        EditText edit = search.findViewById(R.id.searchEdit);
        edit.setText("'Let");
        edit.requestFocus();
        // Pressing Enter, down and then up, starts the search just as the button does.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ListView list = results(search);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Genesis\n1:3 And God said: 'Let there be light.' And there was light.", row(list, 0));

        search.finish();
        // Built with no intent, the new screen has only the statics to go on, so the restored
        // keyword, spinner choice and single result come from them.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("'Let", ((EditText) again.findViewById(R.id.searchEdit)).getText().toString());
        assertEquals(1, spinner(again).getSelectedItemPosition());
        assertEquals(1, ((ListView) again.findViewById(R.id.search_result_list)).getAdapter().getCount());
    }

    @Test
    public void openingAResultShowsItsChapterAtTheVerse() throws Exception {
        Activity main = MainNewActivityTest.launch();
        SearchActivity search = openSearch(main);
        // Index 2 selects the third spinner entry, whose hits are in French.
        spinner(search).setSelection(2);
        ((EditText) search.findViewById(R.id.searchEdit)).setText("Dieu");
        search.findViewById(R.id.searchButton).performClick();
        ListView list = results(search);
        assertEquals(9, list.getAdapter().getCount());
        assertTrue(row(list, 7).startsWith("N\u00e9h\u00e9mie\n13:29 Souviens-toi"));

        // Clicking row 7 finishes the search screen with a result for the main page.
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        assertTrue(search.isFinishing());
        WebView page = main.findViewById(R.id.verse_web_view);
        // Completes the page's pending load first, so its load callbacks have run before the
        // result arrives.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Nehemiah", ((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle().toString());
        assertTrue(MainNewActivityTest.pageText(main).contains("29 Souviens-toi"));
        // The page is scrolled by a script call to row 2, where the chosen verse is shown.
        assertEquals("javascript:scrollToRow(2)", shadowOf(page).getLastLoadedUrl());
    }
}
