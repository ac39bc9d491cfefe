/*
 * Opens the local SQLite file weather.db through SQLiteOpenHelper and makes the weather_city table
 * when the file is first created.
 */
package la.mika.android.jigsaw.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 城市编码库 weather.db，表 weather_city（城市名、天气网城市编码）。
 */
public class WeatherDBHelper extends SQLiteOpenHelper {

	private static final String DATABASENAME = "weather.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database and calls onUpgrade
	 * when it is higher.
	 */
	private static final int VERSION = 1;

	public WeatherDBHelper(Context context) {
		super(context, DATABASENAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database does not exist yet; _id autoincrements and city_code is
		// stored as an integer.
		db.execSQL("create table weather_city(_id integer PRIMARY KEY AUTOINCREMENT, city_name text, city_code integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
