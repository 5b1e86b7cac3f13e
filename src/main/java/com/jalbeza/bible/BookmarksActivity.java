/*
 * Stores verse bookmarks in the notes database and shows them newest first. Tapping a row returns
 * that bookmark to the caller, and swiping a row toward the start deletes it. Static helpers let
 * other screens add or remove a bookmark, and find which verses of a chapter are bookmarked for
 * given bible codes. initBookmark loads every row into bookmarkList, and the adapter holds that
 * same list object. For that reason, deleteBookmark changes the database, then the list, then
 * notifies the adapter. Each database use opens a connection through NotesActivity.getNoteDatabase
 * and closes it after the query or statement.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BookmarksActivity extends BaseActivity {

    /**
     * Rows in display order, shared by reference with the adapter, so every change to it must be
     * followed by an adapter notification.
     */
    private List<BookmarkInfo> bookmarkList = new ArrayList<BookmarkInfo>();
    /**
     * Set in initBookmark; deleteBookmark uses it to reach the adapter.
     */
    private RecyclerView bookmarkView;

    /**
     * One bookmark row. id is the database key and is filled only by initBookmark. The
     * four-argument constructor, used for chapter lookups, leaves id, bookName and content unset.
     */
    public static class BookmarkInfo{
        int id, bookId, chapterId, verseId; String bibleCode, bookName, content;
        public BookmarkInfo(){}
        public BookmarkInfo(int bookId, int chapterId, int verseId, String bibleCode){
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
        }
    }

    /**
     * With removeMode true, this deletes every row matching book, chapter, verse and bible code.
     * Otherwise it inserts a new row with the book name and verse text, and the code itself does
     * not check for an existing match. SQL errors are logged and swallowed, so the caller gets no
     * sign of failure.
     */
    public static void bookmark(Context context, String book, String content, int bookId, int chapterIndex, int verseIndex, String bibleCode, boolean removeMode){
        SQLiteDatabase database = NotesActivity.getNoteDatabase(context);
        try {
            if(removeMode){
                database.execSQL("delete from bookmark where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?", new Object[] {bookId, chapterIndex, verseIndex, bibleCode});
            }else{ database.execSQL("insert into bookmark(book_id,chapter_id,verse_id,bible_code,book_name,content) values(?,?,?,?,?,?)", new Object[] {bookId, chapterIndex, verseIndex, bibleCode, book, content});
            }
        } catch (SQLException e) {
            Log.e("jalbeza", "bookmark:"+book+" " + bookId + " " + chapterIndex+" "+verseIndex, e );
        }
        database.close();
    }

    public static List<BookmarkInfo> getBookmarkList(Context context, int bookId, int chapterIndex, List<String> bibleCodeList){
        // bind the bible codes as arguments; an empty list still queries for a single empty code
        String[] bibleCodes = new String[Math.max(bibleCodeList.size(), 1)];
        Arrays.fill(bibleCodes, "");
        // Example: the codes "A" and "B" give placeholders "?,?" bound to "A" and "B". An empty
        // list gives one "?" bound to the filler value from Arrays.fill.
        for (int i = 0; i < bibleCodeList.size(); i++) bibleCodes[i] = String.valueOf(bibleCodeList.get(i));
        String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodes.length, "?"));
        SQLiteDatabase database = NotesActivity.getNoteDatabase(context);
        // bookId and chapterIndex are ints joined straight into the SQL text, while the codes are
        // bound as arguments. Only bible_code and verse_id are read back.
        Cursor cursor = database.rawQuery("select bible_code,verse_id from bookmark where book_id = " + bookId + " and chapter_id = " + chapterIndex + " and bible_code in (" + placeholders + ")", bibleCodes);
        List<BookmarkInfo> arrayList = new ArrayList<BookmarkInfo>();
        while(cursor.moveToNext()){
            int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            arrayList.add(new BookmarkInfo(bookId, chapterIndex, verseId, bibleCode));
        }
        cursor.close();
        database.close();

        return arrayList;
    }


    /**
     * Returns the tapped bookmark's book, chapter, verse and bible code to the caller with result
     * code 100, then closes.
     */
    void clickBookmarkItem(int position){
        BookmarkInfo bookmark = bookmarkList.get(position);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("book", bookmark.bookId);
        resultIntent.putExtra("chapter", bookmark.chapterId);
        resultIntent.putExtra("verse", bookmark.verseId);
        resultIntent.putExtra("bibleCode", bookmark.bibleCode);
        setResult(100, resultIntent);
        finish();
    }

    /**
     * Deletes by row id, then removes the list entry at position. notifyItemRemoved animates the
     * row away. notifyItemRangeChanged rebinds the later rows, because each row stores its
     * position as a view tag for clicks and those positions have just shifted down by one.
     */
    void deleteBookmark(int position){
        BookmarkInfo bookmark = bookmarkList.get(position);
        SQLiteDatabase database = NotesActivity.getNoteDatabase(this);
        database.execSQL("delete from bookmark where id = ?", new Object[] {bookmark.id});
        database.close();
        bookmarkList.remove(position);
        bookmarkView.getAdapter().notifyItemRemoved(position);
        bookmarkView.getAdapter().notifyItemRangeChanged(position, bookmarkList.size());
    }

    void initBookmark(Context context) {
        bookmarkList.clear();
        SQLiteDatabase database = NotesActivity.getNoteDatabase(context);
        // Sorted by descending id, so the row with the highest id is listed first.
        Cursor cursor = database.rawQuery("select id,book_id,chapter_id,verse_id,bible_code,book_name,content from bookmark order by id desc", null);
        while(cursor.moveToNext()){
            BookmarkInfo bookmark = new BookmarkInfo();
            bookmark.id = cursor.getInt(cursor.getColumnIndex("id"));
            bookmark.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
            bookmark.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
            bookmark.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            bookmark.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            bookmark.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
            bookmark.content = cursor.getString(cursor.getColumnIndex("content"));
            bookmarkList.add(bookmark);
        }
        cursor.close();	database.close();
        bookmarkView = (RecyclerView) findViewById(R.id.bookmark_recyclerview);
        // This layout manager logs any exception thrown while laying out children instead of
        // letting it propagate.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e("jalbeza", "bookmark error:"+e.getMessage(), e);
                }
            }
        };
        bookmarkView.setLayoutManager(layoutManager);
        BookmarkRecyclerViewAdapter bookmarkAdapter = new BookmarkRecyclerViewAdapter(this, bookmarkList);
        bookmarkView.setAdapter(bookmarkAdapter);
        // Tapped positions come from the adapter's view tags and index into bookmarkList.
        bookmarkAdapter.setOnItemClickListener(new BookmarkRecyclerViewAdapter.OnItemClickListener() { public void onItemClick(View view, int position) {
            clickBookmarkItem(position);
        } } );
        // A drag flag of 0 disables reordering; only swipes toward the start edge are enabled.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper ( new SwipeDeleteCallback(0, ItemTouchHelper.START )); itemTouchHelper.attachToRecyclerView(bookmarkView);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bookmarks);
		// The toolbar id here is R.id.toolBar, which differs in case from the one in
		// BibleVersionActivity.
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);  setSupportActionBar(toolbar);

        initBookmark(this);
	
	}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu); return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.back) {  finish(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeDeleteCallback(int dragFlags, int swipeFlags) { super(dragFlags, swipeFlags); }

        /**
         * Returning false rejects every move, and drags are disabled anyway by the zero drag
         * flags.
         */
        @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return false; }

        @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The holder's current adapter position is taken at the moment of the swipe, so it
            // matches bookmarkList after earlier deletions.
            int position = viewHolder.getAdapterPosition();
            if( swipeDir == ItemTouchHelper.START ) { deleteBookmark(position); }
        }

        /**
         * While a row is swiped left (dX below 0), this paints a light gray strip over the
         * revealed area and a delete icon in it. The icon is a square one third of the row height,
         * inset one icon size from the right edge and centred vertically. Example: a 90 px row
         * with right edge 1080 gives iconSize 30, icon left 1020, right 1050, top at row top plus
         * 30, bottom at row bottom minus 30.
         */
        @Override public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;

                float iconSize = ( (float) itemView.getBottom() - itemView.getTop() ) / 3;

                if( dX < 0 ){
                    Paint p = new Paint();	 p.setColor(Color.LTGRAY);
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    c.drawRect(background, p);  RectF icon = new RectF(itemView.getRight() - 2*iconSize, itemView.getTop() + iconSize , itemView.getRight() - iconSize, itemView.getBottom() - iconSize); 	// left, top, right, bottom
                    // The delete bitmap is decoded from resources on each draw call during the
                    // swipe.
                    Bitmap iconBitmap = BitmapFactory.decodeResource(BookmarksActivity.this.getResources(), R.drawable.delete);
                    c.drawBitmap(iconBitmap, null, icon, p);

                }
            }

            // The superclass call still translates the row itself, after the background has been
            // drawn beneath it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    /**
     * Holds the single text view of a bookmark row layout.
     */
    static class BookmarkViewHolder extends RecyclerView.ViewHolder { TextView textView;

        public BookmarkViewHolder(View itemView) { super(itemView); textView=(TextView) itemView.findViewById(R.id.bookmark_text_view); }
    }

    static class BookmarkRecyclerViewAdapter extends RecyclerView.Adapter<BookmarkViewHolder> implements View.OnClickListener {
        private final Context context;
        private final List<BookmarkInfo> bookmarks;

        public BookmarkRecyclerViewAdapter(Context context, List<BookmarkInfo> bookmarks) {
            this.context = context;
            this.bookmarks = bookmarks;
        }

        /**
         * Builds HTML with a heading of book name, chapter and verse, followed by the stored verse
         * text; for example, "John", 3, 16 gives a heading "John 3:16". The content is also parsed
         * as HTML. The position is stored as the view tag for onClick.
         */
        @Override public void onBindViewHolder(BookmarkViewHolder holder, int position) { BookmarkInfo item = bookmarks.get(position);
            String text = "<h2>"+item.bookName+" "+item.chapterId+":"+item.verseId+"</h2>\n"+item.content;
            holder.itemView.setTag(position);
            holder.textView.setText( Html.fromHtml(text) );
        }

        @Override public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(context);
            View itemView = mLayoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
            // The adapter itself is the click listener of every row view.
            itemView.setOnClickListener(this);
            return new BookmarkViewHolder(itemView);
        }

        @Override public int getItemCount() { return bookmarks.size(); }

        public interface OnItemClickListener { void onItemClick(View view, int position); }

        private OnItemClickListener onItemClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) { this.onItemClickListener = onItemClickListener; }

        /**
         * Reads the position from the tag set at bind time. Clicks are ignored until a listener is
         * set.
         */
        @Override public void onClick(View v) {
            if (onItemClickListener != null) { onItemClickListener.onItemClick(v, (Integer) v.getTag()); }
        }
    }

}
