package me.getscreen.agent.protector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The protector records database, one per process. The table is keyed by package name.
 */
public class ProtectorDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "protector.db";
    private static final int DB_VERSION = 1;

    static final String TABLE = "protector";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_GOOGLE_FETCHED = "google_fetched";
    static final String COLUMN_GOOGLE_FINANCIAL = "google_financial";
    static final String COLUMN_SERVER_FINANCIAL = "server_financial";
    static final String COLUMN_ALLOWED = "allowed";

    private static ProtectorDb mInstance;

    private final ProtectorDao mDao;

    /**
     * Created on first use with the application context, so no activity is kept alive by it.
     */
    public static synchronized ProtectorDb getInstance(Context context) {
        if (mInstance == null) {
            Context appContext = context.getApplicationContext();
            mInstance = new ProtectorDb(appContext != null ? appContext : context);
        }
        return mInstance;
    }

    private ProtectorDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mDao = new ProtectorDao(this);
    }

    public ProtectorDao getDao() {
        return mDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL, "
                + COLUMN_GOOGLE_FETCHED + " INTEGER NOT NULL, "
                + COLUMN_GOOGLE_FINANCIAL + " INTEGER NOT NULL, "
                + COLUMN_SERVER_FINANCIAL + " INTEGER NOT NULL, "
                + COLUMN_ALLOWED + " INTEGER NOT NULL)");
    }

    /**
     * Only version 1 exists, so an upgrade simply rebuilds the table. The records are refetched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
