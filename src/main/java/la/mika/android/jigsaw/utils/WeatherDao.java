/*
 * Singleton data-access object for the weather_city table of city names and codes, opened through
 * WeatherDBHelper. As in the jigsaw DAO, each synchronized method opens a fresh database, runs its
 * statement and closes the database in finally. saveInfos and insertInfos both store a list of
 * WeatherCityInfo, the second with one compiled statement inside a single transaction, and
 * getInfos looks up a code by city name.
 */
package la.mika.android.jigsaw.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class WeatherDao {
	
	// 保存上下文对象
	private Context context;
	private static WeatherDao dao = null;

	// 私有构造函数
	private WeatherDao(Context context) {
		this.context = context;
	}

	// getInstance
	public static WeatherDao getInstance(Context context) {
		if (dao == null) {
			dao = new WeatherDao(context);
		}
		return dao;
	}

	// 获取连接对象
	public SQLiteDatabase getConnection() {
		SQLiteDatabase database = null;
		try {
			// 获取帮助类对象
			WeatherDBHelper dbHelper = new WeatherDBHelper(context);
			
			database = dbHelper.getReadableDatabase();
		} catch (Exception e) {

		}
		return database;
	}

	/*
	 * 判断城市是否已保存
	 */
	public synchronized boolean isHasInfors(String cityname) {
		boolean isHas = false;
		SQLiteDatabase database = getConnection();
		Cursor cursor = null;
		int count = 0;
		try {
			// 获取查询语句
			String sql = "select count(*)  from weather_city where city_name=?";
			
			cursor = database.rawQuery(sql, new String[]{cityname});
			while (cursor.moveToNext()) {
					count = cursor.getInt(0);
					if (count > 0) {
						isHas = true;
						break;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isHas = false;
		} finally {
			//关闭数据库操作对象
			if (database != null) {
				database.close();
			}
			//关闭查询游标
			if (cursor != null) {
				cursor.close();
			}
		}
		return isHas;
	}

	// 保存所有城市信息
	public synchronized void saveInfos(List<WeatherCityInfo> infors) {
		SQLiteDatabase database = getConnection();

		try {
			// Each row commits on its own here, so a failure midway keeps the rows already
			// inserted.
			for (WeatherCityInfo info : infors) {
				String sql = "insert into weather_city(city_name,city_code) values (?,?)";
				Object[] bindArgs = {info.cityname,
						info.citycode };
				database.execSQL(sql, bindArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭数据库
			if (database != null) {
				database.close();
			}
		}
	}
	
	/*
	 * Insert data fastly
	 * data : city name and city code
	 */
	public synchronized void insertInfos(List<WeatherCityInfo> infors) {
		SQLiteDatabase database = getConnection();
		String sql = "insert into weather_city(city_name,city_code) values (?,?)";
		// Compiled once and rebound for every city, so the SQL is not parsed again for each row.
		SQLiteStatement stat = database.compileStatement(sql);
		try {
			database.beginTransaction();
			for (WeatherCityInfo info : infors) {
				stat.bindString(1, info.cityname);
				stat.bindLong(2, info.citycode);
				stat.executeInsert();
			}
			// Reached only if every insert succeeded; otherwise endTransaction below runs without
			// this mark and SQLite rolls back the whole batch.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database.inTransaction()) {
				database.endTransaction();
			}
			if (stat != null) {
				stat.close();
			}
			if (database != null) {
				database.close();
			}
		}
	}

	// 按城市名称查询城市编码
	public synchronized int getInfos(String cityname) {
		// Returned unchanged when no row matches or the query fails, so 0 means no known code.
		int code = 0;		
		SQLiteDatabase database = getConnection();
		Cursor cursor = null;

		try {
			// 创建查询城市编码的语句
			String sql = "select city_code from weather_city where city_name=?";
			// 执行查询操作
			cursor = database.rawQuery(sql, new String[]{cityname});
			System.out.println("cursor : " + cursor.getCount());
			// If several rows share the name, the loop keeps overwriting, so the last row's code
			// wins.
			while (cursor.moveToNext()) {
				code = cursor.getInt(0);
				System.out.println("code : " + code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭连接
			if (database != null) {
				database.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return code;
	}
}
