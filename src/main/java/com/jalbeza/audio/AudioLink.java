/*
 * Parses a bundled JSON config of languages and Bible versions into four static collections, then
 * answers lookups by version code: book names, the SQLite database for a version, per-verse audio
 * timings and commentary rows. initBibleConfig must run before any lookup, because each lookup
 * through bibleMap dereferences the result without a null check, so an unknown code throws a
 * NullPointerException. Each method that reads a database opens a fresh readable handle, runs one
 * query, and closes the cursor and database before returning. The remaining helpers build remote
 * chapter-audio URLs or local file names from book and chapter numbers, and the English-version
 * methods read the "english_version" setting from the "BIBLE" preferences.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import app.bible.data.BibleVersion;
import app.bible.data.BookInfo;

import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioLink {
	/**
	 * One entry per language object in bible.json, in file order. It is appended in the same loop
	 * iteration as the matching bibleList entry, so equal indexes refer to the same language.
	 */
	public static List<BibleVersion> languageList = new ArrayList<>();
	/**
	 * Each inner list holds only the versions not marked paid, in file order.
	 */
	public static List<List<BibleVersion>> bibleList = new ArrayList<List<BibleVersion>>(); // bible versions grouped by language
	/**
	 * initBibleConfig clears the two lists but never this map. Reloading overwrites entries with
	 * the same language name and keeps the others.
	 */
	public static Map<String, BibleVersion> languageMap = new HashMap<>();
	/**
	 * Keyed by the version's "code" field, so the bibleName and dbName parameters of the lookup
	 * methods are codes. Like languageMap, this map is never cleared on reload.
	 */
	public static Map<String, BibleVersion> bibleMap = new HashMap<>();
	
	/**
	 * Returns verse_id -> {start, end} seconds for one chapter. Returns null when the version has
	 * no audio array, reading the array fails, no entry's code matches the flag, or the chosen
	 * entry has an empty "sync" table name.
	 */
	public static Map<Integer,Float[]> getAudioTimeMap(Context context,String bibleName,String dramaFlag,Integer bookID,Integer chapterID){
		// An unknown code gives null here, and the next line then throws.
		BibleVersion bibleVersion = bibleMap.get(bibleName);
		JSONArray audioArray = bibleVersion.getAudioFiles();
		if(audioArray==null){
			return null;
		}
		JSONObject audio = null;
		try{
			// With no flag, or only one entry, the first entry is used without comparing its code.
			// For example, a single entry with code "a" is returned even when the flag is "b".
			if(dramaFlag==null || audioArray.length()==1){
				audio = audioArray.getJSONObject(0);
			}else{
				// pick the audio entry whose code matches the requested flag
				for(int i=0;i<audioArray.length();i++){
					audio = audioArray.getJSONObject(i);
					if(dramaFlag.equalsIgnoreCase(audio.optString("code"))){
						break;
					}
					// Resetting to null after each miss means a loop that ends without a match
					// leaves audio null rather than holding the last entry.
					audio = null;
				}
			}
		}catch(Exception e){
			// A malformed entry is logged and treated the same as having no audio, so callers see
			// only null.
			Log.e("lumen","getAudioTimeMap "+bibleName+" error.",e);
			return null;
		}
		// optString returns "" when "sync" is absent, so the empty check below also covers a
		// missing key.
		String tableName = audio==null?null:audio.optString("sync");
		if(tableName!=null && !"".equals(tableName)){
			SQLiteDatabase database = getDatabase(context,bibleName);
			Cursor cursor = database.rawQuery("select verse_id,start,end from "+tableName+" where book_id = "+bookID+" and chapter_id = "+chapterID, null);
			Map<Integer,Float[]> audioTimeMap = new HashMap<Integer,Float[]>();
			while(cursor.moveToNext()){
				Integer index = cursor.getInt(0);
				Float start = cursor.getFloat(1);
				Float end = cursor.getFloat(2);
				Float[] time = new Float[]{start,end};
				// A verse_id that appears twice keeps the times of the later row. A row (3, 12.5,
				// 18.0) becomes 3 -> {12.5, 18.0}.
				audioTimeMap.put(index, time);
			}
			cursor.close();
			database.close();
			// A chapter with no rows yields an empty map, not null, so callers must handle both
			// results.
			return audioTimeMap;
		}
		return null;
	}
	
	/**
	 * Goes from the version to its language entry, so every version of one language shares the
	 * same abbreviation array.
	 */
	public static String[] getBookNameAbbrArray(String bibleName){
		BibleVersion bibleVersion = bibleMap.get(bibleName);
		// languageMap is keyed by language name, the value copied into each version's language
		// field.
		BibleVersion version = languageMap.get(bibleVersion.getLanguage());
		return version.getBookAbbreviations();
	}
	
	public static String[] getBookNameArray(String bibleName){
		BibleVersion bibleVersion = bibleMap.get(bibleName);
		BibleVersion version = languageMap.get(bibleVersion.getLanguage());
		return version.getBookNames();
	}
	
	/**
	 * "00" and "000" pad to at least two and three digits but keep longer values whole. For book 1
	 * chapter 5 the file is "01005.mp3", and chapter 150 of book 19 gives "19150.mp3".
	 */
	public static String getCSBAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/csb/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	/**
	 * Selects rows whose starting chapter equals chapterID. Null is returned both when the version
	 * has no comment table and when the chapter has no rows, so null does not tell the two apart.
	 */
	public static List<BookInfo> getCommentList(Context context, String dbName, Integer bookID, Integer chapterID){
		BibleVersion bibleVersion = bibleMap.get(dbName);
		String descriptionTable = bibleVersion.getCommentTable();
		if(descriptionTable==null || descriptionTable.equals("")){
			return null;
		}
		SQLiteDatabase database = getDatabase(context,dbName);
		Cursor cursor = database.rawQuery("select verse_id_from,verse_id_to,marker,text from "+descriptionTable+" where book_id = "+bookID+" and chapter_id_from = "+chapterID, null);
		List<BookInfo> commentList = new ArrayList<>();
		while(cursor.moveToNext()){
			int verseID_from = cursor.getInt(0);
			int verseID_to = cursor.getInt(1);
			String marker = cursor.getString(2);
			String text = cursor.getString(3);
			BookInfo comment = new BookInfo();
			// Each comment is anchored at its starting verse, and the marker becomes its label.
			comment.chapter = chapterID;
			comment.verse = verseID_from;
			comment.label = marker;
			comment.text = text;
			commentList.add(comment);
		}
		cursor.close();
		database.close();
		if(commentList.isEmpty()){
			return null;
		}
		return commentList;
	}
	
	/**
	 * The caller owns the returned handle and must close it, as getAudioTimeMap and getCommentList
	 * do after their queries.
	 */
	public static SQLiteDatabase getDatabase(Context context,String dbName){
		SQLiteDatabase database = null;
		BibleVersion bibleVersion = bibleMap.get(dbName);
		// A "download" value of 0 opens the database from the app's databases dir, and any other
		// value opens it from the files dir.
		int download = bibleVersion.getDownload();
		String dbPath = download==0?context.getApplicationInfo().dataDir+"/databases":getLocalFilePath(context);
		// The "db" value from bible.json has no extension, so ".db" is appended here.
		DBUtil helper = new DBUtil(context, bibleVersion.getDbName()+".db", dbPath, null, 1);
		database = helper.getReadableDatabase();
		return database;
	}
	
	/**
	 * Returns four fixed names, the same ones getEnglishDatabase maps from labels, always in the
	 * order KJV, ESV, NIV, WEB. The context is not read.
	 */
	public static List<String> getDatabaseList(Context context){
		List<String> list = new ArrayList<>();
		list.add("kjv_red_20180128.db");
		list.add("esv_20190603.db");
		list.add("niv_20190603.db");
		list.add("web_20190603.db");
		return list;
	}
	
	public static String getESVAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/esv/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getESVSyncAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/esv_sync/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	/**
	 * Timings come from the table "timing_" plus a suffix picked by the stored code. For example,
	 * "verse_esv" with esv_audio_type 0 reads timing_esv. When nothing is stored, the default
	 * "verse_kjv" is used. A nonzero audio type for KJV or ESV, or an unrecognized code, returns
	 * null before any database is opened.
	 */
	public static Map<Integer,Float[]> getEnglishAudioTimeMap(Context context,Integer bookID,Integer chapterID){
		SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String code = preferences.getString("english_version", "verse_kjv");
		String tableName = null;
		if("verse_kjv".equalsIgnoreCase(code)){
			int audioType = preferences.getInt("kjv_audio_type", 0);
			if(audioType!=0){
				return null;
			}
			tableName = "kjv";
		}else if("verse_esv".equalsIgnoreCase(code)){
			int audioType = preferences.getInt("esv_audio_type", 0);
			if(audioType!=0){
				return null;
			}
			tableName = "esv";
		}else if("verse_niv".equalsIgnoreCase(code)){
			// NIV and WEB have no audio-type setting, so they always reach the query.
			tableName = "niv";
		}else if("verse_web".equalsIgnoreCase(code)){
			tableName = "web";
		}else{
			return null;
		}
		// The label, such as "KJV", not a file name, is passed to AudioUtil.getDatabase.
		String dbName = getEnglishLabel(context);
		SQLiteDatabase database = AudioUtil.getDatabase(context, dbName);
		Cursor cursor = database.rawQuery("select verse_id,start,end from timing_"+tableName+" where book_id = "+bookID+" and chapter_id = "+chapterID, null);
		Map<Integer,Float[]> audioTimeMap = new HashMap<Integer,Float[]>();
		while(cursor.moveToNext()){
			Integer index = cursor.getInt(0);
			Float start = cursor.getFloat(1);
			Float end = cursor.getFloat(2);
			Float[] time = new Float[]{start,end};
			audioTimeMap.put(index, time);
		}
		cursor.close();
		database.close();
		// As in getAudioTimeMap, a chapter with no rows returns an empty map.
		return audioTimeMap;
	}
	
	/**
	 * Matching ignores case, so "esv" and "ESV" map to the same file. Any other label returns
	 * null.
	 */
	public static String getEnglishDatabase(Context context, String label){
		if(label.equalsIgnoreCase("KJV")){
			return "kjv_red_20180128.db";
		}else if(label.equalsIgnoreCase("ESV")){
			return "esv_20190603.db";
		}else if(label.equalsIgnoreCase("NIV")){
			return "niv_20190603.db";
		}else if(label.equalsIgnoreCase("WEB")){
			return "web_20190603.db";
		}
		return null;
	}
	
	/**
	 * Only the full "verse_" codes are recognized. A stored value without that prefix maps to null
	 * here until getEnglishTableName rewrites it.
	 */
	public static String getEnglishLabel(Context context){
		SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String code = preferences.getString("english_version", "verse_kjv");
		if(code.equalsIgnoreCase("verse_kjv")){
			return "KJV";
		}else if(code.equalsIgnoreCase("verse_esv")){
			return "ESV";
		}else if(code.equalsIgnoreCase("verse_niv")){
			return "NIV";
		}else if(code.equalsIgnoreCase("verse_web")){
			return "WEB";
		}
		return null;
	}
	
	/**
	 * Upgrades a stored value that has no underscore by prefixing "verse_", so "esv" becomes
	 * "verse_esv". Values that already contain an underscore are returned unchanged.
	 */
	public static String getEnglishTableName(Context context){
		SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String code = preferences.getString("english_version", "verse_kjv");
		if(code.indexOf("_")<0){
			code = "verse_"+code;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("english_version", code);
			// commit writes synchronously, so a getString that follows in the same flow sees the
			// prefixed value.
			editor.commit();
		}
		return code;
	}
	
	public static String getGNTAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/gnt/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getKJVDramaAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		// Indexed by bookID-1, so valid book IDs run 1 to 66. Zero or anything above 66 throws
		// ArrayIndexOutOfBoundsException.
		String[] bookIDArray = new String[]{"01_Gen","02_Exo","03_Lev","04_Num","05_Deu","06_Jos","07_Jdg","08_Rth","09_1Sa","10_2Sa","11_1Ki","12_2Ki","13_1Ch",
				"14_2Ch","15_Ezr","16_Neh","17_Est","18_Job","19_Psa","20_Pro","21_Ecc","22_Son","23_Isa","24_Jer","25_Lam","26_Eze","27_Dan",
				"28_Hos","29_Joe","30_Amo","31_Oba","32_Jon","33_Mic","34_Nah","35_Hab","36_Zep","37_Hag","38_Zec","39_Mal","40_Mat","41_Mar",
				"42_Luk","43_Joh","44_Act","45_Rom","46_1Co","47_2Co","48_Gal","49_Eph","50_Php","51_Col","52_1Th","53_2Th","54_1Ti","55_2Ti",
				"56_Tts","57_Phm","58_Heb","59_Jam","60_1Pe","61_2Pe","62_1Jo","63_2Jo","64_3Jo","65_Jde","66_Rev"};
		// The folder uses the whole entry, and substring(3) drops the "NN_" prefix for the file
		// name. Book 2 chapter 3 gives folder "02_Exo" and file "02Exo003.mp3".
		return "http://android.lumen.example/bible/kjv/kjv/KJV/"+bookIDArray[bookID-1]+"/"+format.format(bookID)+bookIDArray[bookID-1].substring(3)+format2.format(chapterID)+".mp3";
	}
	
	public static String getKJVScourbyAudio(Context context, Integer bookID, Integer chapterID){
		String[] bookIDArray = new String[]{"Genesis","Exodus","Leviticus","Numbers","Deuteronomy","Joshua","Judges","Ruth","1_Samuel","2_Samuel","1_Kings","2_Kings","1_Chronicles",
				"2_Chronicles","Ezra","Nehemiah","Esther","Job","Psalm","Proverbs","Ecclesiastes","Song_of_Solomon","Isaiah","Jeremiah","Lamentations","Ezekiel","Daniel",
				"Hosea","Joel","Amos","Obadiah","Jonah","Micah","Nahum","Habakkuk","Zephaniah","Haggai","Zechariah","Malachi","Matthew","Mark",
				"Luke","John","Acts","Romans","1_Corinthians","2_Corinthians","Galatians","Ephesians","Philippians","Colossians","1_Thessalonians","2_Thessalonians","1_Timothy",
				"2_Timothy","Titus","Philemon","Hebrews","James","1_Peter","2_Peter","1_John","2_John","3_John","Jude","Revelations"};
		// The chapter is padded to two digits: book 19 chapter 5 gives "Psalm_05.mp3", while
		// chapter 150 gives "Psalm_150.mp3".
		String entry = bookIDArray[bookID-1];
		DecimalFormat format = new DecimalFormat("00");
		return "http://android.lumen.example/bible/scourby/"+entry+"_"+format.format(chapterID)+".mp3";
	}
	
	public static String getKJVSyncAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/kjvsync/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	/**
	 * Numbers are not padded: dirName "kjv", book 1, chapter 2 gives "bible_1_2_kjv.mp3".
	 */
	public static String getLocalFileName(String dirName, Integer bookID, Integer chapterID){
		return "bible_"+bookID+"_"+chapterID+"_"+dirName+".mp3";
	}
	
	/**
	 * getDatabase also opens downloaded versions (download != 0) from this directory.
	 */
	public static String getLocalFilePath(Context context){
		return context.getFilesDir().getAbsolutePath();
	}
	
	public static String getLocalFilePathOld(Context context, String dirName){
		// dirName is appended directly after "/bible" with no separator between them.
		return Environment.getExternalStorageDirectory()+"/bible"+dirName;
	}
	
	public static String getNABAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nab/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	/**
	 * Builds a new array on each call. Each entry is the two-digit book number followed by a
	 * three-letter code, indexed by bookID-1.
	 */
	private static String[] getNASBArray(){
		String[] bookIDArray = new String[]{"01GEN","02EXO","03LEV","04NUM","05DEU","06JSH","07JDG","08RTH","091SA","102SA","111KI","122KI","131CH",
				"142CH","15EZR","16NEH","17EST","18JOB","19PSA","20PRV","21ECC","22SSL","23ISA","24JER","25LAM","26EZK","27DAN",
				"28HOS","29JOE","30AMO","31OBD","32JNA","33MIC","34NAH","35HAB","36ZPH","37HAG","38ZEC","39MAL","40MAT","41MRK",
				"42LUK","43JHN","44ACT","45ROM","461CO","472CO","48GAL","49EPH","50PHP","51COL","521TH","532TH","541TM","552TM",
				"56TIT","57PHM","58HEB","59JAS","601PT","612PT","621JN","632JN","643JN","65JUD","66REV"};
		return bookIDArray;
	}
	
	public static String getNASBDaleAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		// The book number comes from the array prefix, and only the chapter is formatted. Book 1
		// chapter 1 gives "01GEN001.mp3".
		return "http://android.lumen.example/bible/nasb/"+getNASBArray()[bookID-1]+format2.format(chapterID)+".mp3";
	}
	
	public static String getNASBStephenAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nasb_stephen/"+getNASBArray()[bookID-1]+format2.format(chapterID)+".mp3";
	}
	
	public static String getNIVDramaAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nivsync/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getNIVNonDramaAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("000");
		// Unlike the other formats, the book number is padded to three digits as well: book 1
		// chapter 1 gives "001001.mp3".
		return "http://android.lumen.example/bible/niv/"+format.format(bookID)+format.format(chapterID)+".mp3";
	}
	
	public static String getNIVUKAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/niv_anglicised/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getNKJVAudio(Context context, Integer bookID, Integer chapterID){
		String[] bookIDArray = new String[]{"01_Gen","02_Exo","03_Lev","04_Num","05_Deu","06_Jos","07_Jdg","08_Rth","09_1Sa","10_2Sa","11_1Ki","12_2Ki","13_1Ch",
				"14_2Ch","15_Ezr","16_Neh","17_Est","18_Job","19_Psa","20_Pro","21_Ecc","22_Son","23_Isa","24_Jer","25_Lam","26_Eze","27_Dan",
				"28_Hos","29_Joe","30_Amo","31_Oba","32_Jon","33_Mic","34_Nah","35_Hab","36_Zep","37_Hag","38_Zec","39_Mal","40_Mat","41_Mar",
				"42_Luk","43_Joh","44_Act","45_Rom","46_1Co","47_2Co","48_Gal","49_Eph","50_Php","51_Col","52_1Th","53_2Th","54_1Ti","55_2Ti",
				"56_Tts","57_Phm","58_Heb","59_Jam","60_1Pe","61_2Pe","62_1Jo","63_2Jo","64_3Jo","65_Jde","66_Rev"};
		String entry = bookIDArray[bookID-1];
		DecimalFormat format2 = new DecimalFormat("000");
		// Keeps the "NN_" prefix and adds an underscore before the chapter. Book 43 chapter 3
		// gives "43_Joh_003.mp3".
		return "http://android.lumen.example/bible/nkjvtts/"+entry+"_"+format2.format(chapterID)+".mp3";
	}
	
	public static String getNKJVSyncAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nkjv/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getNLT1996Audio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nlt/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getNLT2004Audio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		DecimalFormat format2 = new DecimalFormat("000");
		return "http://android.lumen.example/bible/nlt2004/"+format.format(bookID)+format2.format(chapterID)+".mp3";
	}
	
	public static String getSigaoCantoneseFileName(Context context, Integer bookID, Integer chapterID){
		// Produces the same name as getLocalFileName with dirName "cantonese".
		return "bible_"+bookID+"_"+chapterID+"_cantonese.mp3";
	}
	
	public static String getWEBAudio(Context context, Integer bookID, Integer chapterID){
		DecimalFormat format = new DecimalFormat("00");
		// The book number is an unpadded folder and the chapter a two-digit file name. Book 1
		// chapter 2 gives "1/02.mp3".
		return "http://android.lumen.example/bible/"+bookID+"/"+format.format(chapterID)+".mp3";
	}
	
	public static void initBibleConfig(Context context){
		languageList.clear();
		bibleList.clear();
		// The config is read from the app's assets as UTF-8 text.
		String bibleJson = Util.getTextFromAssetsFile(context,"bible.json","utf-8");
		try{
			JSONArray bibleArray = new JSONArray(bibleJson);
			for(int i=0;i<bibleArray.length();i++){
				JSONObject languageObject = bibleArray.getJSONObject(i);
				String languageName = languageObject.optString("name");
				BibleVersion language = new BibleVersion();
				// Language entries get row type 0 and version entries get 1, which tells the two
				// kinds apart within the same type.
				language.setRowType(0);
				// optJSONArray returns null for a missing "book" array, and the length call then
				// throws. The catch below ends parsing there and keeps the languages already
				// loaded.
				JSONArray bookArray = languageObject.optJSONArray("book");
				String[] books = new String[bookArray.length()];
				for(int j=0;j<books.length;j++){
					books[j] = bookArray.get(j).toString();
				}
				language.setBookNames(books);
				bookArray = languageObject.optJSONArray("abbr");
				if(bookArray!=null){
					books = new String[bookArray.length()];
					for(int j=0;j<books.length;j++){
						books[j] = bookArray.get(j).toString();
					}
					language.setBookAbbreviations(books);
				}
				language.setVersionName(languageName);
				int expand = languageObject.optInt("expand");
				// optInt yields 0 when "expand" is absent, so only an explicit 1 expands the
				// language.
				language.setExpanded(expand==1);
				languageMap.put(language.getVersionName(), language);
				
				languageList.add(language);
				List<BibleVersion> bibleArrayList = new ArrayList<BibleVersion>();
				JSONArray versionArray = languageObject.optJSONArray("version");
				// A language without a "version" array fails the same way and stops the whole
				// parse.
				for(int j=0;j<versionArray.length();j++){
					JSONObject versionObject = versionArray.getJSONObject(j);
					BibleVersion version = new BibleVersion();
					int paid = versionObject.optInt("paid");
					if(paid==1){
						// Paid versions are skipped before being stored anywhere, so a lookup by
						// their code returns null.
						continue;
					}
					String versionName = versionObject.optString("name");
					String code = versionObject.optString("code");
					String fullName = versionObject.optString("info");
					version.setVersionName(versionName);
					version.setCode(code);
					version.setFullName(fullName);
					version.setRowType(1);
					// getBookNameArray and getBookNameAbbrArray use the language name as the key
					// into languageMap.
					version.setLanguage(language.getVersionName());
					int download = versionObject.optInt("download");
					version.setDownload(download);
					String tableName = versionObject.optString("table");
					version.setTableNameCache(tableName);
					String dbName = versionObject.optString("db");
					version.setDbName(dbName);
					String descriptionTable = versionObject.optString("comment");
					version.setCommentTable(descriptionTable);
					String columnName = versionObject.optString("column");
					version.setContentColumn(columnName);
					String searchTable = versionObject.optString("searchTable");
					version.setSearchTable(searchTable);
					int search = versionObject.optInt("search");
					version.setSearchTypeCache(search);
					int rtl = versionObject.optInt("RTL");
					version.setRtl(rtl);
					
					JSONArray audioFiles = versionObject.optJSONArray("audio");
					version.setAudioFiles(audioFiles);
					
					JSONArray textFiles = versionObject.optJSONArray("other");
					version.setTextFiles(textFiles);
					
					// A version is flagged 1 when it has two or more audio entries or any "other"
					// entries. One audio entry and no "other" entries gives 0.
					if((audioFiles!=null && audioFiles.length()>=2) || (textFiles!=null && textFiles.length()>=1)){
						version.setVersionCode(1);
					}else{
						version.setVersionCode(0);
					}
					// If two versions share a code, the later one replaces the earlier in the map,
					// but both stay in their lists.
					bibleMap.put(version.getCode(), version);
					bibleArrayList.add(version);
				}
				bibleList.add(bibleArrayList);
				// For a language entry this field holds the number of free versions. Three
				// versions with one paid gives 2.
				language.setVersionCode(bibleArrayList.size());
			}
		}catch(Exception e){
			Log.e("lumen","parse bible.json",e);
		}
	}
}
