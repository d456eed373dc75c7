/*
 * Opens one SQLite database per user and defines two tables: message_list, with one row per
 * conversation partner, and chat_message_list, with one row per message. SQLiteOpenHelper runs
 * onCreate when the database file does not exist yet. It runs onUpgrade when the stored version is
 * below DBParamConfig.db_version (4). For that reason, onCreate has to produce the newest schema,
 * and each onUpgrade branch has to bring its old version to that same schema.
 */
package com.solrorel.vshow.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * uid.toString() of an Int is never empty, so getDBName never uses its PreferencesManager fallback
 * here. For example, uid 1024 gives VShowChat_1024.db.
 */
class DBHelper (context: Context,uid: Int) : SQLiteOpenHelper(context, DBParamConfig.getDBName(uid.toString()), null, DBParamConfig.db_version) {

    /**
     * chatUid is UNIQUE, so inserting a second row with the same chatUid violates the constraint.
     * A conversation therefore stays a single row per partner and has to be updated in place.
     */
    private val message_list_table_create = ("CREATE TABLE " + DBParamConfig.table_message_name + "(" +
            DBParamConfig.column_message_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DBParamConfig.column_uid + " INTEGER NOT NULL, " +
            DBParamConfig.column_message_uid + " INTEGER NOT NULL UNIQUE, " +
            DBParamConfig.column_message_nickname + " TEXT, " +
            DBParamConfig.column_message_avatar + " TEXT, " +
            DBParamConfig.column_message_msgId + " TEXT, " +
            DBParamConfig.column_message_content + " TEXT, " +
            DBParamConfig.column_message_lastime + " LONG, " +
            DBParamConfig.column_message_updatetime + " LONG, " +
            DBParamConfig.column_message_top + " INTEGER, " +
            DBParamConfig.column_message_unread + " INTEGER, " +
            DBParamConfig.column_message_chat_icon + " TEXT, " +
            DBParamConfig.column_message_chat_level+ " INTEGER); ")

    /**
     * msgId is NOT NULL UNIQUE, so a repeated message cannot be inserted twice. deleteState
     * defaults to 0, so rows inserted without it read back 0. SQLite gives the LONG columns
     * numeric affinity, which still stores whole-number times as integers.
     */
    private val chat_message_table_create = ("CREATE TABLE " + DBParamConfig.table_chat_message_name + "(" +
            DBParamConfig.column_chat_message_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DBParamConfig.column_chat_user_uid + " INTEGER, " +
            DBParamConfig.column_chat_chat_uid + " INTEGER, " +
            DBParamConfig.column_chat_message_msgId + " TEXT NOT NULL UNIQUE, " +
            DBParamConfig.column_chat_message_chat_textId + " TEXT, " +
            DBParamConfig.column_chat_message_type + " TEXT, " +
            DBParamConfig.column_chat_message_content + " TEXT, " +
            DBParamConfig.column_chat_message_translation + " TEXT, " +
            DBParamConfig.column_chat_message_image_url + " TEXT, " +
            DBParamConfig.column_chat_message_json + " TEXT, " +
            DBParamConfig.column_chat_message_state + " INTEGER, " +
            DBParamConfig.column_chat_message_from_uid + " INTEGER, " +
            DBParamConfig.column_chat_message_to_uid + " INTEGER, " +
            DBParamConfig.column_chat_message_avatar + " TEXT, " +
            DBParamConfig.column_chat_message_nickname + " TEXT, " +
            DBParamConfig.column_chat_message_update_time + " LONG, " +
            DBParamConfig.column_chat_message_create_time + " LONG, " +
            DBParamConfig.column_chat_message_voice_url + " TEXT, " +
            DBParamConfig.column_chat_message_voice_duration + " LONG, " +
            DBParamConfig.column_chat_message_delete + " INTEGER DEFAULT 0); ")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(message_list_table_create)
        db.execSQL(chat_message_table_create)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        //升级时可以进行数据库的mode 和数据的迁移
        //oldVersion 对应前DB_VERSION的值  newVersion  为新DB_VERSion的值
        when (oldVersion) {
            // Kotlin's when runs only one branch, so each branch repeats every step of the
            // branches after it instead of falling through. Version 1 gains the voice url and
            // duration columns, using the same literal names DBParamConfig gives them, plus
            // everything that versions 2 and 3 add.
            1 -> {
                // 当前DB_VERSION的值版本1  新版本变成进行的数据的变更的操作
                db.execSQL("ALTER TABLE " + DBParamConfig.table_chat_message_name + " ADD COLUMN url TEXT")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_chat_message_name + " ADD COLUMN duration LONG")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_message_name + " ADD COLUMN " + DBParamConfig.column_message_chat_icon + " TEXT")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_message_name + " ADD COLUMN " + DBParamConfig.column_message_chat_level + " INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_chat_message_name + " ADD COLUMN "+DBParamConfig.column_chat_message_delete + " INTEGER DEFAULT 0")
            }
            2 -> {
                db.execSQL("ALTER TABLE " + DBParamConfig.table_message_name + " ADD COLUMN " + DBParamConfig.column_message_chat_icon + " TEXT")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_message_name + " ADD COLUMN " + DBParamConfig.column_message_chat_level + " INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE " + DBParamConfig.table_chat_message_name + " ADD COLUMN "+DBParamConfig.column_chat_message_delete + " INTEGER DEFAULT 0")
            }
            // Version 3 lacked only deleteState. Any other oldVersion matches no branch and leaves
            // the schema unchanged.
            3 -> {
                db.execSQL("ALTER TABLE " + DBParamConfig.table_chat_message_name + " ADD COLUMN "+DBParamConfig.column_chat_message_delete + " INTEGER DEFAULT 0")
            }
        }

    }
}
