/*
 * Stores saved proxies in a single SQLite table and maps its rows to and from the nested
 * ProxyModel. Screens create a helper per use. Each query or write method opens the database, does
 * one operation and closes it again, so no connection is held between calls. getSavedProxy feeds
 * the list screen, getProxyById feeds the browser screens, saveProxy is called by the add form and
 * deleteProxyById by the list adapter. Raising DB_VER makes onUpgrade drop and rebuild the table,
 * discarding every saved proxy.
 */
package br.br.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Kept only so the toast can be shown after a delete.
     */
    Context mContext;
    final String DEBUG_TAG = "DB_Helper";
    /**
     * This is the database file name passed to SQLiteOpenHelper; the table itself is named
     * "proxy".
     */
    static final String DB_NAME = "myTable";
    /**
     * Compared with the stored version when the database opens; a higher value triggers onUpgrade.
     */
    static final int DB_VER = 2;
    final String DROP_TABLE = "DROP TABLE IF EXISTS proxy";
    final String TABLE_NAME = "proxy";

    /**
     * Holder for one row. The id comes from the table's autoincrement key and stays 0 in models
     * that were never read back.
     */
    public static class ProxyModel {
        private int proxyId;
        private String proxyName;
        private String proxyIp;
        private String proxyUsername;
        private String proxyPass;
        private int proxyPort;

        /**
         * The argument order is id, ip, port, name, username, pass, which differs from the column
         * order. Passing -1 as id leaves the current id untouched, which the add form uses for
         * models not yet saved.
         */
        public void setAll(int ProxyId, String ProxyIp, int ProxyPort, String ProxyName, String ProxyUsername, String ProxyPass) {
            if (ProxyId != -1) {
                this.proxyId = ProxyId;
            }
            this.proxyName = ProxyName;
            this.proxyIp = ProxyIp;
            this.proxyPort = ProxyPort;
            this.proxyUsername = ProxyUsername;
            this.proxyPass = ProxyPass;
        }

        public int getProxyId() {
            return proxyId;
        }

        public String getProxyName() {
            return proxyName;
        }

        public String getProxyIp() {
            return proxyIp;
        }

        public String getProxyUsername() {
            return proxyUsername;
        }

        public String getProxyPass() {
            return proxyPass;
        }

        public int getProxyPort() {
            return proxyPort;
        }
    }

    public DbHelper(Context context) {
        // SQLiteOpenHelper opens the file lazily: onCreate or onUpgrade run on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context, DB_NAME, null, DB_VER);

        Log.d(DEBUG_TAG, "constructor called");
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(DEBUG_TAG, "onCreate() called");
        // The id is an autoincrement primary key, so inserts that omit it get a new unique id.
        String create = "create table " + TABLE_NAME + " (" +
                "id integer primary key autoincrement," +
                "proxyName text," +
                "proxyIp text," +
                "proxyPort int," +
                "proxyUsername text," +
                "proxyPass text" +
                ");";
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates, so every row is lost on a version bump; onCreate then
        // rebuilds an empty table.
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

    public ArrayList<ProxyModel> getSavedProxy() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads all columns of all rows, in the order SQLite returns them.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        ArrayList<ProxyModel> savedProxyList = new ArrayList<>();
        // On an empty table the list comes back empty, never null.
        if (c.moveToFirst()) {
            // Column indexes are looked up once and reused for every row.
            int id = c.getColumnIndex("id");
            int proxyName = c.getColumnIndex("proxyName");
            int proxyIp = c.getColumnIndex("proxyIp");
            int proxyPort = c.getColumnIndex("proxyPort");
            int proxyUsername = c.getColumnIndex("proxyUsername");
            int proxyPass = c.getColumnIndex("proxyPass");
            do {
                ProxyModel p = new ProxyModel();
                p.setAll(c.getInt(id), c.getString(proxyIp), c.getInt(proxyPort), c.getString(proxyName), c.getString(proxyUsername), c.getString(proxyPass));
                savedProxyList.add(p);
            } while
                    (c.moveToNext());
        } else {
            Log.d(DEBUG_TAG, "0 rows");
        }
        // The cursor is closed before the database it reads from.
        c.close();
        db.close();
        return savedProxyList;
    }

    public void deleteProxyById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as a parameter rather than concatenated into the SQL. The toast confirms
        // even when no row matched.
        db.execSQL("Delete from " + TABLE_NAME + " where id=?", new Object[]{id});
        db.close();
        Toast.makeText(mContext, "Deleted successful id=" + id, Toast.LENGTH_LONG).show();
    }

    public ProxyModel getProxyById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null id becomes the text "null" through String.valueOf and matches no row.
        Cursor c = db.query(TABLE_NAME, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Created before the query, so when no row matches, the caller still gets a model with
        // null strings and a zero port and id.
        ProxyModel p = new ProxyModel();
        if (c.moveToFirst()) {
            int Id = c.getColumnIndex("id");
            int ProxyName = c.getColumnIndex("proxyName");
            int ProxyIp = c.getColumnIndex("proxyIp");
            int ProxyPort = c.getColumnIndex("proxyPort");
            int ProxyUsername = c.getColumnIndex("proxyUsername");
            int ProxyPass = c.getColumnIndex("proxyPass");
            // id is the primary key, so at most one row comes back and the loop copies just that
            // one.
            do {
                p.setAll(c.getInt(Id), c.getString(ProxyIp), c.getInt(ProxyPort), c.getString(ProxyName), c.getString(ProxyUsername), c.getString(ProxyPass));
            } while
                    (c.moveToNext());
        } else {
            Log.d(DEBUG_TAG, "0 rows");
        }
        c.close();
        db.close();
        return p;
    }

    public void saveProxy(ProxyModel proxyModel) {
        ContentValues cv = new ContentValues();
        // The id is not written, so SQLite assigns the next autoincrement value.
        SQLiteDatabase db = this.getWritableDatabase();
        cv.put("proxyName", proxyModel.getProxyName());
        cv.put("proxyIp", proxyModel.getProxyIp());
        cv.put("proxyPort", proxyModel.getProxyPort());
        cv.put("proxyUsername", proxyModel.getProxyUsername());
        cv.put("proxyPass", proxyModel.getProxyPass());
        db.insert(TABLE_NAME, null, cv);
        db.close();
    }
}
