/*
 * Lazily builds a single Room database named "docs" and exposes its three DAOs. getInstance uses
 * double-checked locking on the volatile INSTANCE, so concurrent first calls build the database
 * only once.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.db;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupDao;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.GroupFileDao;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.database.dao.SwipingGroupDao;

import android.content.Context;

import androidx.room.RoomDatabase;

public abstract class MyDatabase extends RoomDatabase {

    public abstract GroupDao groupDao();

    public abstract GroupFileDao groupFileDao();

    public abstract SwipingGroupDao swipingGroupDao();

    public static volatile MyDatabase INSTANCE;

    public static MyDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MyDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so the long-lived singleton does not keep a
                    // reference to the caller's activity.
                    Context applicationContext = context.getApplicationContext();
                    if ("docs".trim().length() == 0) {
                        throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
                    }
                    RoomDatabase.Builder<MyDatabase> builder = new RoomDatabase.Builder<>(applicationContext, MyDatabase.class, "docs");
                    // same flags as fallbackToDestructiveMigration() and allowMainThreadQueries()
                    builder.fallbackToDestructiveMigration().allowMainThreadQueries();
                    // Later calls return this instance, whatever context they pass in.
                    INSTANCE = (MyDatabase) builder.build();
                }
            }
        }

        return INSTANCE;
    }
}
