/*
 * Keeps verse notes and free notes in a local SQLite file named note.db and shows them in a list
 * that supports swipe-to-delete. Static helpers open the database through a short-lived
 * SQLiteOpenHelper, whose onCreate builds the note and bookmark tables. Each helper opens, uses
 * and closes its own connection. The edit dialog writes through saveNote, then either reloads this
 * activity's list or sends a local "note" broadcast for other screens. The activity loads every
 * note, newest first, into noteList, and the adapter holds that same list, so deletes and reloads
 * change it in place before notifying the adapter.
 */
package com.jalbeza.bible;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen listing every stored note. Tapping a row opens the edit dialog, swiping a row left
 * deletes it from the database and the list, and the menu can export all notes to an HTML file.
 */
public class NotesActivity extends BaseActivity {

    private RecyclerView noteRecyclerView;
    /**
     * Backs the adapter by reference, so it is cleared and refilled, never replaced.
     */
    private List<NoteInfo> noteList = new ArrayList<>();
    /**
     * Held across reloads so that initNotes can detach the helper attached by the previous call.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Creates both tables and seeds each with one tip row at book, chapter and verse 1, with the
     * book name 'Tips' and no bible code. The inserts carry no existence check, so running this on
     * a database that already has the tables adds another tip row to each table. A failure is
     * logged and swallowed, and any statements after the failing one do not run.
     */
    public static void buildNoteDatabase(Context context, SQLiteDatabase db){
        try {
            db.execSQL("create table if not exists note(id integer primary key, book_id int,chapter_id int,verse_id int,bible_code varchar,book_name varchar,create_time datetime,content text)");
            // With the name 'Tips' and chapter and verse 1, the list heading and the export both
            // show this row as "Tips 1:1".
            db.execSQL("insert into note(book_id,chapter_id,verse_id,book_name,content,create_time) values(1,1,1,'Tips','swipe left to delete note.',datetime('now','localtime'))");
            db.execSQL("create table if not exists bookmark(id integer primary key, book_id int,chapter_id int,verse_id int,bible_code varchar,book_name varchar,content varchar,create_time datetime)");
            db.execSQL("insert into bookmark(book_id,chapter_id,verse_id,book_name,content,create_time) values(1,1,1,'Tips','swipe left to delete bookmark.',datetime('now','localtime'))");
        }catch (Throwable e){
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
        }
    }

