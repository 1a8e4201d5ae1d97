/*
 * Declares the database operations an implementation must provide: running one SQL statement,
 * running several in various list shapes, running queries that return a Cursor, and closing.
 */
package com.ralvifen.icalendar;

import android.database.Cursor;

import java.util.List;

/**
 * 【接口】数据库操作
 */
public interface ISQLiteOperate {
    // 执行sql
    boolean execSQL(String sql);

    // 执行多个sql
    boolean execSQLList(List<String> sqlList);

    /**
     * Runs a list of statements like execSQLList, under a name that says errors are ignored.
     */
    boolean execSQLIgnoreError(List<String> sqlList);

    /**
     * Takes statements as string arrays rather than plain strings.
     */
    boolean execSQLs(List<String[]> sqls);

    // 查询
    Cursor query(String sql);

    /**
     * selectionArgs fill the placeholders in sql.
     */
    Cursor query(String sql, String[] selectionArgs);

    void close();
}
