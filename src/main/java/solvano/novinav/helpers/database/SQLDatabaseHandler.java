/*
 * Keeps the app's local SQLite copy of the signed-in user, friendship records, friend profiles and
 * logged ride locations in four tables that onCreate builds and onUpgrade drops and rebuilds. Most
 * methods open the helper's connection, run one insert, update, delete or query, and close it
 * again. Queries return rows either as maps from column name to string or as JSON. Friendship
 * lookups match a user pair in either order. Location rows are read on a background AsyncTask and
 * handed to a listener, so setOnLocationReadyListener has to be called before getAllLocationData.
 */
package solvano.novinav.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single helper through which the rest of the app reads and writes the local database; each
 * instance opens the same file, named by DATABASE_NAME.
 */
public class SQLDatabaseHandler extends SQLiteOpenHelper {

    // Logcat tag
    private static final String TAG = SQLDatabaseHandler.class.getSimpleName();

    /**
     * Receives the JSON result of getAllLocationData on the main thread; it stays null until
     * setOnLocationReadyListener is called, and is read without a null check in onPostExecute.
     */
    private onLocationDataReadyListener mOnLocationDataReadyListener;

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "novi_db";

    // Table Names
    private static final String TABLE_USER = "user";
    private static final String TABLE_FRIENDSHIPS = "friendships";
    private static final String TABLE_FRIENDS = "friends";
    private static final String TABLE_LOCATIONS = "locations";

    // Login Table Columns names
    public static final String KEY_NAME = "name";
    /**
     * Declared UNIQUE in both the user and friends tables, so an insert with an email that is
     * already stored fails and SQLiteDatabase.insert returns -1 instead of adding a row.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_UID = "unique_id";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_REGION = "region";
    public static final String KEY_MOTORCYCLE = "motorcycle";
    /**
     * Stored as TEXT here, while the friendships table holds user ids as INTEGER; lookups that
     * compare the two rely on SQLite applying the column's TEXT affinity to the other operand.
     */
    public static final String KEY_NOVI_ID = "id";
    public static final String KEY_PICTURE_ID = "picture_url";
    public static final String KEY_LAST_SYNC = "last_sync";

    // Friendships Table Columns names
    public static final String KEY_FRIENDSHIP_ID = "friendship_id";
    public static final String KEY_USER_ONE_ID = "user_one_id";
    public static final String KEY_USER_TWO_ID = "user_two_id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ACTION_USER_ID = "action_user_id";
    /**
     * The friendships table also reuses KEY_CREATED_AT, so that column name appears in the user,
     * friends and friendships tables.
     */
    public static final String KEY_UPDATED_AT = "updated_at";

    //location table Column names
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_VIBRATION = "vibration";
    public static final String KEY_VOTE = "vote";
    public static final String KEY_DATETIME = "datetime";
    /**
     * Declared REAL in the table even though addLocationData receives it as an int.
     */
    public static final String KEY_LEAN_ANGLE = "lean_angle";