    /**
     * Opens, or creates, databases/note.db under the app data directory and checks sqlite_master
     * for the two table names. Opening creates an empty file when none exists, so the result is
     * false. That file still has schema version 0, so a later getNoteDatabase call runs onCreate
     * on it. Any exception is logged and the method returns false.
     */
    public static boolean checkNoteDatabaseExist(Context context){
        boolean result = false;
        try {
            String dirPath = context.getApplicationInfo().dataDir + "/databases";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir,"note.db"), null);
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name in ('note','bookmark')", null);
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                // Two names are searched, so a count of 2 means both tables exist, and a count of
                // 1 means only one exists.
                if(count > 1){
                    result = true;
                }
            }
            cursor.close();
            db.close();
        }catch (Throwable e){
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
        }
        return result;
    }


    /**
     * Returns the first matching note, or null. Only the content column is read, so the returned
     * object keeps id 0 and a null bookName.
     */
    public static NoteInfo getNote(Context context, int bookId, int chapterId, int verseId, String bibleCode){
        final SQLiteDatabase db = getNoteDatabase(context);
        Cursor cursor = db.rawQuery("select content from note where book_id = "+bookId+" and chapter_id = "+chapterId+" and bible_code = ? and verse_id = "+verseId,new String[]{bibleCode});
        NoteInfo noteInfo = null;
        if(cursor.moveToNext()){
            String content = cursor.getString(cursor.getColumnIndex("content"));
            noteInfo = new NoteInfo(bookId,chapterId,verseId,bibleCode,content);
        }
        cursor.close();
        db.close();
        return noteInfo;
    }

    /**
     * Each call builds a new helper and returns its writable connection, which the caller must
     * close. onCreate builds the tables only when the file's schema version is 0, which means a
     * new database.
     */
    static SQLiteDatabase getNoteDatabase(Context context){
        return new SQLiteOpenHelper(context,"note.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                buildNoteDatabase(context, db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }.getWritableDatabase();
    }

    /**
     * Returns every note in one chapter whose code appears in bibleCodes, in the order SQLite
     * yields them. For example, the codes ["A","B"] give the placeholders "?,?" and the arguments
     * {"A","B"}.
     */
    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodes){
        // bind each bible code as a parameter instead of concatenating it into the SQL
        final String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?"));
        final String[] bibleCodeArgs = new String[bibleCodes.size()];
        for (int index = 0; index < bibleCodeArgs.length; index++) {
            // String.valueOf turns a null element into the text "null" rather than a null binding.
            bibleCodeArgs[index] = String.valueOf(bibleCodes.get(index));
        }
        final SQLiteDatabase db = getNoteDatabase(context);
        Cursor cursor = db.rawQuery("select bible_code,verse_id,content from note where book_id = "+bookId
                +" and chapter_id = "+chapterId+" and bible_code in ("+placeholders+")",bibleCodeArgs);
        List<NoteInfo> result = new ArrayList<>();
        while(cursor.moveToNext()){
            int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            result.add(new NoteInfo(bookId,chapterId,verseId,bibleCode,content));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Updates the content of an existing row or inserts a new one. An update changes only the
     * content and leaves the book, verse and code as they were. An insert omits create_time, and
     * the schema gives that column no default, so new rows have a null time. For example, a tapped
     * row with id 7 updates id 7. A verse note with code "X" that is found at id 3 updates id 3,
     * and if it is not found, a new row is inserted.
     */
    static void saveNote(Context context, String content, final int bookId, final int chapterId,
                                final int verseId, String bookName, String bibleCode, int noteId){
        final SQLiteDatabase db = getNoteDatabase(context);
        int note_id = noteId;
        // A note tapped in the list brings its row id. Otherwise a verse note is looked up by
        // verse and code, and a free note (null code) is inserted as a new row.
        if(note_id <= 0 && bibleCode != null){
            Cursor cursor = db.rawQuery("select id from note where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?",
                    new String[]{bookId+"",chapterId+"",verseId+"",bibleCode});
            if(cursor.moveToNext()){
                note_id = cursor.getInt(0);
            }
            cursor.close();
        }
        String sql;
        Object[] params;
        // Row ids start at 1, so a value below 1 remains only when no note was given or found.
        if(note_id > 0){
            sql = "update note set content = ? where id = ?";
            params  = new String[]{content,note_id+""};
        }else {
            sql = "insert into note(book_id,chapter_id,verse_id,bible_code,book_name,content) values(?,?,?,?,?,?)";
            // A null bibleCode or bookName is bound as SQL NULL. The numeric strings are stored as
            // integers because of column affinity.
            params  = new String[]{bookId+"",chapterId+"",verseId+"",bibleCode,bookName,content};
        }
        db.execSQL(sql,params);
        db.close();
    }

    /**
     * Builds and shows the note editor. The listeners capture the ids passed in, so a save always
     * writes to the same verse or row the dialog was opened for. Existing content is preloaded and
     * a newline is appended after it.
     */
    public static void showEditNoteDialog(final Context context,
                                          final int bookId, final int chapterId, final int verseId,
                                          final String bibleCode, final String bookName,
                                          String content, final int noteId){
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.edit_note_layout, null);
        final AlertDialog dialog =  new AlertDialog.Builder(context).create();
        final EditText noteContent = (EditText)dialogView.findViewById(R.id.note_content);
        if(content != null){
            noteContent.setText(content);
            noteContent.setSelection(content.length());
            noteContent.append("\n");
        }
        final Button cancelButton = (Button)dialogView.findViewById(R.id.note_cancel);
        final Button copyButton = (Button)dialogView.findViewById(R.id.note_copy);
        final Button saveButton = (Button)dialogView.findViewById(R.id.note_save);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means text made only of whitespace counts as empty: nothing is saved
                // and the dialog stays open.
                String content = noteContent.getText().toString().trim();
                String msg;
                if(content.length() > 0){
                    saveNote(context, content, bookId, chapterId, verseId, bookName, bibleCode, noteId);
                    // Inside the notes screen the list reloads directly. Any other context
                    // receives a local broadcast with the action "note", carrying the verse fields
                    // and the trimmed content.
                    if(context instanceof NotesActivity){
                        ((NotesActivity) context).refreshRecyclerView();
                    }else{
                        Intent intent = new Intent();
                        intent.setAction("note");
                        intent.putExtra("bookId", bookId);
                        intent.putExtra("chapterId", chapterId);
                        intent.putExtra("verseId", verseId);
                        intent.putExtra("bibleCode",bibleCode);
                        intent.putExtra("content",content);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    dialog.dismiss();
                    msg = "Save note OK!";
                }else {
                    msg = "Please Enter some text before saving";
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy is not trimmed, so it includes the newline appended when the dialog
                // opened.
                String content = noteContent.getText().toString();
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Notes content", content);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(clipData);
                Toast.makeText(context, "Note copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    void addNewNote(){
        // Zeros and nulls mark a note not tied to any verse. With no row id and no code, it is
        // inserted as a new row.
        NotesActivity.showEditNoteDialog(this, 0, 0, 0, null,
                null, null, 0);
    }


    /**
     * The position comes from the tag set in onBindViewHolder. Passing the row id makes saveNote
     * update that exact row even for a free note with a null code; for example, id 5 gives note_id
     * 5, which leads to an update.
     */
    void clickNoteItem(int position){
        NoteInfo noteInfo = noteList.get(position);
        NotesActivity.showEditNoteDialog(this, noteInfo.bookId, noteInfo.chapterId, noteInfo.verseId, noteInfo.bibleCode,
                noteInfo.bookName, noteInfo.content, noteInfo.id);
    }

    /**
     * Deletes the database row by id, then the list entry. It then rebinds every row from the
     * position onward, because each row's tag stores its bound position. For example, deleting
     * position 2 of 5 rebinds the former rows 3 and 4 as 2 and 3.
     */
    void deleteNote(int position) {
        NoteInfo noteInfo = noteList.get(position);
        SQLiteDatabase db = getNoteDatabase(this);
        db.execSQL("delete from note where id = ?",new Object[]{noteInfo.id});
        db.close();
        noteList.remove(position);
        noteRecyclerView.getAdapter().notifyItemRemoved(position);
        noteRecyclerView.getAdapter().notifyItemRangeChanged(position,noteList.size());
    }

    /**
     * Writes all notes, newest first, as an HTML table to notes.html in the app's external files
     * directory, replacing any earlier file. The stream is closed by the try block, and the cursor
     * and database are closed afterwards in both outcomes. The success toast appears only if every
     * write finished. getBytes uses Android's default UTF-8 charset, which matches the declared
     * meta charset.
     */
    void exportNotes(MenuItem menuItems){
        SQLiteDatabase db = getNoteDatabase(this);
        Cursor cursor = db.rawQuery("select bible_code,book_id,chapter_id,verse_id,book_name,content,create_time from note order by id desc",null);
        boolean saved = false;
        String exportFilePath = getExternalFilesDir(null).getPath();
        File exportFile = new File(exportFilePath,"notes.html");
        try (FileOutputStream fos = new FileOutputStream(exportFile)) {
            fos.write(("<html><head><meta charset=\"UTF-8\"></head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, " +
                    "initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\"></head>" +
                    "<body><table border=1>" +
                    "<tr><td>Book</td><td>Note</td><td>time</td></tr>").getBytes());
            while (cursor.moveToNext()) {
                String bookName =  cursor.getString(cursor.getColumnIndex("book_name"));
                int chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
                int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
                String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
                // The first cell joins the code, the book name and chapter:verse, and each part is
                // written only when present. The tip row, with a null code, becomes
                // "Tips&nbsp;1:1", while a free note with zeros and nulls gets an empty cell.
                String headInfo = "<tr><td>";
                fos.write(headInfo.getBytes());

                if(bibleCode!= null && !"".equalsIgnoreCase(bibleCode.trim()) ) {
                    bibleCode += "&nbsp;";
                    fos.write(bibleCode.getBytes());
                }
                if(bookName != null && !"".equalsIgnoreCase(bookName.trim())) {
                    bookName += "&nbsp;";
                    fos.write(bookName.getBytes());
                }
                if(chapterId > 0 && verseId > 0){
                    fos.write((chapterId+":"+verseId).getBytes());
                }
                // Content and time are written into the cells unchanged, so any markup inside a
                // note's text is passed into the page.
                String last = "</td><td>"+content+"</td><td>"+createTime+"</td></tr>";
                fos.write(last.getBytes());
            }
            fos.write("</table></body></html>".getBytes());
            saved = true;
        }catch (Exception e){
            Log.e("jalbeza","make notes file error",e);
            Toast.makeText(this, "Make notes file error:"+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        cursor.close();
        db.close();
        if(saved){
            Toast.makeText(this, "The notes have been save to file:"+exportFile.getPath(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reloads noteList from the database, newest id first, then builds a new layout manager,
     * adapter and swipe helper on each call. It is called from onCreate and from
     * refreshRecyclerView. The context argument is used only to open the database; view lookups go
     * through this activity.
     */
    void initNotes(Context context){
        noteList.clear();
        final SQLiteDatabase db = getNoteDatabase(context);
        Cursor cursor = db.rawQuery("select id,book_id,chapter_id,verse_id,bible_code,book_name,content from note order by id desc",null);

        while (cursor.moveToNext()) {
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.id = cursor.getInt(cursor.getColumnIndex("id"));
            noteInfo.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
            noteInfo.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
            noteInfo.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            noteInfo.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            noteInfo.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
            noteInfo.content = cursor.getString(cursor.getColumnIndex("content"));
            noteList.add(noteInfo);
        }
        cursor.close();
        db.close();


        noteRecyclerView = findViewById(R.id.notes_recyclerview);
        // Exceptions thrown while laying out children are logged and swallowed, so a layout
        // failure does not end the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try{
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e("jalbeza", "note layout exception:"+e.getMessage(), e);
                }
            }
        };
        noteRecyclerView.setLayoutManager(layoutManager);
        // The new adapter wraps the same noteList instance that deleteNote later edits.
        NoteRecyclerViewAdapter adapter = new NoteRecyclerViewAdapter(this, noteList);
        noteRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new NoteRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickNoteItem(position);
            }
        });


        // add left swipe event, detaching the one a previous refresh added
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(0,ItemTouchHelper.START);
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(noteRecyclerView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initNotes runs, because initNotes looks up the recycler
        // view in it.
        setContentView(R.layout.activity_notes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initNotes(this);
        FloatingActionButton fab = findViewById(R.id.fab_add_note);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewNote();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The back menu item closes the screen; the export item writes the HTML file.
        if (id == R.id.back){
            finish();
            return true;
        }else if (id == R.id.export_notes){
            exportNotes(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does a full reload rather than a per-item notify, since a save may have inserted a row or
     * changed one.
     */
    void refreshRecyclerView(){
        initNotes(NotesActivity.this);
    }

    /**
     * Holds one note row. The five-argument constructor, used by the verse lookups, leaves id at 0
     * and bookName null, and a zero id makes saveNote look the row up by verse and code.
     */
    public static class NoteInfo{
        String bookName;
        String bibleCode;
        String content;
        int id;
        int bookId;
        int chapterId;
        int verseId;
        public NoteInfo(){}

        public NoteInfo(int bookId, int chapterId, int verseId, String bibleCode, String content) {
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
            this.content = content;
        }
    }

    /**
     * Built with no drag directions and START as the only swipe direction. onMove returns false,
     * so rows cannot be reordered.
     */
    class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
        public SwipeToDeleteCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final int position = viewHolder.getAdapterPosition();
            if(direction == ItemTouchHelper.START){
                deleteNote(position);
            }
        }

        /**
         * Paints the delete hint under a row while it is being swiped. iconWidth is one third of
         * the row height: for a 90 px row it is 30, so the icon occupies a 30 by 30 square from
         * right-60 to right-30 and from top+30 to bottom-30.
         */
        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                float iconWidth = ((float) itemView.getBottom() - itemView.getTop()) / 3;
                // A negative dX means the row is moving left. The grey band starts at right+dX, so
                // dX = -100 uncovers a 100 px band.
                if (dX < 0){
                    Paint p = new Paint();
                    p.setColor(Color.LTGRAY);
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(),
                            itemView.getRight(), itemView.getBottom());
                    canvas.drawRect(background, p);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                    RectF iconRect = new RectF(itemView.getRight() - 2 * iconWidth, itemView.getTop() + iconWidth,
                            itemView.getRight() - iconWidth, itemView.getBottom() - iconWidth);
                    canvas.drawBitmap(icon, null, iconRect, p);
                }
            }
            // The default implementation is still called so that the row itself is translated by
            // dX.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Shares the activity's list and serves as the single click listener for every row, reading
     * the clicked position from the row's tag.
     */
    static class NoteRecyclerViewAdapter extends RecyclerView.Adapter<NoteViewHolder> implements View.OnClickListener  {
        private final Context context;
        private final List<NoteInfo> notes;
        private OnItemClickListener itemClickListener;


        public NoteRecyclerViewAdapter(Context context, List<NoteInfo> notes) {
            this.context = context;
            this.notes = notes;
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the bookmark row layout, so the text view is looked up by its bookmark id.
            View view = LayoutInflater.from(context).inflate(R.layout.bookmark_item_layout, parent, false);
            view.setOnClickListener(this);
            return new NoteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NoteViewHolder holder, int position) {
            NoteInfo noteInfo = notes.get(position);
            String text;
            // A heading is added only when there is a book name and both chapter and verse are
            // positive; otherwise only the content is shown. Either way the text is rendered as
            // HTML.
            if(noteInfo.bookName != null && noteInfo.chapterId > 0 && noteInfo.verseId > 0){
                text = "<h2>" + noteInfo.bookName + " " + noteInfo.chapterId + ":" + noteInfo.verseId + "</h2>\n" + noteInfo.content;
            }else{
                text = noteInfo.content;
            }
            // Stores the bound position for onClick; deleteNote's range notify keeps these tags
            // current.
            holder.itemView.setTag(position);
            holder.titleView.setText(Html.fromHtml(text));
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null){
                // The tag is the Integer set in onBindViewHolder, so the listener receives the
                // row's list position.
                itemClickListener.onItemClick(view,(Integer)view.getTag());
            }
        }

        public interface OnItemClickListener{
            void onItemClick(View view, int position);
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener){
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Caches the row's text view so binding does not search the view tree each time.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        public NoteViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bookmark_text_view);
        }
    }
}
