/*
 * Maps ProtectorRecord objects to rows of the protector table through the helper that ProtectorDb
 * passes in. The package name is the key, and four booleans are stored as 0/1 integers. getAll
 * reads every row back into records, while insert, update and delete match rows by name. toValues
 * builds the flag columns that insert and update share. Each call fetches the database from the
 * helper, so the DAO keeps no database reference of its own.
 */
package me.getscreen.agent.protector;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes protector records. Every value is passed as an SQL parameter.
 */
public class ProtectorDao {

    /**
     * The placeholder is filled by binding the record's name as a selection argument in update and
     * delete.
     */
    private static final String WHERE_NAME = ProtectorDb.COLUMN_NAME + " = ?";

    private final SQLiteOpenHelper mHelper;

    /**
     * Package-private, so ProtectorDb builds it and passes itself as the helper.
     */
    ProtectorDao(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * Loaded records keep added and updated false, since they match the database.
     */
    public List<ProtectorRecord> getAll() {
        List<ProtectorRecord> list = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The query has no selection, so it returns every row. try-with-resources closes the
        // cursor even if a column lookup below throws.
        try (Cursor cursor = db.query(ProtectorDb.TABLE, null, null, null, null, null, null)) {
            // Column indexes are resolved once before the loop. A missing column throws
            // IllegalArgumentException instead of yielding -1.
            int name = cursor.getColumnIndexOrThrow(ProtectorDb.COLUMN_NAME);
            int googleFetched = cursor.getColumnIndexOrThrow(ProtectorDb.COLUMN_GOOGLE_FETCHED);
            int googleFinancial = cursor.getColumnIndexOrThrow(ProtectorDb.COLUMN_GOOGLE_FINANCIAL);
            int serverFinancial = cursor.getColumnIndexOrThrow(ProtectorDb.COLUMN_SERVER_FINANCIAL);
            int allowed = cursor.getColumnIndexOrThrow(ProtectorDb.COLUMN_ALLOWED);
            while (cursor.moveToNext()) {
                ProtectorRecord item = new ProtectorRecord(cursor.getString(name));
                // Any nonzero integer reads as true, so 1 gives true and 0 gives false.
                item.googleFetched = cursor.getInt(googleFetched) != 0;
                item.googleFinancial = cursor.getInt(googleFinancial) != 0;
                item.serverFinancial = cursor.getInt(serverFinancial) != 0;
                item.allowed = cursor.getInt(allowed) != 0;
                list.add(item);
            }
        }
        return list;
    }

    /**
     * A row with the same name is replaced.
     */
    public void insert(ProtectorRecord item) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = toValues(item);
        values.put(ProtectorDb.COLUMN_NAME, item.name);
        // With CONFLICT_REPLACE, an existing row with the same name is removed and this one
        // written. Inserting a name twice therefore leaves one row that holds the latest flags.
        db.insertWithOnConflict(ProtectorDb.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void update(ProtectorRecord item) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Only the four flag columns change. If no row has this name, nothing is written and no
        // row is created.
        db.update(ProtectorDb.TABLE, toValues(item), WHERE_NAME, new String[] { item.name });
    }

    public void delete(ProtectorRecord item) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Deleting a name that has no row affects zero rows and raises no error.
        db.delete(ProtectorDb.TABLE, WHERE_NAME, new String[] { item.name });
    }

    /**
     * The flags only; the name is the key and is added by insert.
     */
    private static ContentValues toValues(ProtectorRecord item) {
        ContentValues values = new ContentValues();
        values.put(ProtectorDb.COLUMN_GOOGLE_FETCHED, item.googleFetched ? 1 : 0);
        values.put(ProtectorDb.COLUMN_GOOGLE_FINANCIAL, item.googleFinancial ? 1 : 0);
        values.put(ProtectorDb.COLUMN_SERVER_FINANCIAL, item.serverFinancial ? 1 : 0);
        values.put(ProtectorDb.COLUMN_ALLOWED, item.allowed ? 1 : 0);
        return values;
    }
}
