/*
 * Presents one read-only SQLite dictionary file as an installation. It opens the database lazily,
 * reads the version and date from an OPTIONS table and reports a fixed set of directions centred
 * on Russian. Callers share the handle from getDatabase and release it with close; a later
 * getDatabase opens the file again.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class OfflineDictionary1Installation implements IOfflineDictionaryInstallation {
    private File dbFile;
    private SQLiteDatabase database = null;

    public OfflineDictionary1Installation(File dbFile) {
        this.dbFile = dbFile;
    }

    /**
     * Opened on first use and cached. OPEN_READONLY permits queries only, and
     * NO_LOCALIZED_COLLATORS skips locale collation setup. A failure to open propagates as an
     * SQLite exception.
     */
    public SQLiteDatabase getDatabase() {
        if(database == null) {
            database = SQLiteDatabase.openDatabase(
                            dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return database;
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
            // Reset so that a later getDatabase opens a fresh handle instead of returning a closed
            // one.
            database = null;
        }
    }

    @Override
    public OfflineDictionary2Config getConfig() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public String getURL() {
        return "";
    }

    @Override
    public String getVersion() {
        return getOption("VERSION");
    }

    @Override
    public String getDate() {
        return getOption("DATE");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction direction) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public long getSize() {
        // File.length returns 0 when the file does not exist.
        return dbFile.length();
    }

    /**
     * Eight entries pair Russian with English, German, French and Spanish in both directions;
     * Italian appears only as Italian to Russian.
     */
    @Override
    public ArrayList<DirectionInfo> getDirections() {
        ArrayList<DirectionInfo> directions = new ArrayList<DirectionInfo>();
        directions.add(new DirectionInfo(Slid.Russian.Id(), Slid.English.Id(), true));
        directions.add(new DirectionInfo(Slid.English.Id(), Slid.Russian.Id(), true));
        directions.add(new DirectionInfo(Slid.Russian.Id(), Slid.German.Id(), true));
        directions.add(new DirectionInfo(Slid.German.Id(), Slid.Russian.Id(), true));
        directions.add(new DirectionInfo(Slid.Russian.Id(), Slid.French.Id(), true));
        directions.add(new DirectionInfo(Slid.French.Id(), Slid.Russian.Id(), true));
        directions.add(new DirectionInfo(Slid.Russian.Id(), Slid.Spanish.Id(), true));
        directions.add(new DirectionInfo(Slid.Spanish.Id(), Slid.Russian.Id(), true));
        directions.add(new DirectionInfo(Slid.Italian.Id(), Slid.Russian.Id(), true));

        return directions;
    }

    @Override
    public boolean hasAllDirectionsInstalled() {
        return true;
    }

    /**
     * Returns the value of the first OPTIONS row with this name, or an empty string when there is
     * none. It opens the database if needed and closes its cursor before returning.
     */
    public String getOption(String name) {
        Cursor cursor = getDatabase().rawQuery(
                "SELECT value FROM OPTIONS WHERE name = ?;", new String[] { name });

        cursor.moveToFirst();
        String option = "";
        if (!cursor.isAfterLast()) {
            option = cursor.getString(0);
        }
        cursor.close();

        return option;
    }
}
