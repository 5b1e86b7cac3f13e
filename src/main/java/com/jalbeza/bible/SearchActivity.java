/*
 * Searches the text of one chosen Bible version and hands the picked verse back to the caller. A
 * search starts in processSearch, which picks the version code from preferences and the toolbar
 * spinner, shows a progress dialog and runs doSearch on a new thread. doSearch builds and runs one
 * SQL query, then posts the rows to searchHandler, which refills the shared VerseAdapter on the
 * main thread. processSearch reads the menu saved by onCreateOptionsMenu, so that menu must be
 * built first. Tapping a row ends the screen with result code 1 and the verse's book, chapter,
 * verse and version code as extras.
 */
package com.jalbeza.bible;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.bible.data.LabeledItem;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen. The keyword, chosen version index and result adapter are static, so they survive
 * recreation of the activity and the last search reappears when the screen is reopened; each new
 * instance copies the rows into an adapter of its own.
 */
public class SearchActivity extends BaseActivity {

	/**
	 * Holds the last searched text after convertSearchKeyword has run, not the raw typed text;
	 * onCreate puts it back into the edit box.
	 */
	static String keyword=null;

	/**
	 * Spinner position of the last search: 0, 1 or 2 for the first, second or third version code.
	 * onCreateOptionsMenu restores it.
	 */
	static int spinnerSelectedIndex=0;

	/**
	 * Set by onCreateOptionsMenu; processSearch looks up the version spinner in it.
	 */
	Menu actionBarMenu;

	static VerseAdapter verseAdapter=null;

