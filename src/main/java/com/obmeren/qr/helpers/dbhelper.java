/*
 * Keeps the app's local copy of device and site info, incidents and their contact details in a
 * SQLite database, built on Android's SQLiteOpenHelper. Three tables are built from the
 * column-name constants: general holds device rows, incidents holds incidents tagged with a site
 * and a type, and details holds contact rows whose incident_id is the local row id of an incident.
 * Callers fill the tables with the insert_ methods, read them back as general, incident and
 * incidentDetails objects, and clear whole tables with the delete_ methods. Each insert, delete
 * and get method opens the writable database on entry and closes it before returning.
 */
package com.obmeren.qr.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obmeren.qr.classes.general;
import com.obmeren.qr.classes.incident;
import com.obmeren.qr.classes.incidentDetails;

import java.util.ArrayList;
import java.util.List;

public class dbhelper extends SQLiteOpenHelper {
    public Context cntxt;

    /**
     * Name of the database file the helper opens in the app's private storage.
     */
    public static String DB_NAME = "QR_APP";
    /**
     * Raising this value makes the helper call onUpgrade with the stored and new versions on the
     * next open; only upgrades from below 4 change the schema.
     */
    public static int DB_VERSION = 9;

    // general info
    public static String general_info_table = "general";
    public static String general_info_table_id = "id";
    public static String general_info_table_device_id = "device_id";
    public static String general_info_table_site_name = "site_name";
    public static String general_info_table_device_name = "device_name";
    /**
     * Only device_name may be NULL here, which matches the nullable column the version-4 migration
     * adds to older databases.
     */
    private static final String CREATE_TABLE_GENERAL_INFO = "create table " + general_info_table + "(" +
            general_info_table_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            general_info_table_device_id + " INTEGER NOT NULL, " +
            general_info_table_site_name + " TEXT NOT NULL, " +
            general_info_table_device_name + " TEXT" +
            ");";

    // incidents table
    public static String incidents_table = "incidents";
    public static String incidents_table_id = "id";
    public static String incidents_table_id_on_server = "id_on_server";
    public static String incidents_table_name = "name";
    public static String incidents_table_site_id = "site_id";
    public static String incidents_table_site_name = "site_name";
    public static String incidents_table_type = "type";
    /**
     * Unlike the migrated column, site_name is NOT NULL in freshly created databases, so inserting
     * an incident with a null site_name fails (insert returns -1) on a new install but succeeds on
     * a database upgraded from below version 4.
     */
    private static final String CREATE_TABLE_INCIDENTS = "create table " + incidents_table + " (" +
            incidents_table_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            incidents_table_id_on_server + " INTEGER NOT NULL, " +
            incidents_table_name + " TEXT NOT NULL, " +
            incidents_table_site_id + " INTEGER NOT NULL, " +
            incidents_table_site_name + " TEXT NOT NULL, " +
            incidents_table_type + " INTEGER NOT NULL" +
            ")";

    // incidents_details
    public static String incidents_details_table = "details";
    public static String incidents_details_table_id = "id";
    public static String incidents_details_table_name = "name";
    public static String incidents_details_table_id_on_server = "id_on_server";
    public static String incidents_details_table_incident_id = "incident_id";
    public static String incidents_details_table_phone = "phone";
    public static String incidents_details_table_way = "way";
    public static String incidents_details_table_message = "message";
    /**
     * incident_id holds the local incidents.id, not id_on_server; get_incident_details, get_sos
     * and the join in get_sos_by_site_name all match on it. No foreign key is declared, so nothing
     * ties a details row to an existing incident.
     */
    private static final String CREATE_TABLE_INCIDENTS_DETAILS = "create table " + incidents_details_table + " (" +
            incidents_details_table_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            incidents_details_table_id_on_server + " INTEGER NOT NULL, " +
            incidents_details_table_incident_id + " INTEGER NOT NULL, " +
            incidents_details_table_phone + " TEXT NOT NULL, " +
            incidents_details_table_name + " TEXT NOT NULL, " +
            incidents_details_table_way + " INTEGER NOT NULL, " +
            incidents_details_table_message + " TEXT NOT NULL" +
            ")";

    /**
     * The database file is not opened here; SQLiteOpenHelper opens or creates it on the first
     * getWritableDatabase call, and that is when onCreate or onUpgrade runs. Passing null as the
     * factory uses the default cursor.
     */
    public dbhelper(Context cntxt) {
        super(cntxt, DB_NAME, null, DB_VERSION);
        this.cntxt = cntxt;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        create_tables(db);
    }