    public SQLDatabaseHandler(Context context) {
        // Raising DATABASE_VERSION above 1 makes SQLiteOpenHelper call onUpgrade on the next open,
        // which wipes every table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // USERS TABLE:        
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_USER + "("
                + KEY_NAME + " TEXT," + KEY_EMAIL + " TEXT UNIQUE," + KEY_UID
                + " TEXT," + KEY_CREATED_AT + " TEXT," + KEY_COUNTRY + " TEXT," + KEY_REGION + " TEXT,"
                + KEY_MOTORCYCLE + " TEXT," + KEY_NOVI_ID + " TEXT," + KEY_PICTURE_ID + " TEXT," + KEY_LAST_SYNC + " TEXT" + ")";
        // The user table has no primary key; only the email is unique, so two calls to addUser
        // with different emails leave two rows.
        db.execSQL(CREATE_LOGIN_TABLE);

        // FRIENDSHIPS TABLE:
        String CREATE_FRIENDSHIPS_TABLE = "CREATE TABLE " + TABLE_FRIENDSHIPS + "("
                + KEY_FRIENDSHIP_ID + " INTEGER PRIMARY KEY," + KEY_USER_ONE_ID + " INTEGER,"
                + KEY_USER_TWO_ID + " INTEGER,"
                + KEY_STATUS + " INTEGER," + KEY_ACTION_USER_ID + " INTEGER,"
                + KEY_CREATED_AT + " TEXT," + KEY_UPDATED_AT + " TEXT" + ")";
        db.execSQL(CREATE_FRIENDSHIPS_TABLE);

        String CREATE_FRIENDS_TABLE = "CREATE TABLE " + TABLE_FRIENDS + "("
                + KEY_NAME + " TEXT," + KEY_EMAIL + " TEXT UNIQUE," + KEY_UID
                + " TEXT," + KEY_CREATED_AT + " TEXT," + KEY_COUNTRY + " TEXT,"
                + KEY_REGION + " TEXT," + KEY_MOTORCYCLE + " TEXT," + KEY_NOVI_ID + " TEXT,"
                + KEY_PICTURE_ID + " TEXT," + KEY_LAST_SYNC + " TEXT" + ")";
        db.execSQL(CREATE_FRIENDS_TABLE);

        // No key or constraint on locations: every addLocationData call appends a row, even an
        // identical one.
        String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + TABLE_LOCATIONS + "("
                + KEY_UID + " TEXT," + KEY_LAT + " TEXT," + KEY_LON + " TEXT,"
                + KEY_DATETIME + " TEXT," + KEY_SPEED + " REAL,"
                + KEY_VIBRATION + " REAL," + KEY_VOTE + " TEXT,"
                + KEY_LEAN_ANGLE + " REAL" + ")";
        db.execSQL(CREATE_LOCATIONS_TABLE);

        Log.d(TAG, "Database tables created");
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        // The tables are dropped rather than migrated, so all stored users, friends, friendships
        // and locations are lost; onCreate is then reused to rebuild the same schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDSHIPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Deletes all user, friendship and friend data
     * */
    public void clearEntireDatabase()
    {
        // Only the three account tables are emptied; rows in the locations table survive.
        deleteUsers();
        deleteFriendShips();
        deleteFriends();
        Log.d(TAG, "Deleted all data from sqlite");
    }

    /**
     * Storing user details in database
     * */
    public void addUser(String name, String email, String uid, String created_at, String country, String region, String motorcycle, String id, String picture_id, String last_sync) {
        // getUserDetails reads only the first row of this table, so callers are expected to clear
        // it with deleteUsers before storing a different user.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name); // Name
        values.put(KEY_EMAIL, email); // Email
        values.put(KEY_UID, uid); // Unique ID
        values.put(KEY_CREATED_AT, created_at); // Created At
        values.put(KEY_COUNTRY, country); // Country
        values.put(KEY_REGION, region); // Region
        values.put(KEY_MOTORCYCLE, motorcycle); // Motorcycle
        values.put(KEY_NOVI_ID, id); // Novi ID
        values.put(KEY_PICTURE_ID, picture_id); // picture_url
        values.put(KEY_LAST_SYNC, last_sync); // last sync date

        // Inserting Row
        long id_ = db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New user inserted into sqlite: " + id_);
    }

    public void updateUserTable(ContentValues newValues, String userId, String matchColumn)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The column name is inserted raw and the value quoted, e.g. matchColumn "id" and userId
        // "42" give the clause id= '42'; with a null userId the clause becomes id= null, which
        // matches no row.
        String where = matchColumn + "= " + toSqlValue(userId);
        // The whereArgs are null because the value is already inlined in the clause.
        db.update(TABLE_USER, newValues, where, null);
        db.close();
        Log.d("updated user", "The user was updated.");
    }

