/*
 * Keeps one process-wide SQLite store of monitoring events and log lines that are waiting to be
 * uploaded. init must run before getInstance, which otherwise throws. Each add writes one row into
 * the events or logs table and then trims that table to its newest rows, judged by autoincrement
 * id. loadEvents reads the events table back, oldest first, into SendEvent objects in COLUMNS
 * order.
 */
package app.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannebex.vdc.LogEvent;
import com.lannebex.vdc.SendEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SQLite buffer of the events (and log lines) waiting for upload. Each table keeps at most the
 * given limit of rows: the oldest go first.
 */
public final class EventBuffer extends SQLiteOpenHelper {
    /**
     * The order matters because loadEvents reads cursor columns by position: index 0 is timestamp
     * and 14 is r3. Adding or moving a column means changing both places.
     */
    private static final String[] COLUMNS = {"timestamp", "event_id", "name", "severity", "flag_offset", "detail_type",
            "duration_ms", "d0", "d1", "d2", "d3", "r0", "r1", "r2", "r3"};

    private static EventBuffer instance;

    private final Context context;

    private EventBuffer(Context context) {
        super(context, "vdc_events.db", null, 1);
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // Keying on the application context lets calls from different activities share one helper.
        // A new helper is made only on the first call or when the application context object
        // differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EventBuffer(context.getApplicationContext());
        }
    }

    public static synchronized EventBuffer getInstance() {
        if (instance == null) {
            throw new IllegalStateException("EventBuffer is not initialised");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, event_id INTEGER, name TEXT,"
                + " severity INTEGER, flag_offset INTEGER, detail_type INTEGER, duration_ms INTEGER, d0 INTEGER, d1 INTEGER,"
                + " d2 INTEGER, d3 INTEGER, r0 INTEGER, r1 INTEGER, r2 INTEGER, r3 INTEGER)");
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, message TEXT)");
    }

    /**
     * The schema is at version 1, so this is not called until that number is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    public synchronized void add(SendEvent event, int limit) {
        ContentValues values = new ContentValues();
        values.put("timestamp", event.timestamp);
        values.put("event_id", event.eventId);
        values.put("name", event.name);
        values.put("severity", event.severity);
        values.put("flag_offset", event.flagOffset);
        values.put("detail_type", event.detailType);
        values.put("duration_ms", event.durationMs);
        values.put("d0", event.detail0);
        values.put("d1", event.detail1);
        values.put("d2", event.detail2);
        values.put("d3", event.detail3);
        values.put("r0", event.result0);
        values.put("r1", event.result1);
        values.put("r2", event.result2);
        values.put("r3", event.result3);
        insert("events", values, limit);
    }

    /**
     * A log row keeps only the name and the properties as text. For example, name "boot" with
     * {"a","b"} stores "boot [a, b]", and a null array stores "boot null". A null limit fails when
     * it is unboxed on the way into insert.
     */
    public synchronized void add(LogEvent log, Integer limit) {
        ContentValues values = new ContentValues();
        values.put("timestamp", log.timestamp);
        values.put("message", log.getName() + ' ' + Arrays.toString(log.getProperties()));
        insert("logs", values, limit);
    }

    private void insert(String table, ContentValues values, int limit) {
        SQLiteDatabase db = getWritableDatabase();
        db.insert(table, null, values);
        // Trimming keeps the limit highest ids, which are the newest rows. With ids 1 to 5 and
        // limit 3, ids 1 and 2 are deleted. A limit of 0 empties the table, including the row just
        // inserted, while SQLite treats a negative limit as no bound.
        db.execSQL("DELETE FROM " + table + " WHERE id NOT IN (SELECT id FROM " + table + " ORDER BY id DESC LIMIT ?)",
                new Object[]{limit});
    }

    // The buffered events in the order they were added.
    public synchronized List<SendEvent> loadEvents(Context context, ConfigStore config) {
        List<SendEvent> events = new ArrayList<>();
        // Sorting by the autoincrement id gives back rows in the order they were inserted.
        Cursor cursor = getReadableDatabase().query("events", COLUMNS, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                SendEvent event = new SendEvent();
                event.timestamp = cursor.getLong(0);
                event.eventId = cursor.getInt(1);
                event.name = cursor.getString(2);
                event.severity = cursor.getLong(3);
                event.flagOffset = cursor.getLong(4);
                event.detailType = cursor.getLong(5);
                event.durationMs = cursor.getLong(6);
                event.detail0 = cursor.getLong(7);
                event.detail1 = cursor.getLong(8);
                event.detail2 = cursor.getLong(9);
                event.detail3 = cursor.getLong(10);
                event.result0 = cursor.getLong(11);
                event.result1 = cursor.getLong(12);
                event.result2 = cursor.getLong(13);
                event.result3 = cursor.getLong(14);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }
}