    /**
     * Upgrades from version 4 or later to DB_VERSION change nothing, and create_tables is not run
     * on upgrade, so any new column or table needs its own version check here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DBHelper", "UPGRADING DATABASE FROM " + oldVersion + " TO " + newVersion);

        // Databases older than version 4 get the site_name and device_name columns added
        if (oldVersion < 4) {
            Log.w("DBHelper", "Running migrateAddSiteNameToIncidents");
            migrateAddSiteNameToIncidents(db);
            Log.w("DBHelper", "Finished migrateAddSiteNameToIncidents");
            Log.w("DBHelper", "Running migrateAddDeviceNameToGeneral");
            migrateAddDeviceNameToGeneral(db);
            Log.w("DBHelper", "Finished migrateAddDeviceNameToGeneral");
        }
    }

    /**
     * Migration: Add site_name column to incidents table
     * This migration ensures existing data in incidents table is preserved
     */
    private void migrateAddSiteNameToIncidents(SQLiteDatabase db) {
        try {
            // Try to add the column
            Log.w("DBHelper", "ALTER TABLE " + incidents_table + " ADD COLUMN " + incidents_table_site_name);
            // The added column has no NOT NULL constraint, since SQLite refuses to add a NOT NULL
            // column without a default; rows already present get a NULL site_name.
            db.execSQL("ALTER TABLE " + incidents_table + " ADD COLUMN " + incidents_table_site_name + " TEXT;");
            Log.w("DBHelper", "ALTER TABLE " + incidents_table + " ADD COLUMN " + incidents_table_site_name + " SUCCESS");
        } catch (Exception e) {
            // Column might already exist, ignore the error
            Log.e("DBHelper", "ALTER TABLE " + incidents_table + " ADD COLUMN " + incidents_table_site_name + " FAILED: " + e.getMessage());

        }
    }

    /**
     * Same pattern as the site_name migration: existing general rows get a NULL device_name, which
     * get_general_info and get_all_sites hand back as a null string.
     */
    private void migrateAddDeviceNameToGeneral(SQLiteDatabase db) {
        try {
            Log.w("DBHelper", "ALTER TABLE " + general_info_table + " ADD COLUMN " + general_info_table_device_name);
            db.execSQL("ALTER TABLE " + general_info_table + " ADD COLUMN " + general_info_table_device_name + " TEXT;");
            Log.w("DBHelper", "ALTER TABLE " + general_info_table + " ADD COLUMN " + general_info_table_device_name + " SUCCESS");
        } catch (Exception e) {
            // Column might already exist, ignore the error
            Log.e("DBHelper", "ALTER TABLE " + general_info_table + " ADD COLUMN " + general_info_table_device_name + " FAILED: " + e.getMessage());
        }
    }

