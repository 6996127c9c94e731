/*
 * SQLite helper for cupboardTest.db whose schema comes from Cupboard. The static block registers
 * Code before any helper is built, so onCreate creates its table and onUpgrade adapts it.
 */
package com.obmeren.qr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.qbusict.cupboard.CupboardFactory;

public class PracticeDatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "cupboardTest.db";
    private static final int DATABASE_VERSION = 1;
    
    static {
        CupboardFactory.cupboard().register(Code.class);
    }
    
    public PracticeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cupboard adjusts tables to the registered entities rather than dropping data.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
