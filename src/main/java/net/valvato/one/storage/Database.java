/*
 * Single SQLiteOpenHelper for "dz.db" that creates two key-value tables, globalkv and cache, and
 * shares one writable handle. createDB(context) must be called before getDatabase, which otherwise
 * dereferences a null mInstance. On any version increase both tables are dropped and created
 * again, so all stored values are lost.
 */
package net.valvato.one.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper
{
    public static final String DB_NAME = "dz.db";
    /**
     * Raising this runs onUpgrade on existing installs, which clears both tables.
     */
    private static final int DATABASE_VERSION = 10;
    private static Database mInstance = null;
    private static SQLiteDatabase mDB = null;

    private Database(Context context)
    {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Opening the writable database here runs onCreate or onUpgrade right away, during
        // construction.
        mDB = super.getWritableDatabase();
    }

    public static Database createDB(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new Database(context);
        }
        return mInstance;
    }

    /**
     * Reopens through the helper when the cached handle is null or has been closed.
     */
    public static SQLiteDatabase getDatabase()
    {
        if (mDB == null || !mDB.isOpen())
        {
            mDB = mInstance.getWritableDatabase();
        }

        return mDB;
    }

    private void initCacheDB(SQLiteDatabase db)
    {
        db.execSQL(new StringBuilder(200).append("CREATE TABLE IF NOT EXISTS ").append(CacheDBHelper.TABLE_NAME)
                .append(" (").append(CacheDBHelper.KEY_KEY).append(" VARCHAR primary key,")
                .append(CacheDBHelper.KEY_VALUE).append(" TEXT)").toString());
    }

    private void initGlobalDB(SQLiteDatabase db)
    {
        db.execSQL(new StringBuilder(200).append("CREATE TABLE IF NOT EXISTS ").append("globalkv")
                .append(" (").append("key").append(" VARCHAR primary key,").append("value")
                .append(" VARCHAR)").toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        initGlobalDB(db);
        initCacheDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // For example, going from 9 to 10 drops both tables and then recreates them empty through
        // onCreate.
        if (oldVersion < newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS globalkv");
            db.execSQL("DROP TABLE IF EXISTS " + CacheDBHelper.TABLE_NAME);
            this.onCreate(db);
        }
    }
}
