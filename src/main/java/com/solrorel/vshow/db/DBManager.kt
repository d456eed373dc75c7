/*
 * Keeps, for each signed-in user, a conversation list in the message_list table and single chat
 * messages in chat_message_list, inside one SQLite database opened through DBHelper for a uid. One
 * shared instance is handed out by getInstance. Its init opens the database for
 * PreferencesManager.uid, and switchDatabase later reopens it for another uid. Every statement is
 * built as a SQL string: text values sit in single quotes with any quote inside doubled, and most
 * statements also filter on the current PreferencesManager.uid. The public read methods walk a
 * Cursor by column name, build beans, and turn chat rows into Message objects through
 * MessageFactory. They log any exception and return what was gathered so far: 0, null or a partly
 * filled list.
 */
package com.solrorel.vshow.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.solrorel.vshow.model.MessageList
import com.solrorel.vshow.modules.chat.MessageFactory
import com.solrorel.vshow.modules.chat.model.ChatMessageBean
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.Log

/**
 * Keeps the Context it was first built with; every method works on the single handle held in
 * database.
 */
class DBManager(private val context: Context) {
    /**
     * Assigned by switchDatabase, which init calls, so it is set before any other method can run;
     * each later switchDatabase replaces it.
     */
    private lateinit var database: SQLiteDatabase

