/*
 * Wraps one SQLiteDatabase handed in by the caller and forwards table creation, deletes, updates,
 * inserts and raw queries to it, with the SQL text always supplied by the caller. Two query
 * helpers read one named column from the first result row, and getCount reads a number from the
 * first column. Every method shares the same handle, and dbClose closes it, so it belongs after
 * the last database call.
 */
package com.brivivan.blueSky.comm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 对数据库相关的操作
 */
public class CommDao {

    private SQLiteDatabase db = null;

    public CommDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void createTable(String strSQL) {
        db.execSQL(strSQL);
    }

    /**
     * 删除表中所有数据
     *
     * @param tableName
     */
    public void deleteSql(String tableName) {
        // A null where clause makes SQLite remove every row; the number of deleted rows is
        // dropped.
        db.delete(tableName, null, null);
    }

    public int updateSql(String tableName, ContentValues args, String whereClause, String[] whereArgs) {
        return db.update(tableName, args, whereClause, whereArgs);
    }

    public long insertSql(String tableName, ContentValues initialValues) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert(tableName, null, initialValues);
    }

    /**
     * The cursor is handed to the caller, who must close it.
     */
    public Cursor queryUrlSql(String sql, String[] sqlStringArgs) {
        return db.rawQuery(sql, sqlStringArgs);
    }


    /**
     * 从数据库中获取moduleUrl模块下面的所有的url的字段
     * <p>
     * columns为数据库的字段名称对应的下标
     *
     * @param sql
     * @param sqlStringArgs
     * @return
     */
    public String queryRequestUrlSql(String sql, String[] sqlStringArgs) {
        String requestUrlInfo = "";
        // The query must select a column named busiUrl; when it returns no rows the empty string
        // is returned.
        Cursor mCursor = db.rawQuery(sql, sqlStringArgs);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                requestUrlInfo = mCursor.getString(mCursor.getColumnIndex("busiUrl"));
            }
            mCursor.close();
        }
        return requestUrlInfo;
    }

    /**
     * 从数据库中获取本地的下载地址的版本
     * <p>
     * columns为数据库的字段名称对应的下标
     *
     * @param sql
     * @param sqlStringArgs
     * @return
     */
    public String queryAlloctionSql(String sql, String[] sqlStringArgs) {
        String alloctionVersion = "";
        Cursor mCursor = db.rawQuery(sql, sqlStringArgs);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                // Only the first row counts, so a query matching several rows yields the
                // alloctionVersion of whichever row SQLite returns first.
                alloctionVersion = mCursor.getString(mCursor.getColumnIndex("alloctionVersion"));
            }
            mCursor.close();
        }
        return alloctionVersion;
    }

    /**
     * 列出数据中的总数
     *
     * @param sql
     * @param sqlStringArgs
     * @return
     */
    public long getCount(String sql, String[] sqlStringArgs) {
        // Meant for a query such as SELECT COUNT(*), whose first column holds the number.
        long count = 0;
        Cursor cursor = db.rawQuery(sql, sqlStringArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getLong(0); // 游标初始时位于第0条数据之前，移到首行后取出第一列的计数值
            cursor.close();
        }
        return count;
    }

    public void dbClose() {
        // The isOpen check lets dbClose be called more than once without closing an already closed
        // handle.
        if (db.isOpen()) {
            db.close();
        }
    }
}
