/*
 * Opens the local SQLite database telvania_data.db at version 1, which holds a users table with
 * text columns userkey and reg_flg. On creation it seeds one row with an empty key and reg_flg
 * "1", and that row is what WithdrawalActivity reads and updates. An upgrade drops the table and
 * recreates it, which discards the stored key.
 */
package com.telvania;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class classData extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "telvania_data.db";

    // ユーザーデータテーブル
    private static final String USERDATA_TABLE_NAME = "users";


    // コンストラクタ
    public classData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // 新規作成[アプリ最初回起動時]時に呼ばれる
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserDataTable(db); // 「ユーザーデータテーブル」の作成
    }

    // アプリのバージョンアップ
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change lands here. Dropping before onCreate avoids a "table already exists"
        // failure when the table is created again.
        db.execSQL("DROP TABLE IF EXISTS " + USERDATA_TABLE_NAME + ";");
        onCreate(db);
    }

    // 「ユーザーデータテーブル」の作成
    private void createUserDataTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + USERDATA_TABLE_NAME + " ( " +
                "userkey TEXT, reg_flg TEXT ); ");

        // The seeded row gives readers one row to find even before a key has been stored.
        db.execSQL("insert into " + USERDATA_TABLE_NAME + " (userkey,reg_flg) values ('','1')");
    }
}