    companion object {
        private const val TAG = "DBManager"

        private var instance: DBManager? = null

        /**
         * The lock is taken only while instance is still null, and the second check inside it
         * stops two threads that both saw null from building two instances. Only the first
         * caller's context is used; contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): DBManager {
            if (instance == null) {
                synchronized(DBManager::class.java) {
                    if (instance == null) {
                        instance = DBManager(context)
                    }
                }
            }
            return instance!!
        }
    }

    init {
        // Opens the database of whichever uid PreferencesManager holds when the singleton is first
        // built.
        switchDatabase(PreferencesManager.uid)
    }

    /**
     * After this call, statements run on the database for the uid given here, but their WHERE
     * clauses still read PreferencesManager.uid at call time. Both should therefore refer to the
     * same user.
     */
    fun switchDatabase(uid: Int) {
        val mDbHelper = DBHelper(context, uid)
        database = mDbHelper.writableDatabase
        Log.d(TAG, "databaseName = " + mDbHelper.databaseName)
    }

    fun insert(bean: MessageList.MessageBean) {
        Log.d(TAG, "insert data " + bean.nickname)
        // Each text value is quoted with its single quotes doubled, so a nickname O'Neil is
        // written as 'O''Neil' and does not end the literal early. Values are positional and must
        // follow message_list's column order. NULL fills the first column, and the current time is
        // written right after bean.date. INSERT OR REPLACE rewrites a row only when a uniqueness
        // constraint is hit; otherwise it adds a row.
        val sql = "INSERT OR REPLACE INTO message_list VALUES (NULL, " + PreferencesManager.uid +
                ", " + bean.uid + ", '" + bean.nickname.replace("'", "''") + "', '" + bean.avatar.replace("'", "''") +
                "', '" + bean.msgID.replace("'", "''") + "', '" + bean.content.replace("'", "''") + "', " +
                bean.date + ", " + System.currentTimeMillis() + ", " + bean.top + ", " + bean.unReadCount + ", '" +
                bean.chatIcon?.replace("'", "''") + "', " + bean.chatLevel + ")"
        database.execSQL(sql)
    }

    /**
     * Removes the current user's conversation with this chat uid. The chat's messages in
     * chat_message_list stay; deleteChat removes those.
     */
    fun delete(uid: Int) {
        Log.d(TAG, "delete data " + uid)
        val sql = "DELETE FROM message_list WHERE uid = " + PreferencesManager.uid + " AND chatUid = " + uid
        database.execSQL(sql)
    }

    /**
     * Clears only the current user's conversation list; rows of other uids and every chat message
     * stay.
     */
    fun deleteAll() {
        Log.d(TAG, "delete all")
        val sql = "DELETE FROM message_list WHERE uid = ${PreferencesManager.uid}"
        database.execSQL(sql)
    }

    /**
     * Rewrites the row matched by chatUid and the current uid. When no row matches, nothing
     * changes, which is why updateSystemMsg checks for existence before choosing between this and
     * insert.
     */
    fun update(bean: MessageList.MessageBean) {
        Log.d(TAG, "update data " + bean.nickname)
        // Pinned conversations are moved to the top by refreshing their update time
        val updateTime = if (bean.top == 0) bean.date else System.currentTimeMillis()
        val sql = "UPDATE message_list SET nickname = '" + bean.nickname.replace("'", "''") + "', avatar = '" +
                bean.avatar.replace("'", "''") + "', msgId = '" + bean.msgID.replace("'", "''") + "', content = '" +
                bean.content.replace("'", "''") + "', unread = " + bean.unReadCount + ", lastTime = " +
                bean.date + ", chatIcon = '" + bean.chatIcon?.replace("'", "''") + "', chatLevel = " +
                bean.chatLevel + ", top = " + bean.top + ", updateTime = " + updateTime +
                " WHERE chatUid = " + bean.uid + " AND uid = " + PreferencesManager.uid
        database.execSQL(sql)
    }

    /**
     * Returns the largest updateTime among the current user's conversations. It returns 0 when
     * there are none or when the query throws.
     */
    fun getLastTime(): Long {
        var lastTime: Long = 0
        try {
            val sql = "SELECT * FROM message_list WHERE uid = " + PreferencesManager.uid +
                    " ORDER BY updateTime DESC LIMIT 1 OFFSET 0"
            val cursor = database.rawQuery(sql, null)
            // LIMIT 1 lets this loop run at most once; with no rows, lastTime keeps its 0.
            while (cursor.moveToNext()) {
                lastTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

        return lastTime
    }

    /**
     * Sets the unread count of one conversation to 0; allRead does the same for every conversation
     * of the current user.
     */
    fun read(uid: Int) {
        Log.d(TAG, "read data " + uid)
        val sql = "UPDATE message_list SET unread = 0 WHERE uid = " + PreferencesManager.uid +
                " AND chatUid = " + uid
        database.execSQL(sql)
    }

    fun allRead() {
        Log.d(TAG, "update data allRead")
        val sql = "UPDATE message_list SET unread = 0 WHERE uid = " + PreferencesManager.uid
        database.execSQL(sql)
    }

    /**
     * Lists the conversations of the current user; with [system] only the system conversation (chatUid 0).
     */
    fun query(system: Boolean = false): ArrayList<MessageList.MessageBean> {
        val list = ArrayList<MessageList.MessageBean>()
        try {
            // Rows whose chatUid equals the user's own uid are left out. With system true, only
            // chatUid 0 matches. Otherwise PreferencesManager.env chooses the lower bound: 0 keeps
            // chatUid above 100000, and any other value keeps every chatUid above 0. Rows with a
            // higher top come first, then the most recently updated.
            val sql = "SELECT * FROM message_list WHERE uid = " + PreferencesManager.uid +
                    " AND chatUid != " + PreferencesManager.uid + " AND " +
                    "chatUid" + (if (system) { " = 0"}
            else if (PreferencesManager.env == 0){ " > 100000"}
            else " > 0") + " ORDER BY top DESC, updateTime DESC"
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val uid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                // A missing icon is read as an empty string, so the bean never gets null here.
                var chatIcon: String? = cursor.getString(cursor.getColumnIndex("chatIcon"))
                if (chatIcon == null) {
                    chatIcon = ""
                }
                val chatLevel = cursor.getInt(cursor.getColumnIndex("chatLevel"))

                val unReadCount = cursor.getInt(cursor.getColumnIndex("unread"))
                val top = cursor.getInt(cursor.getColumnIndex("top"))

                // Arguments follow MessageBean's constructor order, not the column order. An empty
                // string fills the slot after chatLevel.
                val bean = MessageList.MessageBean(uid, avatar, nickname, msgId, lastTime, content, chatIcon, chatLevel, "",unReadCount, top)
                list.add(bean)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return list
    }

    /**
     * Works as an upsert keyed by bean.uid: an existing row is updated, otherwise a new one is
     * inserted.
     */
    fun updateSystemMsg(bean: MessageList.MessageBean) {
        if (isUidExists(bean.uid)) {
            update(bean)
        } else {
            insert(bean)
        }
    }

    /**
     * Matches on chatUid alone, over rows of every uid, and reads only the row count.
     */
    private fun isUidExists(uid: Int): Boolean {
        val sql = "SELECT * FROM message_list WHERE chatUid = " + uid
        val cursor = database.rawQuery(sql, null)
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /**
     * Stores the message, or updates it when a message with the same id is already stored.
     */
    fun insertChatMessage(bean: ChatMessageBean) {
        Log.d(TAG, "insert message ${bean.msgID}" + bean.content)
        // The lookup skips rows with deleteState other than 0 and rows of other uids, so a message
        // soft-deleted earlier takes the insert branch.
        if (queryMessageById(bean.msgID) == null) {
            // Values are positional and must follow chat_message_list's column order.
            // bean.createTime fills two consecutive columns, and a literal 0 fills the last one.
            val sql = "INSERT OR REPLACE INTO chat_message_list VALUES (NULL, " +
                    "${PreferencesManager.uid}, ${bean.uid}, '${bean.msgID.replace("'", "''")}', '${bean.chat_text_id.replace("'", "''")}', '${bean.type.replace("'", "''")}'," +
                    "'${bean.content.replace("'", "''")}', '${bean.translation.replace("'", "''")}', '${bean.imageUrl.replace("'", "''")}'," +
                    "'${bean.json.replace("'", "''")}', ${bean.state}, ${bean.fromUid}, ${bean.toUid}," +
                    "'${bean.avatar.replace("'", "''")}','${bean.nickname.replace("'", "''")}'," +
                    "${bean.createTime}, ${bean.createTime}, '${bean.url.replace("'", "''")}'," +
                    " ${bean.duration}, ${0})"
            database.execSQL(sql)
        } else {
            // Rewrites only content, translation, imageUrl, json, state and updateTime. Sender,
            // receiver, type and the other stored fields keep their first values.
            updateChatMessage(bean)
        }
    }

    /**
     * Marks the message as deleted; the row itself stays.
     */
    fun deleteChatMessage(messageId: String) {
        // Matched by msgId alone, across every uid. queryFirstOrLastSendSuccess and
        // queryChatLocationLastMessage do not filter on deleteState, so they still return messages
        // marked here.
        Log.d(TAG, "delete message $messageId")
        val sql = "UPDATE chat_message_list SET deleteState = 1 WHERE msgId = '${messageId.replace("'", "''")}'"
        database.execSQL(sql)
    }

    /**
     * Removes the rows themselves, unlike deleteChatMessage, and only for the current user. The
     * conversation entry in message_list stays.
     */
    fun deleteChat(chatUid: Int) {
        Log.d(TAG, "delete chat message")
        val sql = "DELETE FROM chat_message_list WHERE chatUid = $chatUid AND uid=${PreferencesManager.uid}"
        database.execSQL(sql)
    }

    /**
     * Removes every stored chat message of the current user, whatever their deleteState.
     */
    fun deleteAllChat() {
        Log.d(TAG, "delete all chat message")
        val sql = "DELETE FROM chat_message_list WHERE uid = ${PreferencesManager.uid}"
        database.execSQL(sql)
    }

    fun updateChatMessage(bean: ChatMessageBean) {
        // Matched by msgId alone, across every uid. updateTime takes bean.createTime, which moves
        // the message within the updateTime ordering that queryChat pages by. state is written as
        // a quoted literal, and SQLite converts it by the column's type affinity.
        val sql = "UPDATE chat_message_list SET content = '${bean.content.replace("'", "''")}'," +
                " translation = '${bean.translation.replace("'", "''")}', imageUrl = '${bean.imageUrl.replace("'", "''")}',json = '${bean.json.replace("'", "''")}'," +
                " state = '${bean.state}', updateTime = ${bean.createTime} WHERE msgId = '${bean.msgID.replace("'", "''")}'"
        database.execSQL(sql)
    }

    /**
     * Returns the current user's message with this id whose deleteState is 0, built by
     * MessageFactory. It returns null when no such row exists or the query throws.
     */
    fun queryMessageById(MessageId: String): Message? {
        var message: Message? = null
        try {
            val sql =
                "SELECT * FROM chat_message_list WHERE msgId='${MessageId.replace("'", "''")}' AND uid=${PreferencesManager.uid} AND deleteState= 0 LIMIT 1 OFFSET 0"
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val chatUid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val chatTextId = cursor.getString(cursor.getColumnIndex("chatTextId"))
                // The bean's time comes from the updateTime column, the value that
                // updateChatMessage overwrites.
                val createTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                val translation = cursor.getString(cursor.getColumnIndex("translation"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val fromUid = cursor.getInt(cursor.getColumnIndex("fromUid"))
                val toUid = cursor.getInt(cursor.getColumnIndex("toUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val state = cursor.getInt(cursor.getColumnIndex("state"))
                val json = cursor.getString(cursor.getColumnIndex("json"))
                var url = cursor.getString(cursor.getColumnIndex("url"))
                // A missing url becomes an empty string before the bean is built.
                if (url == null) url = ""
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val bean = ChatMessageBean(
                    chatUid,
                    msgId,
                    chatTextId,
                    createTime,
                    content,
                    translation,
                    imageUrl,
                    fromUid,
                    toUid,
                    avatar,
                    nickname,
                    type,
                    state,
                    json,
                    url,
                    duration
                )
                // With LIMIT 1 the loop runs at most once, so message stays null or holds the
                // single match.
                message = MessageFactory.getMessage(bean)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return message
    }

    /**
     * Returns one message of this chat for the current user, or null when no row matches or the
     * query throws.
     */
    fun queryFirstOrLastSendSuccess(chatUid: Int, isFirst: Boolean): Message? {
        var message: Message? = null
        try {
            // Only rows with state 1 are matched, and deleted rows are included. With isFirst
            // only the row with the smallest updateTime is read, otherwise only the one with the
            // largest.
            val sql =
                "SELECT * FROM chat_message_list WHERE chatUid=${chatUid} AND " +
                        "uid=${PreferencesManager.uid} AND " +
                        "state=${1} ORDER BY " +
                        "updateTime${if (isFirst) " ASC,chatTextId ASC" else " DESC,chatTextId DESC"} LIMIT 1 OFFSET 0"
            // Rows with equal updateTime are ordered by chatTextId in the same direction, so a tie
            // still gives one fixed row.
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val chatUid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val chatTextId = cursor.getString(cursor.getColumnIndex("chatTextId"))
                val createTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                val translation = cursor.getString(cursor.getColumnIndex("translation"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val fromUid = cursor.getInt(cursor.getColumnIndex("fromUid"))
                val toUid = cursor.getInt(cursor.getColumnIndex("toUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val state = cursor.getInt(cursor.getColumnIndex("state"))
                val json = cursor.getString(cursor.getColumnIndex("json"))
                var url = cursor.getString(cursor.getColumnIndex("url"))
                if (url == null) url = ""
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val bean = ChatMessageBean(
                    chatUid,
                    msgId,
                    chatTextId,
                    createTime,
                    content,
                    translation,
                    imageUrl,
                    fromUid,
                    toUid,
                    avatar,
                    nickname,
                    type,
                    state,
                    json,
                    url,
                    duration
                )
                message = MessageFactory.getMessage(bean)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return message
    }

    /**
     * Returns the current user's message in this chat with the highest chatTextId, whatever its
     * state or deleteState and regardless of updateTime. It returns null when the chat has no
     * rows.
     */
    fun queryChatLocationLastMessage(chatUid: Int): Message? {
        var message: Message? = null
        try {
            val sql =
                "SELECT * FROM chat_message_list WHERE chatUid=${chatUid} AND uid=${PreferencesManager.uid}" +
                        " ORDER BY chatTextId DESC LIMIT 1 OFFSET 0"
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val chatUid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val chatTextId = cursor.getString(cursor.getColumnIndex("chatTextId"))
                val createTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                val translation = cursor.getString(cursor.getColumnIndex("translation"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val fromUid = cursor.getInt(cursor.getColumnIndex("fromUid"))
                val toUid = cursor.getInt(cursor.getColumnIndex("toUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val state = cursor.getInt(cursor.getColumnIndex("state"))
                val json = cursor.getString(cursor.getColumnIndex("json"))
                var url = cursor.getString(cursor.getColumnIndex("url"))
                if (url == null) url = ""
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val bean = ChatMessageBean(
                    chatUid,
                    msgId,
                    chatTextId,
                    createTime,
                    content,
                    translation,
                    imageUrl,
                    fromUid,
                    toUid,
                    avatar,
                    nickname,
                    type,
                    state,
                    json,
                    url,
                    duration
                )
                message = MessageFactory.getMessage(bean)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return message
    }

    /**
     * Returns up to [limit] messages older than [createTime], oldest first.
     */
    fun queryChat(chatUid: Int, createTime: Long, limit: Int): ArrayList<Message> {
        val list = ArrayList<Message>()
        try {
            // Paging example: with stored updateTimes 10, 20, 30 and 40, createTime 35 and limit
            // 2, the cursor yields 30 then 20, and the list ends as [20, 30]. The bound is strict,
            // so a message whose updateTime equals createTime is left out.
            val sql =
                "SELECT * FROM chat_message_list WHERE chatUid=${chatUid} AND uid=${PreferencesManager.uid}" +
                        " AND updateTime<${createTime} AND deleteState= 0" +
                        " ORDER BY updateTime DESC,chatTextId DESC LIMIT $limit OFFSET 0"
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val chatUid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val chatTextId = cursor.getString(cursor.getColumnIndex("chatTextId"))
                val createTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                val translation = cursor.getString(cursor.getColumnIndex("translation"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val fromUid = cursor.getInt(cursor.getColumnIndex("fromUid"))
                val toUid = cursor.getInt(cursor.getColumnIndex("toUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val state = cursor.getInt(cursor.getColumnIndex("state"))
                val json = cursor.getString(cursor.getColumnIndex("json"))
                var url = cursor.getString(cursor.getColumnIndex("url"))
                if (url == null) url = ""
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val bean = ChatMessageBean(
                    chatUid,
                    msgId,
                    chatTextId,
                    createTime,
                    content,
                    translation,
                    imageUrl,
                    fromUid,
                    toUid,
                    avatar,
                    nickname,
                    type,
                    state,
                    json,
                    url,
                    duration
                )
                // Inserting at index 0 reverses the newest-first cursor, so the list comes out
                // oldest first.
                list.add(0, MessageFactory.getMessage(bean))
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return list
    }


    /**
     * The literal 20 is an Int, so this resolves to the limit overload, not the one taking a Long
     * createTime.
     */
    fun queryChat(chatUid: Int): ArrayList<Message> {
        return queryChat(chatUid, 20)
    }

    /**
     * Returns the page of up to 20 messages older than createTime.
     */
    fun queryChat(chatUid: Int, createTime: Long): ArrayList<Message> {
        return queryChat(chatUid, createTime, 20)
    }


    /**
     * Returns the latest [limit] messages of the chat, oldest first.
     */
    fun queryChat(chatUid: Int, limit: Int): ArrayList<Message> {
        val list = ArrayList<Message>()
        try {
            // Same row mapping as the paged overload, but with no time bound, so the cursor starts
            // at the newest non-deleted message.
            val sql =
                "SELECT * FROM chat_message_list WHERE chatUid=${chatUid} AND uid=${PreferencesManager.uid}" +
                        " AND deleteState= 0 ORDER BY updateTime DESC,chatTextId DESC LIMIT $limit OFFSET 0"
            val cursor = database.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val chatUid = cursor.getInt(cursor.getColumnIndex("chatUid"))
                val msgId = cursor.getString(cursor.getColumnIndex("msgId"))
                val chatTextId = cursor.getString(cursor.getColumnIndex("chatTextId"))
                val createTime = cursor.getLong(cursor.getColumnIndex("updateTime"))
                val content = cursor.getString(cursor.getColumnIndex("content"))
                val translation = cursor.getString(cursor.getColumnIndex("translation"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"))
                val fromUid = cursor.getInt(cursor.getColumnIndex("fromUid"))
                val toUid = cursor.getInt(cursor.getColumnIndex("toUid"))
                val avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                val nickname = cursor.getString(cursor.getColumnIndex("nickname"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val state = cursor.getInt(cursor.getColumnIndex("state"))
                val json = cursor.getString(cursor.getColumnIndex("json"))
                var url = cursor.getString(cursor.getColumnIndex("url"))
                if (url == null) url = ""
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val bean = ChatMessageBean(
                    chatUid,
                    msgId,
                    chatTextId,
                    createTime,
                    content,
                    translation,
                    imageUrl,
                    fromUid,
                    toUid,
                    avatar,
                    nickname,
                    type,
                    state,
                    json,
                    url,
                    duration
                )
                // Example: limit 3 over updateTimes 10, 20, 30, 40 and 50 reads 50, 40, 30 and
                // returns [30, 40, 50].
                list.add(0, MessageFactory.getMessage(bean))
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return list
    }
}
