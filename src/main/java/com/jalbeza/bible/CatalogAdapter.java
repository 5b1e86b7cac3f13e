/*
 * Shows a catalog of Bible versions as an expandable list: groupArray supplies the group rows, and
 * childArray at the same index supplies each group's children. Each child's row type picks one of
 * three layouts: a book row, a version row with select, download and settings buttons, or a grid
 * of chapter buttons. Chapter taps and version selections reach the rest of the app as local
 * broadcasts with action "com.jalbeza.audio", while downloads and speech setup go through
 * startService. Selections and per-version settings are stored in the "BIBLE" SharedPreferences,
 * and the public bibleIndex field, read but never set here, decides which of two selection slots a
 * pick fills.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class CatalogAdapter extends BaseExpandableListAdapter {


    private Context context;
    private LayoutInflater mInflater;
    /**
     * Indexed in step with childArray, so childArray.get(g) holds the children of
     * groupArray.get(g); the two lists must have matching sizes.
     */
    private List<BibleVersion> groupArray;
    private List<List<BibleVersion>> childArray;

    /**
     * Number of chapter buttons in each row of the grid built by buildChapterView.
     */
    public final int CHAPTERS_PER_ROW = 5;

    /**
     * 0 makes selectBible write the first slot; any other value writes the second slot.
     */
    public int bibleIndex;
    /**
     * Holds the button that last started a download and is not cleared here when the download
     * ends.
     */
    public DownloadButton currentDownloadButton;

    public CatalogAdapter(Context context, List<BibleVersion> groupArray, List<List<BibleVersion>> childArray) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, so they repeat across groups; this matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // A row type outside 0 to 2 matches no case and returns the recycled view unchanged.
        View retval = convertView;

        final BibleVersion bible = (BibleVersion)this.getChild(groupPosition, childPosition);

        // 0: book row, 1: bible version row, 2: chapter grid
        switch (bible.getRowType()) {
            case 0:
                // The book builder and the chapter builder never reuse convertView; only
                // buildBibleView reuses it, and only when it has the version buttons.
                retval = buildBookView(convertView, bible);
                break;
            case 1:
                retval = buildBibleView(convertView, bible, groupPosition, childPosition);
                break;
            case 2:
                retval = buildChapterView(convertView, bible);
                break;
        }

        return retval;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childArray.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupArray.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.list_group_view, null);
        }

        // The holder is cached in the view's tag, so each inflated view runs its findViewById
        // lookups once.
        GroupHolder groupHolder = getGroupHolder(convertView);

        final BibleVersion bible = (BibleVersion) this.getGroup(groupPosition);

        groupHolder.groupName.setText(bible.getVersionName());
        // Prefixing "" turns the int into a string, which stops setText(int) from treating the
        // number as a resource id.
        groupHolder.onlineCount.setText("" + bible.getVersionCode());


        groupHolder.indicator.setImageResource(isExpanded ? R.drawable.indicator_expanded : R.drawable.indicator_unexpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when groupArray has no entries.
        return false;
    }

    private GroupHolder getGroupHolder(View convertView) {
        GroupHolder groupHolder = (GroupHolder)convertView.getTag();
        if (null == groupHolder) {
            groupHolder = new GroupHolder(convertView);
            convertView.setTag(groupHolder);
        }
        return groupHolder;
    }

    private View buildBookView(View convertView, BibleVersion bible) {
        convertView = mInflater.inflate(R.layout.list_book_view, null);
        // The book layout is expected to have the same group_name and online_count ids that
        // GroupHolder looks up.
        GroupHolder groupHolder = getGroupHolder(convertView);
        String bookName = bible.getVersionName();
        groupHolder.groupName.setText(bookName);
        groupHolder.onlineCount.setText("" + bible.getVersionCode());

        return convertView;
    }

    /**
     * Here the version code stands for the chapter count, and a fresh table is built on every
     * call.
     */
    private View buildChapterView(View convertView, BibleVersion bible) {

        TableLayout tableLayout = new TableLayout(context);

        int buttonWidth = (int)Util.convertDp2Px(context, 65);

        // Rounds up. For example, 23 chapters gives 23 % 5 = 3, so 23 / 5 + 1 = 5 rows, and 25
        // chapters gives exactly 5 rows.
        int rows = bible.getVersionCode() % CHAPTERS_PER_ROW == 0 ? (bible.getVersionCode() / CHAPTERS_PER_ROW) : (bible.getVersionCode() / CHAPTERS_PER_ROW + 1);

        for (int i = 0; i < rows; i++) {
            TableRow tableRow = new TableRow(context);

            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(rowLayoutParams);

            for (int j = 0; j < CHAPTERS_PER_ROW; j++) {
                // c is the zero-based position in the grid and chapter is 1-based. With 23
                // chapters, the last row gets c = 20 to 22 (chapters 21 to 23), then breaks at c =
                // 23.
                int c = i * CHAPTERS_PER_ROW + j;
                final int chapter = c + 1;
                if (c >= bible.getVersionCode()) break;

                // Copied into a final local so the click listener below can capture it.
                final int bookId = bible.getBookId();

                Button chapterButton = new Button(context);
                // The height is 60% of the width, so a 65dp-wide button is about 39dp tall.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(buttonWidth, (int)(buttonWidth*0.6));
                chapterButton.setLayoutParams(layoutParams);
                chapterButton.setText("" + chapter);
                chapterButton.setPadding(0, 0, 0, 0);

                tableRow.addView(chapterButton);

                chapterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tells listeners which book and which 1-based chapter were tapped.
                        Intent msg = new Intent();
                        msg.setAction("com.jalbeza.audio");
                        msg.putExtra("status", "onSelectChapter");
                        msg.putExtra("bookId", bookId);
                        msg.putExtra("chapterId", chapter);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
                    }
                });
            }
            tableLayout.addView(tableRow);
        }
        return tableLayout;
    }

    private View buildBibleView(View convertView,  BibleVersion bible, int groupPosition, int childPosition) {
        // a recycled book row or chapter grid has no version buttons
        if (null == convertView || convertView.findViewById(R.id.selectBible) == null) {
            convertView = mInflater.inflate(R.layout.list_bible_view, null);
        }

        TextView bibleNickName = (TextView) convertView.findViewById(R.id.group_name);
        bibleNickName.setText(bible.getVersionName());

        TextView bibleFullName = (TextView) convertView.findViewById(R.id.bible_full_name);
        bibleFullName.setText(bible.getFullName());

        //for select button

        Button selectBible = (Button) convertView.findViewById(R.id.selectBible);
        selectBible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBible(bible);
            }
        });

        //for download button
        final DownloadButton bibleDownloadBtn = (DownloadButton) convertView.findViewById(R.id.bibleDownload);
        // Versions marked 0 have nothing to download, so the download button is hidden.
        if (bible.getDownload() == 0) {
            bibleDownloadBtn.setVisibility(View.GONE);
        } else {
            bibleDownloadBtn.setVisibility(View.VISIBLE);
        }

        // A downloaded database is expected as <dbName>.db in the audio local folder, even though
        // the download itself is a .zip.
        String strFolderPath = AudioLink.getLocalFilePath(context);
        final File dbFile = new File(strFolderPath, bible.getDbName() + ".db");

        // The state is reset on every bind because a recycled view may still show another
        // version's download state.
        if (dbFile.exists()) {
            bibleDownloadBtn.setDownloadSuccess();
        } else {
            bibleDownloadBtn.reset();
        }

        bibleDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // File presence is checked again at click time, since the download may have
                // finished after the row was bound.
                if (dbFile.exists()) {
                    Toast.makeText(context, "File downloaded!", Toast.LENGTH_LONG).show();
                } else {
                    DownloadButton self = (DownloadButton) view;
                    // isDownloading is a static flag, so a download running for any version is
                    // cancelled by this click, and no new download starts on the same click.
                    if (DownloadTask.isDownloading) {
                        DownloadTask.downloadIndex = 0;
                        DownloadTask.cancelTask();
                        self.stopSpin();
                    } else {
                        currentDownloadButton = self;
                        String zipFileUrl = "https://downloads.example/bible/db/" + bible.getDbName() + ".zip";
                        // The URL is also kept in the button's tag along with being sent to the
                        // service.
                        bibleDownloadBtn.setTag(zipFileUrl);

                        // The service does the actual download; the application context is used to
                        // start it.
                        Intent startDownload = new Intent(context.getApplicationContext(), AudioPlayService.class);
                        startDownload.setAction("downloadDatabase");
                        startDownload.putExtra("fileName", bible.getDbName() + ".zip");
                        startDownload.putExtra("url", zipFileUrl);
                        context.startService(startDownload);
                    }
                }
            }
        });

        //for setting button
        View settingBtn = convertView.findViewById(R.id.setting);

        // The settings button appears only for a positive version code, whether or not
        // buildConfigView finds any options to show.
        if (bible.getVersionCode() > 0) {
            settingBtn.setVisibility(View.VISIBLE);
        } else {
            settingBtn.setVisibility(View.GONE);
        }

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigView(context, bible);
            }
        });

        return convertView;
    }

    private void selectBible(BibleVersion bible) {
        //check is downloaded

        if (bible.getDownload() == 1) {
            String strFolderPath = AudioLink.getLocalFilePath(context);
            File dbFile = new File(strFolderPath, bible.getDbName() + ".db");
            if (!dbFile.exists()) {
                Toast.makeText(context, "Please download the bible at first!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        SharedPreferences mPrefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        // Refuses a version whose code matches the other slot, ignoring case. In the second-slot
        // branch, a missing first code gives equalsIgnoreCase(null), which is false, so the
        // selection is allowed.
        if (bibleIndex == 0) {
            String second = mPrefs.getString("second_bible_code", null);
            if (second != null && bible.getCode().equalsIgnoreCase(second)) {
                Toast.makeText(context, "Can't select same bible version!", Toast.LENGTH_LONG).show();
                return;
            }
            editor.putString("first_bible_code", bible.getCode());
        } else {
            String first = mPrefs.getString("first_bible_code", null);
            if (bible.getCode().equalsIgnoreCase(first)) {
                Toast.makeText(context, "Can't select same bible version!", Toast.LENGTH_LONG).show();
                return;
            }
            editor.putString("second_bible_code", bible.getCode());
        }

        // commit writes synchronously, so the new code is stored before the broadcast below goes
        // out.
        editor.commit();

        // Versions with no audio file list start SpeakPlayService with the "init" action.
        if (bible.getAudioFiles() == null) {
            Intent intent = new Intent(context, SpeakPlayService.class);
            intent.setAction("init");
            context.startService(intent);
        }

        // Unlike a chapter tap, this broadcast carries no bookId or chapterId.
        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void showConfigView(Context context, BibleVersion bible) {
        // The listener does nothing; the OK button only closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        View view = buildConfigView(bible);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("OK", dialogClickListener)
                .create();
        dialog.setTitle("Config Bible");
        dialog.show();
    }

    private View buildConfigView(final BibleVersion bible) {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.LTGRAY);

        // With fewer than two audio options and no text files, the dialog shows only an empty gray
        // layout. For example, a single audio entry with null text files gives nothing to
        // configure.
        if ((bible.getAudioFiles() == null || bible.getAudioFiles().length() < 2)
                && (bible.getTextFiles() == null || bible.getTextFiles().length() == 0)) {
            return layout;
        }

        int padding = (int) Util.convertDp2Px(context, 10);

        layout.setPadding(2 * padding, padding, 0, padding);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        SharedPreferences mPrefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        // A choice of audio type is offered only when there are at least two audio entries.
        if (bible.getAudioFiles() != null && bible.getAudioFiles().length() > 1) {
            // Each version's audio choice is stored under its own key.
            final String key = "audio_type_" + bible.getCode();
            String value = mPrefs.getString(key, null);

            RadioGroup radioGroup = new RadioGroup(context);

            TextView label = new TextView(context);
            label.setText("Audio Type:");
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(label);

            radioGroup.setPadding(0, 0, 0, padding);
            radioGroup.setOrientation(RadioGroup.VERTICAL);

            for (int i = 0; i < bible.getAudioFiles().length(); i++) {
                JSONObject audioFile = bible.getAudioFiles().optJSONObject(i);

                RadioButton radioButton = new RadioButton(context);
                String name = audioFile.optString("name");
                String code = audioFile.optString("code");

                radioButton.setText(name);
                radioButton.setTag(code);

                radioGroup.addView(radioButton);

                // With no stored value the first option is checked; otherwise the option whose
                // code matches the stored value, ignoring case, is checked.
                if (value == null && i == 0) {
                    radioButton.setChecked(true);
                }
                if (value != null && value.equalsIgnoreCase(code)) {
                    radioButton.setChecked(true);
                }
            }

            // Attached after the initial checks, so restoring the saved state does not write
            // preferences again.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // The option's code was stored in its tag, and that code is what gets saved.
                    RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                    SharedPreferences.Editor editor = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit();
                    editor.putString(key, "" + radioButton.getTag());
                    editor.commit();
                }
            });

            layout.addView(radioGroup);
        }

        // Every text-file entry is read, but only entries of type "checkbox" produce a view; other
        // types are skipped.
        if (bible.getTextFiles() != null && bible.getTextFiles().length() > 0) {
            for (int i = 0; i < bible.getTextFiles().length(); i++) {
                JSONObject textFile = bible.getTextFiles().optJSONObject(i);
                String name = textFile.optString("name");
                String type = textFile.optString("type");
                int def = textFile.optInt("default");
                final String code = textFile.optString("code");
                boolean value;

                if ("checkbox".equalsIgnoreCase(type)) {
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(name);
                    // The stored boolean is read under the entry's own code; the default is true
                    // only when "default" is 1.
                    value = mPrefs.getBoolean(code, def == 1);
                    checkBox.setChecked(value);

                    // Attached after setChecked, so only changes the user makes are written.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit();
                            editor.putBoolean(code, isChecked);
                            editor.commit();
                        }
                    });

                    layout.addView(checkBox);
                }
            }
        }

        return layout;
    }




    /**
     * Caches the name, indicator and count views that row bindings need, so they are not looked up
     * on every bind.
     */
    private class GroupHolder {
        TextView groupName;
        ImageView indicator;
        TextView onlineCount;

        public GroupHolder(View view) {
            groupName = (TextView) view.findViewById(R.id.group_name);
            indicator = (ImageView) view.findViewById(R.id.group_indicator);
            onlineCount = (TextView) view.findViewById(R.id.online_count);
        }
    }
}
