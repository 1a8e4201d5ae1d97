/*
 * Opens the app's SQLite database through one process-wide helper, creating the Alarm and
 * SelfTimer tables on first use and enabling write-ahead logging and foreign keys.
 */
package me.carda.awesome_notifications.core.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public class DBHelper extends SQLiteOpenHelper {
    // 数据库引用
    private final static String DATABASE_NAME = "my.db";
    /**
     * onUpgrade is empty, so raising this number runs no migration. The CREATE statements run only
     * when the database file is new.
     */
    private final static int DATABASE_VERSION = 4;


    // 私有的构造器，保证无法外部实例化
    private DBHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening once here turns on write-ahead logging, a mode stored in the database file,
        // before any caller gets the helper.
        SQLiteDatabase db = this.getWritableDatabase();
        db.enableWriteAheadLogging();
        db.close();
    }

    // 单例
    private volatile static DBHelper instance;
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    // instance没有创建
                    instance = new DBHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onConfigure(@NonNull SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every open, so foreign key enforcement applies to each new
        // connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * 提供读取 SQLiteDatabase 实例接口
     */
    public SQLiteDatabase openReadableDb() {
        return this.getReadableDatabase();
    }
    /**
     * 提供写入 SQLiteDatabase 实例接口
     */
    public SQLiteDatabase openWritableDb() {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Alarm (id INTEGER PRIMARY KEY AUTOINCREMENT, alarm_id INTEGER, time TEXT, "
                + "is_show INTEGER, label TEXT, label_type INTEGER, period TEXT, configuration TEXT, subscript INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SelfTimer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "lunarOrSolar INTEGER, month INTEGER, day INTEGER)");
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
