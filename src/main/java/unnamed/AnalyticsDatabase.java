package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AnalyticsDatabase {
    private SQLiteOpenHelper helper;

    SQLiteDatabase database;

    /**
     * The constructor opens the database right away. Any failure to open is swallowed by
     * getDatabase, so database can still be null after construction.
     */
    public AnalyticsDatabase(Context context) {
        helper = new AnalyticsOpenHelper(context.getApplicationContext());
        if (database == null || !database.isOpen()) {
            getDatabase();
        }
    }

    /**
     * Asks the helper again on every call. If opening throws, the previous handle is kept, and
     * that handle may be null.
     */
    public final synchronized SQLiteDatabase getDatabase() {
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {

        }
        return database;
    }

    final class AnalyticsOpenHelper extends SQLiteOpenHelper {
        AnalyticsOpenHelper(Context context) {
            super(context, "dopool_analytics.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Each event is stored as two non-null text columns. EventDispatcher reads rows back
            // by these names and deletes them by event_id.
            db.execSQL("create table analytics_v3 (" + "_id integer primary key autoincrement, "
                    + "event_id text not null, " + "event_info text not null" + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
