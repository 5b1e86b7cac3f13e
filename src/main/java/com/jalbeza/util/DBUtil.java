/*
 * The constructor passes the full path to SQLiteOpenHelper, which opens a database only on first
 * use, so the asset copy made after super still lands before any open. Parent directories are
 * created because dirPath may not exist yet.
 */
package com.jalbeza.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Opens the database dirPath/name. A missing file is first copied from the asset of that name.
 */
public class DBUtil extends SQLiteOpenHelper {

	public DBUtil(Context context, String name, String dirPath, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, new File(dirPath, name).getPath(), factory, version);
		File file = new File(dirPath, name);
		if (!file.exists()) {
			byte[] data = Util.readFileFromAssets(context, name);
			if (data != null) {
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(data);
				} catch (Throwable e) {
					Log.e("jalbeza", "copy database " + name, e);
					// Removing the partial copy lets a later construction copy the asset again.
					file.delete();
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
