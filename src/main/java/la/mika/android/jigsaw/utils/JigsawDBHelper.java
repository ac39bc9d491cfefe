/*
 * Opens the jigsawinfo.db SQLite file at schema version 1 and creates the jigsaw_info table the
 * first time the database is created; JigsawDao gets every connection through this helper.
 */
package la.mika.android.jigsaw.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JigsawDBHelper extends SQLiteOpenHelper {
	
	//两个常量 一个是数据库名字 一个是数据有效版本号
	private static final String DATABASENAME = "jigsawinfo.db";
	private static final int VERSION = 1;

	public JigsawDBHelper(Context context) {
		super(context, DATABASENAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each row stores a directory name, a JSON name and an integer type, and _id is filled in
		// by SQLite because the inserts in JigsawDao never supply it.
		db.execSQL("create table jigsaw_info(_id integer PRIMARY KEY AUTOINCREMENT, dir_name char,json_name char,type integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
