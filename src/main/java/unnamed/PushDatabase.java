package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PushDatabase {
    private SQLiteOpenHelper helper;

    SQLiteDatabase database;

    /**
     * Unlike AnalyticsDatabase, nothing is opened here. database stays null until open() is
     * called, and open() lets errors from opening propagate.
     */
    public PushDatabase(Context context) {
        helper = new PushOpenHelper(context.getApplicationContext());
    }

    public final void open() {
        database = helper.getWritableDatabase();
    }

    final class PushOpenHelper extends SQLiteOpenHelper {
        PushOpenHelper(Context context) {
            super(context, "dopool_analytics_push.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Same columns as analytics_v3, but in a separate database file and table.
            db.execSQL("create table analytics_push (" + "_id integer primary key autoincrement, "
                    + "event_id text not null, " + "event_info text not null" + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
