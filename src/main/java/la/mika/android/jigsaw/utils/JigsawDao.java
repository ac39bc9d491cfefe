/*
 * Singleton data-access object for the jigsaw_info table. Each data method opens its own database
 * through JigsawDBHelper, works inside try/catch and closes that database before returning.
 * isHasInfors checks whether a directory name is stored, saveInfos inserts a list of Jigsawinfo
 * rows, and getInfos reads every row back into new Jigsawinfo objects. The methods are
 * synchronized on the one shared instance, so calls from different threads run one after another.
 */
package la.mika.android.jigsaw.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import la.mika.android.jigsaw.Jigsawinfo;

public class JigsawDao {
	
	// 保存上下文对象
	private Context context;
	/**
	 * Shared instance: the context passed on the first getInstance call is the one kept for every
	 * later call.
	 */
	private static JigsawDao dao = null;

	// 私有构造函数
	private JigsawDao(Context context) {
		this.context = context;
	}

	// getInstance
	public static JigsawDao getInstance(Context context) {
		if (dao == null) {
			dao = new JigsawDao(context);
		}
		return dao;
	}

	// 获取连接对象
	public SQLiteDatabase getConnection() {
		// Stays null if the helper throws; callers then fail inside their own try block and fall
		// back to false, nothing saved, or an empty list.
		SQLiteDatabase database = null;
		try {
			// 获取帮助类对象
			JigsawDBHelper dbHelper = new JigsawDBHelper(context);
			
			database = dbHelper.getReadableDatabase();
		} catch (Exception e) {

		}
		return database;
	}

	public synchronized boolean isHasInfors(String dirname) {
		boolean isHas = false;
		SQLiteDatabase database = getConnection();
		Cursor cursor = null;
		int count = 0;
		try {
			// 获取查询语句
			String sql = "select count(*)  from jigsaw_info where dir_name=?";
			
			cursor = database.rawQuery(sql, new String[]{dirname});
			// count(*) always yields exactly one row, so this loop reads a single value.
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

	// 保存所有拼图信息
	public synchronized void saveInfos(List<Jigsawinfo> infors) {
		SQLiteDatabase database = getConnection();

		try {
			// Rows are inserted one statement at a time with no transaction, so an exception stops
			// the loop but leaves the earlier rows saved.
			for (Jigsawinfo info : infors) {
				String sql = "insert into jigsaw_info(dir_name,json_name,type) values (?,?,?)";
				Object[] bindArgs = {info.getDir(), info.getJson(),
						info.getType() };
				System.out.println("info.getDir() : " + info.getDir());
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

	// 查询所有拼图信息
	public synchronized List<Jigsawinfo> getInfos() {
		List<Jigsawinfo> list = new ArrayList<Jigsawinfo>();		
		SQLiteDatabase database = getConnection();
		Cursor cursor = null;

		try {
			// 创建查询所有拼图信息的语句
			String sql = "select dir_name, json_name, type from jigsaw_info";
			// 执行查询操作
			cursor = database.rawQuery(sql, null);
			System.out.println("cursor get : " + cursor.getCount());
			while (cursor.moveToNext()) {
				System.out.println("cursor : " + cursor.getString(0));
				Jigsawinfo info = new Jigsawinfo();
				// Indexes 0 to 2 follow the column order of the select above.
				info.setDir(cursor.getString(0));
				info.setJson(cursor.getString(1));
				info.setType(cursor.getInt(2));
				list.add(info);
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
		return list;
	}
}