	Handler searchHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);


		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(myToolbar);
		this.setTitle("Bible Search");

		// Each instance makes its own adapter and takes over the rows of the previous one.
		VerseAdapter lastAdapter=verseAdapter;
		verseAdapter=new VerseAdapter(SearchActivity.this);
		if(lastAdapter!=null) for(int i=0;i<lastAdapter.getCount();i++) verseAdapter.add(lastAdapter.getItem(i));

		final EditText searchEdit=(EditText)this.findViewById(R.id.searchEdit);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A search starts on the keyboard's search action, which arrives with a null event,
				// or on an Enter key's down event; its up event does not search again.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					processSearch();
					// Handled, so the editor does not turn the action into Enter key events.
					return true;
				}
				return false;
			}
		});


		// Refilling the box keeps the rows copied above next to the text that found them.
		if(keyword!=null) searchEdit.setText(keyword);

		final ListView resultList=(ListView)this.findViewById(R.id.search_result_list);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				onVerseItemClick(position);
			}
		});

		ImageButton searchBtn=(ImageButton)this.findViewById(R.id.searchButton);
		searchBtn.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				processSearch();
			}
		});

		resultList.setAdapter(verseAdapter);

		if(verseAdapter.getCount()>0){
			verseAdapter.notifyDataSetChanged();
		}

		// Created on the main thread in onCreate, so this no-argument Handler runs handleMessage
		// there. That is where the adapter is changed, while doSearch runs on a worker thread.
		// msg.obj must be a List of LabeledItem.
		searchHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				List<LabeledItem> itemList=(List<LabeledItem>)msg.obj;
				verseAdapter.clear();
				verseAdapter.addAll(itemList);
				verseAdapter.notifyDataSetChanged();
				// displayResult sets the adapter again and shows a toast when the new list is
				// empty.
				displayResult();
				final EditText searchEdit=(EditText)SearchActivity.this.findViewById(R.id.searchEdit);
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so it does not cover the results.
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);				
			}
		};

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences prefs = getSharedPreferences("BIBLE",
				MODE_PRIVATE);
		String firstBibleCode=prefs.getString("first_bible_code", null);
		String secondBibleCode=prefs.getString("second_bible_code", null);
		String thirdBibleCode=prefs.getString("third_bible_code", null);
		// With no second version code the plain setting menu is inflated and no spinner is filled.
		// The version choice exists only in the bilingual menu.
		if(secondBibleCode==null){
			MenuInflater menuInflater = getMenuInflater();        
			menuInflater.inflate(R.menu.menu_setting, menu);
		}
		else{
			MenuInflater menuInflater = getMenuInflater();        
			menuInflater.inflate(R.menu.menu_bilingual_setting, menu);

			MenuItem menuItem = menu.findItem(R.id.menu_searchversion);

			// Access the Spinner
			Spinner spinner = (Spinner) menuItem.getActionView();

			// Entry order must match the switch in processSearch: position 0 is the first code, 1
			// the second, and 2 the third when it is set.
			List<String> spinnerArray =  new ArrayList<String>();
			spinnerArray.add(AudioLink.bibleMap.get(firstBibleCode).getVersionName());
			spinnerArray.add(AudioLink.bibleMap.get(secondBibleCode).getVersionName());
			if(thirdBibleCode!=null) spinnerArray.add(AudioLink.bibleMap.get(thirdBibleCode).getVersionName());
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.spinner_item,spinnerArray);
			adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);

			// Restores the version chosen for the last search.
			spinner.setSelection(spinnerSelectedIndex);
		}
		this.actionBarMenu=menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		int id = item.getItemId();
		if (id == R.id.back) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}	


	/**
	 * Shows each LabeledItem as one styled row: red book name, a line break, blue chapter:verse,
	 * then the verse text, which may carry the snippet's red highlight tags.
	 */
	public class VerseAdapter extends ArrayAdapter<LabeledItem> {

		public VerseAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// A recycled row view is reused; only a missing one is inflated.
			if (v == null) {
				v = LayoutInflater.from(getContext())
						.inflate(R.layout.row, null);
			}

			TextView titleText = (TextView) v.findViewById(R.id.row_title);

			LabeledItem item=getItem(position);

			// A verse label from doSearch replaces the numeric verse id. For example, chapter 3,
			// verse 16 with no label shows 3:16.
			String verseIndex=Integer.toString(item.verseId);
			if(item.shortName!=null) verseIndex=item.shortName;

			// bookNumber is 1-based, so book 1 reads index 0 of the version's name array.
			String[] bookNameArray=AudioLink.getBookNameArray(item.bibleCode);

			titleText.setText(Html.fromHtml("<font color='red'>"
					+bookNameArray[item.bookNumber - 1]+"</font><br /><font color='blue'>"+item.chapterNumber+":"
					+ verseIndex+"</font> "+item.text));

			titleText.setGravity( Gravity.START);
			v.setBackgroundColor(Color.TRANSPARENT);
			return v;
		}
	}


	/**
	 * Runs on the worker thread started by processSearch. It opens the version's database, builds
	 * one select over its table, turns each row into a LabeledItem and posts the whole list to
	 * searchHandler. If no database comes back it returns without posting, so the list on screen
	 * stays as it was.
	 */
	private void doSearch(String keyword , String bibleCode) {

		SQLiteDatabase db = AudioLink.getDatabase(this, bibleCode);

		String tableName = AudioLink.bibleMap.get(bibleCode).resolveTableName(this);

		if (db == null) {
			return;
		}

		Cursor cur=null;

		try{

			// Optional AudioUtil hooks are called by name through Util.invokeStaticMethod. A null
			// result from any of them keeps the default: no label column, the content column, and
			// a LIKE filter.
			Object verseLabelColumn=Util.invokeStaticMethod("getVerseLabel",AudioUtil.class, 
					new Class[]{Context.class}, new Object[]{this});

			String sql=null;

			String verseLabelIndex = "";
			if (verseLabelColumn != null) {
				verseLabelIndex = ","
						+ verseLabelColumn.toString();
			}

			String selectColumn = "content";

			String searchWhere = null;

			Object searchColumnObj = Util.invokeStaticMethod(
					"getContentColumnName", AudioUtil.class, 
					new Class[]{Context.class, String.class }, new Object[]{this, tableName});

			if (searchColumnObj != null) {
				selectColumn = searchColumnObj.toString();
			}

			Object searchWhereObj = Util.invokeStaticMethod(
					"getSearchWhere", AudioUtil.class, 
					new Class[]{Context.class, String.class, String.class }, new Object[]{this, bibleCode, keyword});
			if (searchWhereObj != null) {
				searchWhere = (String)searchWhereObj;
			}

			int type = AudioLink.bibleMap.get(bibleCode).resolveSearchType(this);

			StringBuilder wherePart = new StringBuilder();

			// quotes are doubled so the keyword cannot break out of the SQL literal
			String quotedKeyword = keyword.replace("'", "''");

			// Search type 1 uses full-text MATCH. Any other type uses the hook's WHERE text if
			// there is one, and otherwise a LIKE over the column.
			if (type == 1) {
				wherePart.append(" where " + selectColumn + " match '"
						+ quotedKeyword + "'");
				// The WHERE clause above already used the plain column, so only the selected
				// column becomes the FTS snippet. The snippet wraps each hit in red font tags and
				// marks cut text with '...'. Example: column c, table t and keyword love give
				// select book_id,chapter_id,verse_id,snippet(t,...) content from t where c match
				// 'love' and verse_id > 0.
				selectColumn="snippet("+tableName+",'<font color=red>','</font>','...')";
			} else if(searchWhere==null){
				wherePart.append(" where "
						+ selectColumn + " like '%" + quotedKeyword + "%'");
			}	
			else{
				// The hook's WHERE text is used as given; the quoted keyword is not applied on
				// this path.
				wherePart.append(" where "+searchWhere); 
			}

			// Whichever column was chosen is aliased to content, so the cursor loop reads the text
			// under that one name. The label column, if any, is appended after it, and verse_id >
			// 0 is added in every branch.
			sql="select book_id,chapter_id,verse_id,"+selectColumn+" content"+verseLabelIndex+" from "+tableName+
					wherePart.append(" and verse_id > 0");

			cur=db.rawQuery(sql,null);

			List<LabeledItem> itemList=new ArrayList<LabeledItem>();

			while(cur.moveToNext()){
				int book=cur.getInt(cur.getColumnIndex("book_id"));
				int chapter=cur.getInt(cur.getColumnIndex("chapter_id"));
				int verse=cur.getInt(cur.getColumnIndex("verse_id"));
				String content=cur.getString(cur.getColumnIndex("content"));
				String label=null;

				// Read by the hook's column name, which matches the extra column added to the
				// select.
				if(verseLabelColumn!=null)
					label=cur.getString(cur.getColumnIndex(verseLabelColumn.toString()));
				// The pattern matches a single backslash character, and every one is removed from
				// the verse text.
				content=content.replaceAll("\\\\", "");

				LabeledItem item=new LabeledItem();
				item.bookNumber=book;
				item.chapterNumber=chapter;
				item.verseId=verse;
				item.text=content;
				item.shortName=label;
				item.bibleCode=bibleCode;
				itemList.add(item);
			}

			// The handler, not this thread, updates the adapter.
			Message msg=Message.obtain();
			msg.obj=itemList;
			searchHandler.sendMessage(msg);
		}
		catch(Throwable t){
			Log.e(SearchActivity.class.getName(), t.getMessage(), t);
			// A failed query empties the list, which then says it found nothing.
			searchHandler.sendMessage(Message.obtain(searchHandler, 0, new ArrayList<LabeledItem>()));
		}
		finally{
			// The cursor and the database are closed after every search, including failed ones.
			// Each call therefore opens its own.
			if(cur!=null) cur.close();
			db.close();
		}


	}

	/**
	 * Runs a search from the edit box in this order: optional keyword conversion, version choice,
	 * progress dialog, then a worker thread.
	 */
	private void processSearch(){
		EditText searchEdit=(EditText)this.findViewById(R.id.searchEdit);

		String keywordTmp=searchEdit.getText().toString();

		String convertedKeyword =(String)Util.invokeStaticMethod("convertSearchKeyword", AudioUtil.class, 
				new Class[]{Context.class, String.class }, new Object[]{this, keywordTmp});
		if (convertedKeyword != null) {
			keywordTmp = convertedKeyword;
		}

		final String keyword=keywordTmp;

		String bibleCodeTmp = null;

		// actionBarMenu is null until onCreateOptionsMenu has run.
		MenuItem menuItem = actionBarMenu.findItem(R.id.menu_searchversion);

		SharedPreferences prefs = getSharedPreferences("BIBLE",
				MODE_PRIVATE);

		// With no version item in the menu, the first version code is searched.
		if(menuItem==null){
			bibleCodeTmp=prefs.getString("first_bible_code", null);
		}
		else{
			String firstBibleCode=prefs.getString("first_bible_code", null);
			String secondBibleCode=prefs.getString("second_bible_code", null);
			String thirdBibleCode=prefs.getString("third_bible_code", null);
			// Access the Spinner
			Spinner spinner = (Spinner) menuItem.getActionView();
			// The chosen position is kept so the spinner shows it again next time. A position
			// outside 0 to 2 returns before any dialog or thread starts.
			spinnerSelectedIndex=spinner.getSelectedItemPosition();
			switch(spinnerSelectedIndex){
			case 0:
				bibleCodeTmp=firstBibleCode;
				break;
			case 1:
				bibleCodeTmp=secondBibleCode;
				break;
			case 2:
				bibleCodeTmp=thirdBibleCode;
				break;
			default:
			return;
			}
		}
		final String bibleCode=bibleCodeTmp;

		// The user can cancel the dialog, but nothing here links that to the search thread, so the
		// search keeps running.
		final ProgressDialog progressDialog=ProgressDialog.show(this,"Please Wait...", "Processing...",true);
		progressDialog.setCancelable(true);

		// Stored before the thread starts; the thread reads this static field, not the local copy.
		SearchActivity.keyword=keyword;

		new Thread(){
			public void run() {
				doSearch(SearchActivity.keyword, bibleCode);
				// Closes the dialog once doSearch returns: after posting rows, after posting an
				// empty list on error, or after returning early with no database.
				progressDialog.cancel();
			}
		}.start();
	}

	/**
	 * Called from searchHandler after the adapter has been refilled.
	 */
	void displayResult(){
		ListView list=(ListView)this.findViewById(R.id.search_result_list);
		list.setAdapter(verseAdapter);
		if(verseAdapter.getCount()==0) Toast.makeText(this, "Found no result!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the row through the list's current adapter and returns it with result code 1. This is
	 * the only place the screen sets a result.
	 */
	void onVerseItemClick(int position){
		ListView list=(ListView)this.findViewById(R.id.search_result_list);
		LabeledItem item=(LabeledItem)list.getAdapter().getItem(position);
		Intent data=new Intent();
		data.putExtra("book", item.bookNumber);
		data.putExtra("chapter", item.chapterNumber);
		data.putExtra("verse", item.verseId);
		data.putExtra("bibleCode", item.bibleCode);
		SearchActivity.this.setResult(1, data);
		finish();
	}
}
