/*
 * Declares SQL execution for single statements or batches, each returning a success flag, plus
 * Cursor queries and close.
 */
package me.carda.awesome_notifications.core.utils;

import android.database.Cursor;

import java.util.List;

public interface ISQLiteOperate {
    boolean execSQL(String sql);

    boolean execSQLIgnoreError(List<String> sqlArr);

    boolean execSQLList(List<String> sqlArr);

    boolean execSQLs(List<String[]> sqls);

    Cursor query(String sql);

    Cursor query(String sql, String[] selection);

    void close();
}
