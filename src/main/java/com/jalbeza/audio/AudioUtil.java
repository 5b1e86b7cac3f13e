/*
 * Supplies fixed catalog data for a Hebrew Bible audio reader: a bundled database file name,
 * per-book chapter counts, book names in three languages plus abbreviations, audio file URLs and
 * default preferences. The arrays are parallel, so index i in each describes the same book, 39
 * books in all, and a 1-based book ID n reads index n - 1. initCatalog joins the name arrays and
 * chapter counts into section and book BibleVersion entries for a two-level list. The "BIBLE"
 * shared preferences hold the selected bible codes written by initConfig and the French toggle
 * read by getThirdTableName.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.bible.data.BibleVersion;

import com.jalbeza.util.DBUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AudioUtil {
	/**
	 * The database name of Hebrew
	 * @param context
	 * @return
	 */
	public static List<String> getDatabaseList(Context context) {
		// A new list is built on each call and holds one fixed file name, the same one getDatabase
		// opens.
		List<String> list = new ArrayList<String>();
		list.add("hebrew_20190120.db");
		return list;
	}

	/**
	 * Opens the Hebrew database, whatever the code is
	 * @param bibleCode
	 * @return
	 */
	public static SQLiteDatabase getDatabase(Context context, String bibleCode) {
		// The directory sits under the app's private data dir; bibleCode is never read, so every
		// code opens the same file.
		String dbFilePath = context.getApplicationInfo().dataDir + "/databases";
		DBUtil util = new DBUtil(context, "hebrew_20190120.db", dbFilePath, null, 1);
		return util.getReadableDatabase();
	}

	/**
	 * According to book ID, to get the chapter count
	 * @param context
	 * @return
	 */
	public static int[] getChapterCountArray(Context context) {
		// Index i is the chapter count of book ID i + 1: index 0 gives 50 and index 28 gives 150,
		// the largest value, which getTANAKHAudio's branch for chapters from 100 on must cover.
		return new int[] //Chapter count
		{ 50, 40, 27, 36, 34, 24, 21, 31, 24, 22, 25, 66, 52, 48, 14, 4, 9, 1, 4, 7, 3, 3, 3, 2, 14, 3, 29, 36, 150, 42,
						31, 4, 8, 12, 5, 10, 12, 10, 13 };
	}

	/**
	 * The first language, Hebrew
	 * @param context
	 * @return
	 */
	public static String[] getBookNameArray(Context context) {
		// Same book order as the English and French arrays and the chapter counts; initCatalog
		// joins the three names of an index with newlines.
		String[] bookNameArray = new String[] {"\u05d1\u05bc\u05b0\u05e8\u05b5\u05d0\u05e9\u05c1\u05b4\u05d9\u05ea",
				"\u05e9\u05c1\u05b0\u05de\u05d5\u05b9\u05ea",
				"\u05d5\u05b7\u05d9\u05bc\u05b4\u05e7\u05b0\u05e8\u05b8\u05d0",
				"\u05d1\u05bc\u05b0\u05de\u05b4\u05d3\u05b0\u05d1\u05bc\u05b7\u05e8",
				"\u05d3\u05bc\u05b0\u05d1\u05b8\u05e8\u05b4\u05d9\u05dd",
				"\u05d9\u05b0\u05d4\u05d5\u05b9\u05e9\u05c1\u05bb\u05e2\u05b7",
				"\u05e9\u05c1\u05d5\u05b9\u05e4\u05b0\u05d8\u05b4\u05d9\u05dd",
				"\u05e9\u05c1\u05b0\u05de\u05d5\u05bc\u05d0\u05b5\u05dc \u05d0",
				"\u05e9\u05c1\u05b0\u05de\u05d5\u05bc\u05d0\u05b5\u05dc \u05d1",
				"\u05de\u05b0\u05dc\u05b8\u05db\u05b4\u05d9\u05dd \u05d0",
				"\u05de\u05b0\u05dc\u05b8\u05db\u05b4\u05d9\u05dd \u05d1",
				"\u05d9\u05b0\u05e9\u05c1\u05b7\u05e2\u05b0\u05d9\u05b8\u05d4\u05d5\u05bc",
				"\u05d9\u05b4\u05e8\u05b0\u05de\u05b0\u05d9\u05b8\u05d4\u05d5\u05bc",
				"\u05d9\u05b0\u05d7\u05b6\u05d6\u05b0\u05e7\u05b5\u05d0\u05dc",
				"\u05d4\u05d5\u05b9\u05e9\u05c1\u05b5\u05e2\u05b7", "\u05d9\u05d5\u05b9\u05d0\u05b5\u05dc",
				"\u05e2\u05b8\u05de\u05d5\u05b9\u05e1", "\u05e2\u05b9\u05d1\u05b7\u05d3\u05b0\u05d9\u05b8\u05d4",
				"\u05d9\u05d5\u05b9\u05e0\u05b8\u05d4", "\u05de\u05b4\u05d9\u05db\u05b8\u05d4",
				"\u05e0\u05b7\u05d7\u05d5\u05bc\u05dd", "\u05d7\u05b2\u05d1\u05b7\u05e7\u05bc\u05d5\u05bc\u05e7",
				"\u05e6\u05b0\u05e4\u05b7\u05e0\u05b0\u05d9\u05b8\u05d4", "\u05d7\u05b7\u05d2\u05bc\u05b7\u05d9",
				"\u05d6\u05b0\u05db\u05b7\u05e8\u05b0\u05d9\u05b8\u05d4",
				"\u05de\u05b7\u05dc\u05b0\u05d0\u05b8\u05db\u05b4\u05d9",
				"\u05d3\u05bc\u05b4\u05d1\u05b0\u05e8\u05b5\u05d9 \u05d4\u05b7\u05d9\u05bc\u05b8\u05de\u05b4\u05d9\u05dd \u05d0",
				"\u05d3\u05bc\u05b4\u05d1\u05b0\u05e8\u05b5\u05d9 \u05d4\u05b7\u05d9\u05bc\u05b8\u05de\u05b4\u05d9\u05dd \u05d1",
				"\u05ea\u05bc\u05b0\u05d4\u05b4\u05dc\u05bc\u05b4\u05d9\u05dd",
				"\u05d0\u05b4\u05d9\u05bc\u05d5\u05b9\u05d1", "\u05de\u05b4\u05e9\u05c1\u05b0\u05dc\u05b5\u05d9",
				"\u05e8\u05d5\u05bc\u05ea",
				"\u05e9\u05c1\u05b4\u05d9\u05e8 \u05d4\u05b7\u05e9\u05bc\u05c1\u05b4\u05d9\u05e8\u05b4\u05d9\u05dd",
				"\u05e7\u05b9\u05d4\u05b6\u05dc\u05b6\u05ea", "\u05d0\u05b5\u05d9\u05db\u05b8\u05d4",
				"\u05d0\u05b6\u05e1\u05b0\u05ea\u05bc\u05b5\u05e8",
				"\u05d3\u05bc\u05b8\u05e0\u05b4\u05d9\u05bc\u05b5\u05d0\u05dc",
				"\u05e2\u05b6\u05d6\u05b0\u05e8\u05b8\u05d0", "\u05e0\u05b0\u05d7\u05b6\u05de\u05b0\u05d9\u05b8\u05d4"};
		return bookNameArray;
	}

	/**
	 * The second language, such as English
	 * @param context
	 * @return
	 */
	public static String[] getSecondBookNameArray(Context context) {
		// Index-aligned with the first array; initCatalog puts this name on the second line of
		// each book entry.
		String[] bookNameArray = new String[] {"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","1 Samuel","2 Samuel","1 Kings","2 Kings","Isaiah","Jeremiah","Ezekiel","Hosea","Joel","Amos","Obadiah","Jonah","Micah","Nahum","Habakkuk","Zephaniah","Haggai","Zechariah","Malachi","1 Chronicles","2 Chronicles","Psalms","Job","Proverbs","Ruth","Song of Songs","Ecclesiastes","Lamentations","Esther","Daniel","Ezra","Nehemiah"};
		return bookNameArray;
	}

	/**
	 * The third language, French
	 * @param context
	 * @return
	 */
	public static String[] getThirdBookNameArray(Context context) {
		// Index-aligned with the other two name arrays; these names become the third line of each
		// book entry.
		String[] bookNameArray = new String[] {"La Genèse","L’Exode","Le Lévitique","Les Nombres","Le Deutéronome","Josué","Les Juges","I Samuel","II Samuel","I Rois","II Rois","Isaïe","Jérémie","Ézéchiel","Osée","Joël","Amos","Obadia","Jonas","Michée","Nahoum","Habacuc","Cephania","Haggaï","Zacharie","Malachie","I Chroniques","II Chroniques","Les Psaumes","Job","Les Proverbes","Ruth","Le Cantique des Cantiques","L’Ecclésiaste","Les Lamentations","Esther","Daniel","Ezra","Néhémie"};
		return bookNameArray;
	}

	public static String[] getBookNameAbbrArray(Context context) {
		// Short forms in the same book order, built as a new array on each call.
		String[] bookNameArray = new String[] {"Gen","Exo","Lev","Num","Deu","Jos","Jdg","1Sa","2Sa","1Ki","2Ki","Isa","Jer","Eze","Hos","Joe","Amo","Oba","Jon","Mic","Nah","Hab","Zep","Hag","Zec","Mal","1Ch","2Ch","Psa","Job","Pro","Rth","Son","Ecc","Lam","Est","Dan","Ezr","Neh"};
		return bookNameArray;
	}

	public static String getTANAKHAudio(Context context, Integer bookId, Integer chapterId) {
		// The "00" pattern pads single digits, so 7 becomes "07".
		DecimalFormat format = new DecimalFormat("00");
		// One code per book at index bookId - 1, with a letter suffix on split books; a bookId
		// outside 1..39 throws ArrayIndexOutOfBoundsException, and a null bookId or chapterId
		// fails when unboxed.
		String[] codes = new String[] {  "01", "02", "03", "04", "05", "06", "07", "08a", "08b", "09a", "09b", "10",
				"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25a", "25b", "26",
				"27", "28", "29", "30", "31", "32", "33", "34", "35a", "35b" };
		// A fixed base address, then the letter t, then the book code and chapter part.
		String audioUrl = "http://media.example/bible/hebrew/" + "t";
		audioUrl += codes[bookId - 1];
		String chapter = null;
		// Chapters 1..99 become two digits: book 1 chapter 5 gives "t01" + "05" + ".mp3", so the
		// file is "t0105.mp3".
		if(chapterId < 100) {
			chapter = format.format(chapterId);
		}else {
			// chapters from 100 on: a letter for the tens, then the last digit
			chapter = ((char)((chapterId/10 - 10) + 97)) + "" + (chapterId%10);
		}
		// For book ID 29, chapter 119, the code is "26" and the else branch gives 119 / 10 - 10 +
		// 97 = 98, the letter 'b', then 119 % 10 = 9, so the file is "t26b9.mp3".
		audioUrl += chapter + ".mp3";
		return audioUrl;
	}

	public static boolean initCatalog(Context context, List<BibleVersion> firstVersionList,
			List<List<BibleVersion>> secondVersionList, Map<Integer, String> bookIdNameMap) {
		// countArray gives how many consecutive books each section holds, 5 + 21 + 13 = 39, which
		// matches the length of the name arrays.
		String[] sectionNames = new String[] { "Torah\nLe Pentateuque", "Prophets\nLes Prophètes",
			"Writings\nLes Hagiographes" };
		int[] countArray = new int[] { 5, 21, 13 };
		String[] bookNameArray = getBookNameArray(context);
		String[] bookNameArrayEng = getSecondBookNameArray(context);
		String[] bookNameArrayFrench = getThirdBookNameArray(context);
		// For a section, versionCode holds its number of books, not a chapter count.
		for (int i = 0; i < sectionNames.length; i++) {
			BibleVersion section = new BibleVersion();
			section.setVersionName(sectionNames[i]);
			section.setVersionCode(countArray[i]);
			firstVersionList.add(section);
		}
		List<BibleVersion> torahBooks = new ArrayList<BibleVersion>();
		List<BibleVersion> prophetsBooks = new ArrayList<BibleVersion>();
		List<BibleVersion> writingsBooks = new ArrayList<BibleVersion>();
		int bookId = 0;
		int[] chapterCountArray = getChapterCountArray(context);
		// The English and French arrays are read with the same i, so they need at least as many
		// entries as the first array.
		for(int i=0;i<bookNameArray.length;i++) {
			BibleVersion book = new BibleVersion();
			// bookId equals i + 1, the 1-based book ID that keys bookIdNameMap.
			book.setBookId(++bookId);
			// For a book, versionCode holds its chapter count, e.g. 50 for index 0.
			book.setVersionCode(chapterCountArray[i]);
			book.setVersionName(bookNameArray[i] + "\n" 
					+ bookNameArrayEng[i] + "\n" + bookNameArrayFrench[i]);
			book.setRowType(0);
			// Indexes 0-4 go to the first section, 5-25 to the second and 26-38 to the third; i =
			// 26 fails the middle test because 26 is not below 5 + 21, so it lands in the third
			// list.
			if(i < countArray[0]) {
				torahBooks.add(book);
			}else if(i >= countArray[0] && i < (countArray[0] + countArray[1])) {
				prophetsBooks.add(book);
			}else {
				writingsBooks.add(book);
			}
			// The map key is the 1-based ID and the value is the three-line name; an existing key
			// is replaced.
			bookIdNameMap.put(book.getBookId(), book.getVersionName());
		}
		// Sublists are added in section order, so secondVersionList.get(k) holds the books of
		// firstVersionList.get(k); neither list is cleared first, and the method returns true on
		// every path.
		secondVersionList.add(torahBooks);
		secondVersionList.add(prophetsBooks);
		secondVersionList.add(writingsBooks);
		return true;
	}

	/**
	 * Get the third series of table name
	 * @param context
	 * @return
	 */
	public static String getThirdTableName(final Context context) {
		// A missing "show_french" key counts as true; a null result means no third table, which
		// callers must handle.
		SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		if(sp.getBoolean("show_french", true)) {
			return "verse_french";
		}else {
			return null;
		}
	}

	public static Locale getTTSLocale(final Context context, String bibleCode) {
		// Only "JPS_FRENCH", in any letter case, gets French (France); every other code gets
		// English (US). bibleCode must not be null.
		if(bibleCode.equalsIgnoreCase("JPS_FRENCH")) {
			return new Locale("fr", "FR");
		}else {
			return new Locale("en", "US");
		}
	}


	public static void initConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		// Defaults are written only when the first code is missing; if it exists, the second and
		// third stay as stored. commit writes synchronously, so a read right after sees the
		// values.
		String tempCode = sp.getString("first_bible_code", null);
		if(tempCode == null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("first_bible_code", "TANAKH");
			editor.putString("second_bible_code", "JPS_ENGLISH");
			editor.putString("third_bible_code", "JPS_FRENCH");
			editor.commit();
		}
	}

}
