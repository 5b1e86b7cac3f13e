/*
 * Runs the main reading screen: it sets up the toolbar, a side drawer holding an expandable
 * two-group book catalog, an optional ad fragment, the VerseManager and a local broadcast
 * receiver. Menu taps launch other screens through startActivityForResult with the request codes
 * below, and onActivityResult reacts to each code by reloading verses, refreshing display
 * settings, jumping to a chapter or flagging the catalog for rebuild. The catalog lists
 * groupArray, childArray and bookNameMap are shared with CatalogAdapter and refilled in place, so
 * the adapter never needs new list objects. onCreate must run its steps in order: config init,
 * catalog build, catalog UI, then VerseManager and the receiver that uses it.
 */
package com.jalbeza.bible;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MainNewActivity extends BaseActivity {
    /**
     * These codes are matched in onActivityResult. SETTING is used by the bilingual, voice and
     * version screens, so returning from any of them runs the same verse reload, TTS init and
     * catalog flag.
     */
    public static final int ACTIVITY_REQUEST_CODE_SEARCH = 1;
    public static final int ACTIVITY_REQUEST_CODE_SETTING = 2;
    public static final int ACTIVITY_REQUEST_CODE_FONT_SETTING = 3;
    public static final int ACTIVITY_REQUEST_CODE_BOOKMARK = 4;
    public static final int ACTIVITY_REQUEST_CODE_NOTE = 5;
    public static final int ACTIVITY_REQUEST_CODE_BIBLE_VERSION = 6;
    /**
     * Assigned in onCreate to the most recently created instance, so other classes can reach the
     * activity through it.
     */
    public static MainNewActivity app;
    /**
     * Created in onCreate after the catalog is built; onActivityResult, onNewIntent and the menu
     * handlers use it without null checks, so they rely on onCreate having run.
     */
    private VerseManager verseManager;

    /**
     * The same reference is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * Maps a 1-based book id to the exact display name put on its catalog row, including the
     * abbreviation and any second-language line.
     */
    public Map<Integer, String> bookNameMap = new HashMap<>();

    /**
     * Holds the two testament header entries; childArray below is index-aligned with it, entry 0
     * for the first header's books and entry 1 for the second's.
     */
    List<BibleVersion> groupArray = new ArrayList<>();
    List<List<BibleVersion>> childArray = new ArrayList<>();

    /**
     * Set when a settings screen returns and consumed the next time the drawer opens, so the
     * catalog is rebuilt lazily rather than on every settings change.
     */
    boolean needReloadCatalog = false;

    /**
     * Clears the three shared lists and refills them in place, so CatalogAdapter, which holds
     * these same list objects, sees the new content after notifyDataSetChanged. Rebuilding creates
     * fresh row objects, so any expanded chapter rows are collapsed.
     */
    void buildCatalog() {
        groupArray.clear();
        childArray.clear();
        bookNameMap.clear();

        // First tries a static initCatalog on AudioUtil through reflection with the same four
        // arguments; only when that call reports false does the local initCatalog below fill the
        // lists.
        if (!Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class, Map.class}, new Object[]{this,groupArray,childArray,bookNameMap})){
            initCatalog(this, groupArray, childArray,bookNameMap);
        }

    }

    /**
     * Runs on its own thread because the lookup and isReachable can block for up to 30000 ms. Any
     * exception or timeout counts as unreachable and is reported on the "com.jalbeza.audio" action
     * that the receiver registered in onCreate listens for.
     */
    void checkNetwork() {
        new Thread() {
            public void run() {
                boolean reachable = false;
                try {
                    // The host name is resolved and then probed with a 30000 ms timeout; only a
                    // false result or an exception leads to a broadcast, and a reachable host
                    // sends nothing.
                    InetAddress address = InetAddress.getByName("android.bibleapp.example");
                    reachable  = address.isReachable(30000);
                } catch (Exception e) {
                    Log.e("bibleapp", "network unreachable!", e);
                }

                if (!reachable) {
                    Intent intent = new Intent();
                    intent.setAction("com.jalbeza.audio");
                    intent.putExtra("status", "onError");
                    intent.putExtra("errorMessage", "network error, please check network!");
                    // LocalBroadcastManager delivers on the main thread, so the receiver can
                    // update the UI even though this runs on a background thread.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Starts SpeakPlayService with the "init" action when speech may be needed. trySpeak becomes
     * true if the first Bible has no audio files, or a second Bible is set and has none; otherwise
     * the HAS_TTS flag decides. Example: first Bible has audio and no second code is stored, so
     * the result is just HAS_TTS.
     */
    void checkTTS(){
        boolean trySpeak = false;
        SharedPreferences pref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = pref.getString("first_bible_code",null);
        // first_bible_code must be stored and present in AudioLink.bibleMap, otherwise this line
        // throws.
        JSONArray array = AudioLink.bibleMap.get(firstBibleCode).getAudioFiles();
        if (array == null){
            trySpeak = true;
        }

        String secondBibleCode = pref.getString("second_bible_code",null);
        // The second Bible is only checked while trySpeak is still false, and only if a second
        // code is stored.
        if (!trySpeak && secondBibleCode != null){
            array = AudioLink.bibleMap.get(secondBibleCode).getAudioFiles();
            if (array == null){
                trySpeak = true;
            }
        }
        if (!trySpeak){
            trySpeak = Util.getBoolConfigValue("HAS_TTS");
        }
        if (trySpeak){
            Intent ttsIntent = new Intent(MainNewActivity.this, SpeakPlayService.class);
            ttsIntent.setAction("init");
            startService(ttsIntent);
        }
    }

    public void clickAdFree() {
        Util.goPaidVersion(MainNewActivity.this);
    }

    /**
     * Uses the SETTING request code, so returning reloads verses, may re-init TTS and marks the
     * catalog for rebuild.
     */
    void clickBibleSetting() {
        startActivityForResult(new Intent(this, BilingualSettingActivity.class), ACTIVITY_REQUEST_CODE_SETTING);
    }


    /**
     * On return a null result reloads verses, while a result with extras jumps to the chosen book,
     * chapter and verse.
     */
    public void clickBookmarks() {
        Intent intent = new Intent(this, BookmarksActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_BOOKMARK);
    }


    void clickEmail() {
        Util.sendEmail(this, "feedback@bibleapp.example", "[Android]Suggestions for Free Hebrew Bible", "");
    }

    /**
     * Opens the system text-to-speech settings: a settings action on ICE_CREAM_SANDWICH and later,
     * an explicit settings component on older versions. Any failure, including no matching
     * activity, shows a toast with the manual menu path.
     */
    void clickEngineSetting() {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                intent.setAction("com.android.settings.TTS_SETTINGS");
            } else {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                intent.setComponent(new ComponentName(
                        "com.android.settings", "com.android.settings.TextToSpeechSettings"));
            }
            // NEW_TASK starts the settings screen in its own task instead of this activity's back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(this, "Please switch to Google TTS engine: Settings > Voice input & output > Text-to-speech settings > Default Engine", Toast.LENGTH_LONG).show();
        }
    }

    void clickFontColorSetting() {
        Intent intent = new Intent(this, FontColorSettingActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FONT_SETTING);
    }

    /**
     * Tries the store app's market URI first and falls back to the web page only when no activity
     * can handle that URI.
     */
    void clickGoogleSetting() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        }
    }

    void clickInterstitial() {
        // Calls the ad module through reflection by class name, so this class has no compile-time
        // link to that module.
        Util.invokeStaticMethod("showInterstitial","com.jalbeza.adsmodule.AdFragment",new Class[]{Context.class,Boolean.class},new Object[]{MainNewActivity.this,true});
    }


    /**
     * Uses the NOTE code; a null result on return reloads the verses.
     */
    public void clickNotes() {
        Intent intent = new Intent(this, NotesActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_NOTE);
    }


    void clickPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bibleapp.example/bible/privacy_policy.html")));
    }

    public void clickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SEARCH);
    }

    /**
     * When MENU_BIBLE_SETTING is on this goes straight to the bilingual settings screen. Otherwise
     * a dialog offers three items: index 0 or 1 is passed to selectBibleVersion, and index 2,
     * Cancel, only closes the dialog.
     */
    public void clickSpeak(MenuItem item) {
        if (Util.getBoolConfigValue("MENU_BIBLE_SETTING")){
            clickBibleSetting();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Bible Version");

            builder.setItems(new String[]{"First Bible", "Second Bible", "Cancel"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which < 2) {
                        selectBibleVersion(which);
                    }
                }
            });

            builder.show();
        }

    }

    void clickSpeakSetting() {
        startActivityForResult(new Intent(this, VoiceSettingActivity.class), ACTIVITY_REQUEST_CODE_SETTING);
    }

    void clickTest(){

        Intent intent = new Intent(this,TestActivity.class);
        startActivity(intent);
    }

    public VerseManager getVerseManager() {
        return verseManager;
    }

    /**
     * Builds two header entries, then one row per book in the first language's book list,
     * splitting rows into the two child lists by book id and recording each name in bookNameMap.
     */
    void initCatalog(Context context, List<BibleVersion> groupArray, List<List<BibleVersion>> childArray, Map<Integer, String> bookNameMap) {
        BibleVersion oldTestament = new BibleVersion();
        StringBuilder builder = new StringBuilder();
        Object title = Util.getBuildConfigValue("OLD_TESTAMENT");
        Object secondTitle = Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");

        // A build-config title, when present, must be a String because of the cast; null falls
        // back to the English default.
        builder.append(title==null?"Old Testament":(String)title);
        if (secondTitle != null){
            builder.append("\n");
            builder.append((String)secondTitle);
        }
        oldTestament.setVersionName(builder.toString());
        // On a header entry versionCode holds 39, matching the book-id cutoff used below for the
        // first group.
        oldTestament.setVersionCode(39);
        groupArray.add(oldTestament);

        BibleVersion newTestament = new BibleVersion();
        builder = new StringBuilder();
        title = Util.getBuildConfigValue("NEW_TESTAMENT");
        secondTitle = Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
        builder.append(title==null?"New Testament":(String)title);
        if (secondTitle != null){
            builder.append("\n");
            builder.append((String)secondTitle);
        }
        newTestament.setVersionName(builder.toString());
        if (secondTitle != null){
            builder.append("\n").append((String)secondTitle);
        }
        // The second header gets 27, the count of book ids above 39 when the first-language list
        // has 66 entries.
        newTestament.setVersionCode(27);
        groupArray.add(newTestament);

        List<BibleVersion> oldChild = new ArrayList();
        List<BibleVersion> newChild = new ArrayList();

        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = pref.getString("first_bible_code",null);
        // first_bible_code must already be stored and present in AudioLink.bibleMap, and its
        // language must be a key of languageMap; the lookups are used without null checks.
        String firstLanguage = AudioLink.bibleMap.get(firstBibleCode).getLanguage();
        List languages = Arrays.asList(AudioLink.languageMap.get(firstLanguage).getBookNames());
        List secondLanguages = null;
        String secondBibleCode = pref.getString("second_bible_code",null);
        if (secondBibleCode != null){
            String secondLanguage = AudioLink.bibleMap.get(secondBibleCode).getLanguage();
            // A second-language line is added only when the two Bibles use different languages,
            // compared ignoring case; two versions in the same language give single-line names.
            if (!firstLanguage.equalsIgnoreCase(secondLanguage)){
                secondLanguages = Arrays.asList(AudioLink.languageMap.get(secondLanguage).getBookNames());
            }
        }

        // Entry i holds the chapter count for book i + 1 and is copied into each row's
        // versionCode.
        int[] chapters = AudioUtil.getChapterCountArray(this);

        BibleVersion bibleVersion;
        String[] bookAbbreviations = Util.PROTESTANT_BOOK_NAME_ABBRE_ARRAY;
        // The first language's list sets the book count. chapters, bookAbbreviations and
        // secondLanguages must each have at least that many entries, or indexing throws.
        for (int i = 0; i < languages.size(); i++) {
            bibleVersion = new BibleVersion();
            // bookId is the 1-based book number: i = 0 gives book 1 and i = 39 gives book 40,
            // the first New Testament book. versionCode is reused here to hold that book's chapter
            // count.
            bibleVersion.setBookId(i + 1);
            bibleVersion.setVersionCode(chapters[i]);
            if (secondLanguages != null){
                // Example: with first-language name N, abbreviation A and second-language name S
                // the row reads "N (A)" then S on the next line; without a second language it is
                // just "N (A)".
                bibleVersion.setVersionName(languages.get(i) + " (" + bookAbbreviations[i] + ")" + "\n" + secondLanguages.get(i));
            }else {
                bibleVersion.setVersionName(languages.get(i) + " (" + bookAbbreviations[i] + ")");
            }
            // Row type 0 marks a book row, which is the only kind the catalog click handler
            // toggles.
            bibleVersion.setRowType(0);

            // Book ids 1 to 39 go to the first group and every later id to the second.
            if (bibleVersion.getBookId() <= 39) {
                oldChild.add(bibleVersion);
            } else {
                newChild.add(bibleVersion);
            }
            bookNameMap.put(bibleVersion.getBookId(), bibleVersion.getVersionName());
        }

        childArray.add(oldChild);
        childArray.add(newChild);
    }

    /**
     * Attaches an adapter over the shared catalog lists and handles taps on child rows by
     * inserting or removing a chapter row below the tapped book.
     */
    void initCatalogUI() {
        ExpandableListView lvMenu = (ExpandableListView) findViewById(R.id.menu_list);
        // Passing null removes the default expand and collapse arrow from group rows.
        lvMenu.setGroupIndicator(null);
        // The adapter gets the same list objects that buildCatalog and the click handler edit in
        // place, so notifyDataSetChanged is enough to show changes.
        final CatalogAdapter catalogAdapter = new CatalogAdapter(this, groupArray, childArray);
        lvMenu.setAdapter(catalogAdapter);

        lvMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(final ExpandableListView parent, View v,
                                        int groupPosition, final int childPosition, long id) {

                // A book row has row type 0 and taps on it toggle a copy of itself (row type 2)
                // inserted directly below. Taps on an inserted row return early, so only book
                // rows toggle. The expanded flag records whether the copy is present, which is why
                // removal can assume it sits at childPosition + 1.
                BibleVersion book = childArray.get(groupPosition).get(childPosition);
                if (book.getRowType() != 0) {
                    return false;
                }
                if (book.isExpanded()) {
                    childArray.get(groupPosition).remove(childPosition+1);
                } else {
                    // The inserted row copies the book through the copy constructor and is marked
                    // row type 2, which the check above treats as not a book row.
                    BibleVersion chapterGrid = new BibleVersion(book);
                    chapterGrid.setRowType(2);
                    childArray.get(groupPosition).add(childPosition + 1, chapterGrid);
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scroll a little so the inserted row comes into view
                            parent.smoothScrollBy(80,300);
                        }
                    });
                }
                // The flag flips after the list edit, so the next tap on the same book takes the
                // opposite branch.
                book.setExpanded(!book.isExpanded());
                catalogAdapter.notifyDataSetChanged();
                // Returning false leaves the click unconsumed for the list view.
                return false;
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == ACTIVITY_REQUEST_CODE_FONT_SETTING) {
            // Returning from the font and color screen only refreshes display settings; verses are
            // not reloaded here.
            verseManager.updateUISetting();
        } else if ((requestCode == ACTIVITY_REQUEST_CODE_BOOKMARK || requestCode == ACTIVITY_REQUEST_CODE_NOTE) && result==null) {
            verseManager.reloadVerse();
        }
        if (requestCode == ACTIVITY_REQUEST_CODE_SETTING) {
            verseManager.reloadVerse();
            if (Util.getBoolConfigValue("HAS_TTS")){
                Intent ttsIntent = new Intent(this, SpeakPlayService.class);
                ttsIntent.setAction("init");
                startService(ttsIntent);
            }
            // The catalog is not rebuilt now; the drawer listener in onCreate does it when the
            // drawer next opens.
            needReloadCatalog = true;
        }
        // Search and bookmark screens return the chosen position as extras; missing int keys read
        // as 0 and a missing bibleCode as null.
        if ((requestCode == ACTIVITY_REQUEST_CODE_SEARCH ||
                requestCode == ACTIVITY_REQUEST_CODE_BOOKMARK) && result != null) {
            if (result.getExtras() != null) {
                int bookIndex = result.getExtras().getInt("book");
                int chapterIndex = result.getExtras().getInt("chapter");
                int verseIndex = result.getExtras().getInt("verse");
                String bibleCode = result.getExtras().getString("bibleCode");
                // The scroll targets are stored before selectChapter is called so they are in
                // place when the chapter loads.
                verseManager.needScrollVerseId = verseIndex;
                verseManager.needScrollBibleCode = bibleCode;
                verseManager.selectChapter(bookIndex, chapterIndex);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {

        }

        if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        // Config must be loaded before buildCatalog and checkTTS, which read AudioLink.bibleMap
        // and languageMap.
        AudioUtil.initConfig(this);
        AudioLink.initBibleConfig(this);

        MainNewActivity.app = this;

        // Keeps the screen awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("1");
        toolbar.setSubtitle("1");
        setSupportActionBar(toolbar);

        // Find our drawer view
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_string, R.string.close_string) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Applies the deferred catalog rebuild requested by onActivityResult; the adapter
                // is found through the drawer view's menu list and told the lists changed.
                if (MainNewActivity.this.needReloadCatalog) {
                    MainNewActivity.this.buildCatalog();
                    CatalogAdapter adapter = (CatalogAdapter) ((ExpandableListView)drawerView.findViewById(R.id.menu_list)).getExpandableListAdapter();
                    adapter.notifyDataSetChanged();
                    MainNewActivity.this.needReloadCatalog = false;
                }

            }
        };
        // Setup toggle to display hamburger icon with nice animation
        // Tie DrawerLayout events to the ActionBarToggle
        drawerLayout.addDrawerListener(drawerToggle);

        final ActionBar ab = getSupportActionBar();
        // Shows the home button on the action bar so the drawer toggle's icon appears and
        // responds.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Syncs the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        };
        // The first two child views of the toolbar also open the drawer; getChildAt returns null
        // when fewer exist, so this relies on the toolbar having at least two children here.
        for (int i=0;i<=1;i++){
            toolbar.getChildAt(i).setOnClickListener(onClickListener);
        }

        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            // Shows the installed version name as "V" plus the name; any failure is ignored and
            // the view keeps its layout text.
            info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
            tvVersion.setText("V" + version);
        } catch (Exception e) {
        }

        // Called only for its effect; the return value is not used.
        Util.isInstallFromGooglePlay(this);

        boolean noAds = Util.getBoolConfigValue("NO_ADS");

        FragmentManager fragmentManager = getFragmentManager();
        // only reload the fragment when it transforms to landscape or portrait.
        if (fragmentManager.findFragmentByTag("adFragmentTag") == null && !noAds) {
            Object obj = Util.createNewObject("com.jalbeza.adsmodule.AdFragment");
            if (obj != null){
                Fragment adFragment = (Fragment)obj;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.main_frame, adFragment, "adFragmentTag");
                fragmentTransaction.commit();
            }
        }

        // The catalog must be filled before initCatalogUI hands the lists to the adapter.
        buildCatalog();
        initCatalogUI();

        verseManager = new VerseManager(this);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is given verseManager, so it is created only after the manager exists.
        messageReceiver = new BroadcastManager(this, verseManager);
        IntentFilter filter = new IntentFilter();
        // It receives the audio status and error broadcasts, including the network error sent by
        // checkNetwork, plus "note" events.
        filter.addAction("com.jalbeza.audio");
        filter.addAction("note");
        broadcastManager.registerReceiver(messageReceiver, filter);

        // Runs last, after AudioLink config is loaded and the receiver is registered.
        checkTTS();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras without both book_id and chapter_id are ignored; with both, the reader jumps to
        // that chapter.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("book_id") && extras.containsKey("chapter_id")) {
            int bookId = extras.getInt("book_id");
            int chapterId = extras.getInt("chapter_id");

            Log.e("bibleapp", "book_id:" + bookId + " chapter_id:" + chapterId);
            verseManager.selectChapter(bookId, chapterId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item id dispatches to one handler; unknown ids do nothing here.
        switch (item.getItemId()) {
            case R.id.navigation_search:
                clickSearch();
                break;

            case R.id.navigation_previous:
                verseManager.goPrevious();
                break;
            case R.id.navigation_next:
                verseManager.goNext();
                break;
            case R.id.navigation_audio:
                clickSpeak(item);
                break;
            case R.id.menu_bible_setting:
                clickBibleSetting();
                break;
            case R.id.menu_audio_setting:
                clickSpeakSetting();
                break;
            case R.id.menu_tts_setting:
                clickEngineSetting();
                break;
            case R.id.menu_google_tts_engine:
                clickGoogleSetting();
                break;
            case R.id.menu_background:
                clickFontColorSetting();
                break;
            case R.id.menu_feedback:
                clickEmail();
                break;
                case R.id.menu_interstitial:
                    clickInterstitial();
                break;
                case R.id.menu_full:
                clickAdFree();
                break;
            case R.id.privacy_policy:
                clickPrivacyPolicy();
                break;
            case R.id.menu_bookmark:
                clickBookmarks();
                break;
            case R.id.menu_note:
                clickNotes();
                break;
            default:
                break;
        }

        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed from config flags each time the menu is prepared.
        if (Util.getBoolConfigValue("NO_ADS")) {
            menu.findItem(R.id.menu_interstitial).setVisible(false);
        } else {
            menu.findItem(R.id.menu_interstitial).setVisible(true);
        }
        // HAS_PAID must be a Boolean when present; the full-version item shows only when it is
        // non-null and true.
        Boolean paid = (Boolean)Util.getBuildConfigValue("HAS_PAID");

        if (paid != null && paid) {
            menu.findItem(R.id.menu_full).setVisible(true);
        } else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }
        menu.findItem(R.id.privacy_policy).setVisible(true);

        if (Util.getBoolConfigValue("MENU_BIBLE_SETTING")) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        } else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }
        menu.findItem(R.id.navigation_audio).setVisible(true);

        // The three speech-related items are shown or hidden together according to HAS_TTS.
        if (!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_google_tts_engine).setVisible(false);
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        }else{
            menu.findItem(R.id.menu_google_tts_engine).setVisible(true);
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result is checked; a denial shows a reminder to enable
        // storage access.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Please enable storage permission in Android Setting.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this activity from another screen starts another
        // network check.
        checkNetwork();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * index is 0 or 1 from the dialog in clickSpeak and tells BibleVersionActivity which Bible
     * slot to change; the SETTING code makes the return follow the same reload path as the other
     * settings screens.
     */
    void selectBibleVersion(int index){
        Intent intent = new Intent(this,BibleVersionActivity.class);
        intent.putExtra("index",index);
        startActivityForResult(intent,ACTIVITY_REQUEST_CODE_SETTING);
    }
}