    /**
     * Each CREATE runs in its own try block, so a failure on one table (for example when it
     * already exists, since the statements have no IF NOT EXISTS) does not stop the others; errors
     * are dropped without logging.
     */
    public void create_tables(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE_GENERAL_INFO);
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_INCIDENTS);
        } catch (Exception e) {
        }

        try {
            db.execSQL(CREATE_TABLE_INCIDENTS_DETAILS);
        } catch (Exception e) {
        }
    }

    /**
     * Each call appends a row and never replaces one; get_all_sites returns every row, while
     * get_general_info keeps only the last one it reads.
     */
    public void insert_general_info(int device_id, String site_name, String device_name) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(general_info_table_device_id, device_id);
        values.put(general_info_table_site_name, site_name);
        values.put(general_info_table_device_name, device_name);
        // The row id from insert is discarded; a NOT NULL violation such as a null site_name makes
        // insert return -1 rather than throw, so this method returns normally either way.
        database.insert(general_info_table, null, values);
        database.close();
    }

    /**
     * Returns the new local row id, which insert_incident_details takes as its incident_id, or -1
     * when the insert fails, for example on a null name (or a null site_name on a freshly created
     * database).
     */
    public Long insert_incident(incident inc) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(incidents_table_id_on_server, inc.id_on_server);
        values.put(incidents_table_name, inc.name);
        values.put(incidents_table_site_id, inc.site_id);
        values.put(incidents_table_site_name, inc.site_name);
        values.put(incidents_table_type, inc.type);
        Long res = database.insert(incidents_table, null, values);
        database.close();
        return res;
    }

    /**
     * The count query only skips the DELETE when the table is empty; with rows present, the null
     * where clause removes them all. Details rows are left in place, and since AUTOINCREMENT never
     * reuses an id, their incident_id values will match no incident inserted afterwards.
     */
    public void delete_incidents() {
        SQLiteDatabase database = this.getWritableDatabase();
        // count(*) always yields exactly one row, so reading column 0 after moveToFirst needs no
        // empty-cursor check.
        final Cursor cursor = database.rawQuery("select count(*) from " + incidents_table, null);
        cursor.moveToFirst();
        if (!(cursor.getInt(0) == 0)) {
            database.delete(incidents_table, null, null);
        }

        cursor.close();
        database.close();
    }

    /**
     * Same count-then-delete pattern over the details table; removing every row does not reset the
     * AUTOINCREMENT counter, so new detail ids keep rising.
     */
    public void delete_incidents_details() {
        SQLiteDatabase database = this.getWritableDatabase();
        final Cursor cursor = database.rawQuery("select count(*) from " + incidents_details_table, null);
        cursor.moveToFirst();
        if (!(cursor.getInt(0) == 0)) {
            database.delete(incidents_details_table, null, null);
        }

        cursor.close();
        database.close();
    }

    /**
     * The stored incident_id is the given local incident row id. Returns the new row
     * id, or -1 on failure, such as a null phone, name or message.
     */
    public Long insert_incident_details(incidentDetails details, Long incident_id) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // details.incident_id is not used here; only the incident_id argument is stored.
        values.put(incidents_details_table_id_on_server, details.id_on_server);
        values.put(incidents_details_table_incident_id, incident_id);
        values.put(incidents_details_table_name, details.name);
        values.put(incidents_details_table_way, details.way);
        values.put(incidents_details_table_phone, details.phone);
        values.put(incidents_details_table_message, details.message);

        Long res = database.insert(incidents_details_table, null, values);
        database.close();
        return res;
    }

    /**
     * Returns every incident, highest type first; rows of equal type come in no guaranteed order.
     * Columns are read by name through getColumnIndex, so the order of the columns array does not
     * matter.
     */
    public List<incident> get_incidents() {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                incidents_table_id,
                incidents_table_id_on_server,
                incidents_table_name,
                incidents_table_type,
                incidents_table_site_name,
                incidents_table_site_id
        };

        String sortOrder =
                incidents_table_type + " DESC";

        Cursor cs = db.query(
                incidents_table,   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder
        );

        List<incident> list = new ArrayList<incident>();
        if (cs != null) {
            // moveToFirst comes before the count check because the do-while reads the current row
            // before advancing; with zero rows the loop is skipped and an empty list is returned.
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incident o = new incident();
                    o.id = cs.getInt(cs.getColumnIndex(incidents_table_id));
                    o.id_on_server = cs.getInt(cs.getColumnIndex(incidents_table_id_on_server));
                    o.name = cs.getString(cs.getColumnIndex(incidents_table_name));
                    o.type = cs.getInt(cs.getColumnIndex(incidents_table_type));
                    // Rows from a database migrated from below version 4 may hold NULL here,
                    // giving a null site_name.
                    o.site_name = cs.getString(cs.getColumnIndex(incidents_table_site_name));
                    o.site_id = cs.getInt(cs.getColumnIndex(incidents_table_site_id));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();
        return list;
    }

    /**
     * Returns details whose incident_id equals the given local incident id; with use_way true,
     * rows whose way is 0 are left out. Example: rows with way 0, 1 and 2 give three results
     * without use_way and two with it. The returned objects carry no incident_id and no local id.
     */
    public List<incidentDetails> get_incident_details(int incident_id, boolean use_way) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                incidents_details_table_id_on_server,
                incidents_details_table_name,
                incidents_details_table_phone,
                incidents_details_table_way,
                incidents_details_table_message
        };

        Cursor cs;

        // Both branches filter on the local incident id and the second adds way != 0; neither sets
        // an order, so rows come back unsorted.
        if (!use_way) {
            cs = db.query(
                    incidents_details_table,
                    columns,
                    incidents_details_table_incident_id + "=" + incident_id,
                    null,
                    null,
                    null,
                    null
            );
        } else {
            cs = db.query(
                    incidents_details_table,
                    columns,
                    incidents_details_table_incident_id + "=" + incident_id + " AND " + incidents_details_table_way + " != 0",
                    null,
                    null,
                    null,
                    null
            );
        }

        List<incidentDetails> list = new ArrayList<incidentDetails>();
        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incidentDetails o = new incidentDetails();
                    o.id_on_server = cs.getInt(cs.getColumnIndex(incidents_details_table_id_on_server));
                    o.phone = cs.getString(cs.getColumnIndex(incidents_details_table_phone));
                    o.name = cs.getString(cs.getColumnIndex(incidents_details_table_name));
                    o.way = cs.getInt(cs.getColumnIndex(incidents_details_table_way));
                    o.message = cs.getString(cs.getColumnIndex(incidents_details_table_message));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();
        return list;
    }

    /**
     * Reads every general row but overwrites the same object each time, so the last row the cursor
     * yields wins; with rows for device 5 then device 7 inserted in that order, the usual rowid
     * order gives device 7. With no rows the object keeps its default field values.
     */
    public general get_general_info() {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                general_info_table_site_name,
                general_info_table_device_id,
                general_info_table_device_name
        };

        Cursor cs = db.query(
                general_info_table,
                columns,
                null,
                null,
                null,
                null,
                null
        );

        general o = new general();
        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    o.device_id = cs.getInt(cs.getColumnIndex(general_info_table_device_id));
                    o.site_name = cs.getString(cs.getColumnIndex(general_info_table_site_name));
                    o.device_name = cs.getString(cs.getColumnIndex(general_info_table_device_name));
                } while (cs.moveToNext());
            }
            cs.close();
        }
        db.close();
        return o;
    }

    /**
     * Exact, case-sensitive match on name through a bound argument, highest type first; only id,
     * name and type are filled in the returned incidents.
     */
    public List<incident> get_incidents_id_by_name(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                incidents_table_id,
                incidents_table_name,
                incidents_table_type
        };

        // get_sos takes element 0 of this list, so this sort decides which SOS incident it uses.
        String sortOrder =
                incidents_table_type + " DESC";

        Cursor cs = db.query(
                incidents_table,   // The table to query
                columns,             // The array of columns to return (pass null to get all)
                incidents_table_name + "=?",              // The columns for the WHERE clause
                new String[]{String.valueOf(name)},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder
        );

        List<incident> list = new ArrayList<>();

        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incident inc = new incident();
                    inc.id = cs.getInt(cs.getColumnIndex(incidents_table_id));
                    inc.name = cs.getString(cs.getColumnIndex(incidents_table_name));
                    inc.type = cs.getInt(cs.getColumnIndex(incidents_table_type));
                    list.add(inc);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();

        return list;
    }

    /**
     * Only the first incident named "SOS", the one with the highest type after the DESC sort, is
     * used; details of any other SOS incidents are not returned. Example: SOS incidents with type
     * 2 and type 1 yield only the type-2 incident's details. id_on_server is not read, so it keeps
     * its default in each result.
     */
    public List<incidentDetails> get_sos() {
        List<incident> sos_ids = get_incidents_id_by_name("SOS");

        // The name lookup above opens and closes the database itself, so it runs before this
        // method opens its own handle and the two never overlap.
        SQLiteDatabase db = this.getWritableDatabase();
        List<incidentDetails> list = new ArrayList<incidentDetails>();

        // With no SOS incident the handle is still closed before returning the empty list.
        if (sos_ids.size() == 0) {
            db.close();
            return list;
        }

        String[] columns = {
                incidents_details_table_name,
                incidents_details_table_phone,
                incidents_details_table_way,
                incidents_details_table_message,
                incidents_details_table_incident_id //  for marking sos messages as sent
        };

        Cursor cs = db.query(
                incidents_details_table,
                columns,
                incidents_details_table_incident_id + "=" + sos_ids.get(0).id,
                null,
                null,
                null,
                null
        );

        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incidentDetails o = new incidentDetails();
                    o.phone = cs.getString(cs.getColumnIndex(incidents_details_table_phone));
                    o.name = cs.getString(cs.getColumnIndex(incidents_details_table_name));
                    o.way = cs.getInt(cs.getColumnIndex(incidents_details_table_way));
                    o.message = cs.getString(cs.getColumnIndex(incidents_details_table_message));
                    o.incident_id = cs.getInt(cs.getColumnIndex(incidents_details_table_incident_id));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();
        return list;
    }

    /**
     * Same count-then-delete pattern as delete_incidents, clearing all device and site rows.
     */
    public void delete_general_info() {
        SQLiteDatabase database = this.getWritableDatabase();
        final Cursor cursor = database.rawQuery("select count(*) from " + general_info_table, null);
        cursor.moveToFirst();
        if (!(cursor.getInt(0) == 0)) {
            database.delete(general_info_table, null, null);
        }

        cursor.close();
        database.close();
    }

    /**
     * One general object per row, in the cursor's unsorted order; unlike get_general_info, no row
     * is dropped.
     */
    public List<general> get_all_sites() {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                general_info_table_device_id,
                general_info_table_site_name,
                general_info_table_device_name
        };

        Cursor cs = db.query(
                general_info_table,
                columns,
                null,
                null,
                null,
                null,
                null
        );

        List<general> list = new ArrayList<general>();
        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    general o = new general();
                    o.device_id = cs.getInt(cs.getColumnIndex(general_info_table_device_id));
                    o.site_name = cs.getString(cs.getColumnIndex(general_info_table_site_name));
                    o.device_name = cs.getString(cs.getColumnIndex(general_info_table_device_name));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }
        db.close();
        return list;
    }

    /**
     * LIKE makes the match case-insensitive for ASCII letters and treats % and _ in site_name as
     * wildcards, so "Site_1" also matches "SiteX1". Results are sorted highest type first.
     */
    public List<incident> get_incidents_by_site_name(String site_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {
                incidents_table_id,
                incidents_table_id_on_server,
                incidents_table_name,
                incidents_table_type,
                incidents_table_site_name,
                incidents_table_site_id
        };

        String sortOrder =
                incidents_table_type + " DESC";

        Cursor cs = db.query(
                incidents_table,
                columns,
                incidents_table_site_name + " LIKE ?",
                new String[]{site_name},
                null,
                null,
                sortOrder
        );

        List<incident> list = new ArrayList<incident>();
        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incident o = new incident();
                    o.id = cs.getInt(cs.getColumnIndex(incidents_table_id));
                    o.id_on_server = cs.getInt(cs.getColumnIndex(incidents_table_id_on_server));
                    o.name = cs.getString(cs.getColumnIndex(incidents_table_name));
                    o.type = cs.getInt(cs.getColumnIndex(incidents_table_type));
                    o.site_name = cs.getString(cs.getColumnIndex(incidents_table_site_name));
                    o.site_id = cs.getInt(cs.getColumnIndex(incidents_table_site_id));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();
        return list;
    }

    /**
     * Unlike get_sos, this returns details of every SOS incident for the site, and it matches
     * site_name exactly with = rather than LIKE. The incidents id_on_server is aliased to
     * incident_id_on_server so it does not clash with the details column of the same name when
     * read back by name.
     */
    public List<incidentDetails> get_sos_by_site_name(String site_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<incidentDetails> list = new ArrayList<incidentDetails>();

        // Details of the SOS incidents of this site, joined with their incident
        String query = "SELECT " +
                "details." + incidents_details_table_id_on_server + ", " +
                "details." + incidents_details_table_name + ", " +
                "details." + incidents_details_table_phone + ", " +
                "details." + incidents_details_table_way + ", " +
                "details." + incidents_details_table_message + ", " +
                "details." + incidents_details_table_incident_id + ", " +
                "incidents." + incidents_table_id_on_server + " AS incident_id_on_server, " +
                "incidents." + incidents_table_site_id +
                " FROM " + incidents_details_table + " details " +
                "INNER JOIN " + incidents_table + " incidents ON details." + incidents_details_table_incident_id + " = incidents." + incidents_table_id +
                " WHERE incidents." + incidents_table_name + " = 'SOS' " +
                "AND incidents." + incidents_table_site_name + " = ?";

        Cursor cs = db.rawQuery(query, new String[]{site_name});

        if (cs != null) {
            cs.moveToFirst();
            if (cs.getCount() > 0) {
                do {
                    incidentDetails o = new incidentDetails();
                    o.id_on_server = cs.getInt(cs.getColumnIndex(incidents_details_table_id_on_server));
                    o.phone = cs.getString(cs.getColumnIndex(incidents_details_table_phone));
                    o.name = cs.getString(cs.getColumnIndex(incidents_details_table_name));
                    o.way = cs.getInt(cs.getColumnIndex(incidents_details_table_way));
                    o.message = cs.getString(cs.getColumnIndex(incidents_details_table_message));
                    o.incident_id = cs.getInt(cs.getColumnIndex(incidents_details_table_incident_id));
                    // site_id comes from the incidents side of the join; the details row itself
                    // has no site column.
                    o.site_id = cs.getInt(cs.getColumnIndex("site_id"));
                    o.incident_id_on_server = cs.getInt(cs.getColumnIndex("incident_id_on_server"));
                    list.add(o);
                } while (cs.moveToNext());
            }
            cs.close();
        }

        db.close();
        return list;
    }

}