    /**
     * Getting user data from database. Synchronized with addLocationData, which the main screen's
     * location logger calls in the background: each closes the shared connection when done.
     * */
    public synchronized HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_USER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // On an empty table the map is returned empty, so callers must check for missing keys
        // rather than expect nine entries.
        if (cursor.getCount() > 0) {
            // Indexes follow the column order in CREATE_LOGIN_TABLE; reordering that statement
            // changes which value lands under each key, and last_sync at index 9 is not copied.
            user.put("name", cursor.getString(0));
            user.put("email", cursor.getString(1));
            user.put("unique_id", cursor.getString(2));
            user.put("created_at", cursor.getString(3));
            user.put("country", cursor.getString(4));
            user.put("region", cursor.getString(5));
            user.put("motorcycle", cursor.getString(6));
            user.put("id", cursor.getString(7));
            user.put("picture_url", cursor.getString(8));
        }
        cursor.close();
        db.close();
        // return user
        Log.d(TAG, "Fetching user from Sqlite: " + user.toString());

        return user;
    }

    public void updateProfilePicture(String user_id, String new_url)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches the user row by the id column (KEY_NOVI_ID), not by unique_id.
        String where = "id=" + toSqlValue(user_id);
        ContentValues newValues = new ContentValues();
        newValues.put("picture_url", new_url);
        db.update(TABLE_USER, newValues, where, null);
        db.close();
    }

    /**
     * Deletes all rows from the user table
     * */
    public void deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_USER, null, null);
        db.close();

        Log.d(TAG, "Deleted all user info from sqlite");
    }

    /**
     * Performs an update on the friendships table with the provided data.
     */
    public void updateFriendship(Integer friendshipID, ContentValues newValues)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The Integer is concatenated directly; a null id yields friendship_id=null, which
        // compares as unknown in SQL and updates nothing.
        String where = KEY_FRIENDSHIP_ID + "=" + friendshipID;
        db.update(TABLE_FRIENDSHIPS, newValues, where, null);
        db.close();
    }

    /**
     *  Storing friendship information
     */
    public void addFriendship(Integer friendshipId, Integer user_one_id, Integer user_two_id, Integer status,
                              Integer action_user_id, String created_at, String updated_at) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FRIENDSHIP_ID, friendshipId );
        values.put(KEY_USER_ONE_ID, user_one_id);
        values.put(KEY_USER_TWO_ID, user_two_id);
        values.put(KEY_STATUS, status);
        values.put(KEY_ACTION_USER_ID, action_user_id);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_UPDATED_AT, updated_at);

        // Inserting Row
        long id = db.insert(TABLE_FRIENDSHIPS, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New friendship inserted into sqlite: " + id);
    }

    public List<HashMap<String,String>> getFriendShips()
    {
        List<HashMap<String,String>> friendships = new ArrayList<HashMap<String,String>>();
        String selectQuery = "SELECT  * FROM " + TABLE_FRIENDSHIPS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Every column is read with getString, so INTEGER columns such as status arrive as their
        // decimal text; an empty table gives an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                HashMap<String,String> friendship = new HashMap<String,String>();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    friendship.put(cursor.getColumnName(i), cursor.getString(i));
                }
                friendships.add(friendship);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return friendships;
    }

    /**
     * Checks if there is a friendship between two users.
     * If there is a friendship it will return its status, if not then it returns null (i.e not friends)
     */
    public Integer checkFriendShip(String current_user_id, String user_id)
    {
        Integer retValue = null;
        // The two OR branches make the lookup order-independent: for ids 3 and 7 it finds a row
        // stored as user_one 3/user_two 7 or as user_one 7/user_two 3; when several rows match,
        // only the first one's status is returned.
        String selectQuery = "SELECT " + KEY_STATUS + " FROM " +
                TABLE_FRIENDSHIPS + " WHERE (" + KEY_USER_ONE_ID + " = " + toSqlValue(current_user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(user_id) + ") OR(" +
                KEY_USER_ONE_ID + " = " + toSqlValue(user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(current_user_id) + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            retValue = cursor.getInt(0);
        }
        cursor.close();

        return retValue;
    }

    /**
     * Gets the ID of the user who started the friendship request between the two users,
     * since the status alone does not tell which side made the request.
     * Returns null if there is no friendship.
     */
    public Integer getRequestingUser(String current_user_id, String user_id)
    {
        Integer retValue = null;
        // Uses the same order-independent WHERE clause as checkFriendShip, but returns the
        // action_user_id column, so the caller can compare it with its own id.
        String selectQuery = "SELECT " + KEY_ACTION_USER_ID + " FROM " +
                TABLE_FRIENDSHIPS + " WHERE (" + KEY_USER_ONE_ID + " = " + toSqlValue(current_user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(user_id) + ") OR(" +
                KEY_USER_ONE_ID + " = " + toSqlValue(user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(current_user_id) + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            retValue = cursor.getInt(0);
        }
        cursor.close();

        return retValue;
    }

    /**
     * Gets the ID of the current friendship between current_user_id and user_id
     */
    public Integer getFriendshipID(String current_user_id, String user_id)
    {
        Integer retValue = null;
        // Same pair match again, returning the key that updateFriendship needs to change this row.
        String selectQuery = "SELECT " + KEY_FRIENDSHIP_ID + " FROM " +
                TABLE_FRIENDSHIPS + " WHERE (" + KEY_USER_ONE_ID + " = " + toSqlValue(current_user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(user_id) + ") OR(" +
                KEY_USER_ONE_ID + " = " + toSqlValue(user_id) + " AND " + KEY_USER_TWO_ID + " = " + toSqlValue(current_user_id) + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            retValue = cursor.getInt(0);
        }
        cursor.close();

        return retValue;
    }

    /**
     * Performs a clear up on the table i.e. delete all.
     */
    public void deleteFriendShips() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FRIENDSHIPS, null, null);
        db.close();

        Log.d(TAG, "Deleted all friendship data from sqlite");
    }

    public void updateFriend(String unique_id, ContentValues values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Friends are matched by unique_id here, while getAllFriendsForIDs and getJSONUser match
        // by the id column.
        String where = KEY_UID + "=" + toSqlValue(unique_id);
        db.update(TABLE_FRIENDS, values, where, null);
    }

    public void addFriend(String name, String email, String uid, String created_at, String country, String region, String motorcycle, String id, String pictureUrl, String last_sync) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name); // Name
        values.put(KEY_EMAIL, email); // Email
        values.put(KEY_UID, uid); // Unique ID
        values.put(KEY_CREATED_AT, created_at); // Created At
        values.put(KEY_COUNTRY, country); // Country
        values.put(KEY_REGION, region); // Region
        values.put(KEY_MOTORCYCLE, motorcycle); // Motorcycle
        values.put(KEY_NOVI_ID, id); // Novi ID
        values.put(KEY_PICTURE_ID, pictureUrl); // picture_url
        values.put(KEY_LAST_SYNC, last_sync);

        // Inserting Row
        long id_ = db.insert(TABLE_FRIENDS, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New friend inserted into sqlite: " + id_);
    }

    /**
     * Gets all current friend objects
     */
    public List<HashMap<String,String>> getAllFriends()
    {
        List<HashMap<String,String>> friends = new ArrayList<HashMap<String,String>>();
        String selectQuery = "SELECT  * FROM " + TABLE_FRIENDS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // One new map per row, keyed by column name, so each list element is an
                // independent copy of that row.
                HashMap<String,String> friendship = new HashMap<String, String>();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    friendship.put(cursor.getColumnName(i), cursor.getString(i));
                }
                friends.add(friendship);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return friends;
    }

    public List<HashMap<String,String>> getAllFriendsForIDs(List<Integer> list)
    {
        List<HashMap<String,String>> friends = new ArrayList<HashMap<String,String>>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Runs one query per id and reuses one connection; an id with no stored friend adds
        // nothing, and an id listed twice adds its row twice.
        for(int i = 0; i < list.size(); i++)
        {
            Log.e("list", list.toString());

            // The Integer becomes an unquoted numeric literal, e.g. 12 gives id = 12, which
            // matches the TEXT value '12' through column affinity.
            String selectQuery = "SELECT  * FROM " + TABLE_FRIENDS + " WHERE " + KEY_NOVI_ID + " = " + list.get(i).toString();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> friendship = new HashMap<String, String>();

                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        friendship.put(cursor.getColumnName(j), cursor.getString(j));
                    }
                    friends.add(friendship);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        db.close();
        return friends;
    }

    public JSONObject getJSONUser(String userID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads from the friends table, not the user table, so this only finds people stored
        // through addFriend.
        String selectQuery = "SELECT  * FROM " + TABLE_FRIENDS + " WHERE " + KEY_NOVI_ID + " = " + toSqlValue(userID);

        Cursor cursor = db.rawQuery(selectQuery, null);

        JSONObject json = new JSONObject();

        // All matching rows write into one object, so if several rows share the id the last row's
        // values overwrite the earlier ones; no match returns an empty object.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                for (int j = 0; j < cursor.getColumnCount(); j++)
                {
                    // A failure on one column is printed and that column is skipped, so the object
                    // can hold fewer keys than the table has columns.
                    try {
                        json.put(cursor.getColumnName(j), cursor.getString(j));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return json;
    }

    /**
     * Deletes all friends currently stored
     */
    public void deleteFriends() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_FRIENDS, null, null);
        db.close();

        Log.d(TAG, "Deleted all friends data from sqlite");
    }


    /**
     * Synchronized with getUserDetails; speed and vibration go into REAL columns while lat, lon
     * and the vote are kept as text exactly as passed.
     */
    public synchronized void addLocationData(String unique_id, String lat, String lon, String datetime, float speed, float vibration, String vote, int lean_angle)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_UID, unique_id);
        values.put(KEY_LAT, lat);
        values.put(KEY_LON, lon);
        values.put(KEY_DATETIME, datetime);
        values.put(KEY_SPEED, speed);
        values.put(KEY_VIBRATION, vibration);
        values.put(KEY_VOTE, vote);
        values.put(KEY_LEAN_ANGLE, lean_angle);

        // Inserting Row
        db.insert(TABLE_LOCATIONS, null, values);
        db.close();
    }

    /**
     * Holds the latest listener only; a second call replaces the first, and both earlier and later
     * getAllLocationData results go to whichever listener is set when each finishes.
     */
    public void setOnLocationReadyListener(onLocationDataReadyListener listener)
    {
        this.mOnLocationDataReadyListener = listener;
    }

    /**
     * Returns at once; each call starts a new task, and its result reaches the listener later on
     * the main thread, where AsyncTask.execute is meant to be called.
     */
    public void getAllLocationData()
    {
        AsyncLocationDataHandler asyncHandler = new AsyncLocationDataHandler();
        asyncHandler.execute();
    }

    // Quotes a value for use in a SQL statement; null stays the SQL keyword null
    private static String toSqlValue(String value)
    {
        // sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'Neil
        // becomes 'O''Neil' and cannot end the literal early.
        return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Called once per getAllLocationData call, with one JSON object per stored location row.
     */
    public interface onLocationDataReadyListener {
        void onLocationDataReady(JSONArray locationData);
    }

    /**
     * A non-static inner class, so it uses this helper's database path and the listener field.
     */
    private class AsyncLocationDataHandler extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... params) {

            // Every column is added as a string, so speed, vibration and lean_angle come back as
            // JSON strings, not numbers.
            JSONArray json = new JSONArray();

            String selectQuery = "SELECT  * FROM " + TABLE_LOCATIONS;
            // Reads on a connection of its own, since the other methods close the shared one.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(getReadableDatabase().getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    JSONObject location = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                    {
                        try {
                            location.put(cursor.getColumnName(i), cursor.getString(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    json.put(location);

                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Closes only this task's own connection; the helper's shared connection is left as it
            // was.
            db.close();
            return json;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            // Runs on the main thread after doInBackground finishes, so the listener may update
            // the UI directly.
            mOnLocationDataReadyListener.onLocationDataReady(jsonArray);

        }
    }

}
