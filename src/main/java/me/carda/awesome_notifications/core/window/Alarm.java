/*
 * Holds one stored alarm row and moves it between three forms: a map keyed by snake_case column
 * names, an Android Parcel, and the "Alarm" SQLite table reached through DBHelper. The map keys
 * and the ContentValues keys are the same column names, so renaming a column means changing toMap,
 * the map constructor and updateAlarm together. The static delete and update helpers find rows by
 * the id field, while alarmId is stored as ordinary column data.
 */
package me.carda.awesome_notifications.core.window;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import me.carda.awesome_notifications.core.utils.DBHelper;

public class Alarm implements Parcelable {
    /**
     * Row key used by deleteAlarm and updateAlarm. It goes into the map but never into the
     * ContentValues, so an update cannot change it.
     */
    private long id = 0;
    private int alarmId = 0;
    private String time = "";
    private int isShow = 0;
    private String label = "";
    private int period = 0;
    private String configuration = "";

    public Alarm() {
    }

    // getters and setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("alarm_id", alarmId);
        map.put("time", time);
        map.put("is_show", isShow);
        map.put("label", label);
        map.put("period", period);
        map.put("configuration", configuration);
        return map;
    }

    // 将Map转换为Alarm对象
    public Alarm(Map<String, Object> map) {
        // id is read through Number, so an Integer or a Long both work; for example, Integer 5
        // becomes 5L. The int fields below are cast directly, so they throw ClassCastException if
        // the map holds a Long, and a missing key throws NullPointerException on unboxing.
        this.id = ((Number) map.get("id")).longValue();
        this.alarmId = (int) map.get("alarm_id");
        this.time = (String) map.get("time");
        this.isShow = (int) map.get("is_show");
        this.label = (String) map.get("label");
        this.period = (int) map.get("period");
        this.configuration = (String) map.get("configuration");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so reordering either side shifts every later value.
     */
    protected Alarm(Parcel in) {
        id = in.readLong();
        alarmId = in.readInt();
        time = in.readString();
        isShow = in.readInt();
        label = in.readString();
        period = in.readInt();
        configuration = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(alarmId);
        dest.writeString(time);
        dest.writeInt(isShow);
        dest.writeString(label);
        dest.writeInt(period);
        dest.writeString(configuration);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Returns the number of rows whose id matches, so 0 means no such alarm and 1 means a single
     * removal. The helper and the database are closed after each call.
     */
    public static int deleteAlarm(Context context, long id) {
        SQLiteOpenHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = db.delete("Alarm", "id = ?", new String[]{String.valueOf(id)});
        dbHelper.close();
        db.close();
        return rowsDeleted;
    }

    /**
     * Overwrites every column except id in the row whose id equals alarm.getId(). If no row
     * matches, nothing changes and nothing is reported, because the update count is discarded.
     */
    public static void updateAlarm(Context context, Alarm alarm) {
        SQLiteOpenHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("alarm_id", alarm.getAlarmId());
        values.put("time", alarm.getTime());
        values.put("is_show", alarm.getIsShow());
        values.put("label", alarm.getLabel());
        values.put("period", alarm.getPeriod());
        values.put("configuration", alarm.getConfiguration());


        db.update("Alarm", values, "id = ?", new String[]{String.valueOf(alarm.getId())});
        dbHelper.close();
        db.close();
    }

}
