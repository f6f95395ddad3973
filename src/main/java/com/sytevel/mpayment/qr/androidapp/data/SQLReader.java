/*
 * Manages the app's local SQLite database through Android's SQLiteOpenHelper. It creates the
 * Statistics, Receivers, Receipts and Accounts tables, and offers thin wrappers for raw queries,
 * inserts, updates and deletes that open the readable or writable database on each call. When the
 * stored version is lower than DATABASE_VERSION, onUpgrade walks through every intermediate
 * version and applies that version's step. Most steps rebuild a table through updateTable, which
 * renames it, lets onCreate recreate it from the current CREATE statement, and copies back the
 * columns both schemas share. runQuery(String) flattens a cursor into an SQLResult of strings.
 */
package com.sytevel.mpayment.qr.androidapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLReader extends SQLiteOpenHelper
{
    private static final Logger logger = Logger.getLogger(SQLReader.class);

    // Database Version
    private static final int DATABASE_VERSION = 11;


    /**
     * Every CREATE statement uses IF NOT EXISTS, so onCreate can run again during upgrades and
     * only creates tables that are absent, such as one just renamed to temp_.
     */
    private static final String STAT_DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS Statistics (request_sequence INTEGER PRIMARY KEY, " +
                    "timestamp INTEGER ," +
                    "id VARCHAR , duration INTEGER , invoice_reference VARCHAR , qr_code VARCHAR, ers_reference VARCHAR)";
    private static final String RECEIVER_DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS Receivers ( _id INTEGER PRIMARY KEY, " +
                    "timestamp INTEGER , receiver_name VARCHAR ,msisdn VARCHAR )";

    private static final String RECEIPTS_DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS Receipts ( _id INTEGER PRIMARY KEY, amount_currency VARCHAR, amount_value VARCHAR, " +
                    "ers_reference VARCHAR, invoice_reference VARCHAR, issuer_name VARCHAR, payer_name VARCHAR, payment_date DATETIME," +
                    " receiver_name VARCHAR, transaction_type VARCHAR, payer_id VARCHAR, account_id VARCHAR," +
                    " isReceived INTEGER DEFAULT 0, account_type_id VARCHAR, detail_html VARCHAR, receipt_uri VARCHAR )";

    private static final String ACCOUNT_DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS Accounts ( _id INTEGER PRIMARY KEY, account_holder_id VARCHAR, account_type_id VARCHAR, " +
                    "account_id VARCHAR, account_name VARCHAR, account_status VARCHAR, balance VARCHAR, currency VARCHAR, " +
                    "logo_uri VARCHAR, paymentAllowed INTEGER DEFAULT 0, receiveAllowed INTEGER DEFAULT 0, currentReceiveAccount INTEGER DEFAULT 0, " +
                    "state INTEGER DEFAULT 0, account_description VARCHAR, isRemovable INTEGER DEFAULT 0, p2pDecimals INTEGER DEFAULT 0, " +
                    "p2pAllowed INTEGER DEFAULT 0, p2pTransferMinAmount DOUBLE DEFAULT 0, p2pTransferMaxAmount DOUBLE DEFAULT 0, " +
                    "p2pPeriodType VARCHAR, p2pPeriodMaxAmount DOUBLE DEFAULT 0, informationUri VARCHAR )";


    public SQLReader(Context context)
    {
        // The database file name comes from a string resource, so all instances built with the
        // same resources open one shared file.
        super(context, context.getString(R.string.db_name), null, DATABASE_VERSION);
    }

    public Cursor runQuery(String query, String[] selectionArgs)
    {
        return this.getReadableDatabase().rawQuery(query, selectionArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return this.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Tries an update first and inserts only when no row matched the where clause. Returns true if
     * the update touched at least one row or the insert returned a row id. The insert reuses the
     * same values, so they need to carry the key columns the where clause matches on.
     */
    public boolean insertOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        boolean result = false;

        if (this.update(table, values, whereClause, whereArgs) > 0)
            result = true;
        else
        {
            // SQLiteDatabase.insert returns -1 when the insert fails, so any row id of 0 or more
            // counts as success.
            if (this.insert(table, null, values) > -1)
                result = true;
        }

        return result;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return this.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        return this.getWritableDatabase().insert(table, nullColumnHack, values);
    }

    /**
     * Reads every row of the result into memory as strings, column by column in cursor order. SQL
     * NULL becomes the literal text "NULL", so it reads the same as a stored "NULL" string. An
     * empty result gives an SQLResult whose count() is 0.
     */
    public SQLResult runQuery(String query)
    {
        SQLResult sqlQueryResult = new SQLResult();
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false)
        {
            sqlQueryResult.addRow();

            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                // getString returns numeric columns in their text form; for example, an INTEGER 42
                // reads as "42".
                String field = cursor.getString(i);

                if (field != null)
                    sqlQueryResult.addField(field);
                else
                    sqlQueryResult.addField("NULL");
            }

            cursor.moveToNext();
        }
        cursor.close();

        return sqlQueryResult;
    }

    public void executeQuery(String query)
    {
        this.getWritableDatabase().execSQL(query);
    }


    /**
     * Called when the database file has no version yet. Upgrade steps also call it to recreate
     * tables that were dropped or renamed.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create tables
        createTableInDB(db);
    }

    private void createTableInDB(SQLiteDatabase db)
    {
        db.execSQL(STAT_DATABASE_CREATE);
        db.execSQL(RECEIVER_DATABASE_CREATE);
        db.execSQL(RECEIPTS_DATABASE_CREATE);
        db.execSQL(ACCOUNT_DATABASE_CREATE);
    }

    /**
     * Copies an asset byte by byte into the app's private files directory under the same name,
     * syncing to disk before closing. Any failure is logged as a warning and not rethrown.
     */
    @Deprecated
    private void createTableInDB(Context context, String assetFileName)
    {
        try
        {
            InputStream in = context.getAssets().open(assetFileName, AssetManager.ACCESS_UNKNOWN);
            FileOutputStream out = context.openFileOutput(assetFileName, Context.MODE_PRIVATE);
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            out.flush();
            out.getFD().sync();
            out.close();
            in.close();
        }
        catch (Exception ex)
        {
            logger.warn("Exception: " + ex);
        }
    }


    /**
     * Applies one step per version, in order, from oldVersion + 1 up to newVersion, so a device
     * several versions behind replays every step. For example, going from 7 to 11 runs steps 8, 9,
     * 10 and 11, rebuilding Accounts four times.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        logger.debug("OnUpgrade, oldversion: " + oldVersion + ", new version: " + newVersion);
        String upgradeQuery;
        for (int i = oldVersion + 1; i <= newVersion; i++)
        {
            switch (i)
            {
                case 2:
                {
                    logger.debug("Upgrade path 1->2");
                    break;
                }
                case 3:
                {
                    logger.debug("Upgrade path 2->3");
                    break;
                }
                // Drops and recreates all four tables, so an upgrade that passes through version 4
                // loses every stored row. Later steps then run against the fresh schema.
                case 4:
                {
                    logger.debug("Upgrade path 3->4");

                    db.execSQL("DROP TABLE IF EXISTS Statistics");
                    db.execSQL("DROP TABLE IF EXISTS Receipts");
                    db.execSQL("DROP TABLE IF EXISTS Receivers");
                    db.execSQL("DROP TABLE IF EXISTS Accounts");

                    onCreate(db);
                    break;
                }
                case 5:
                {
                    logger.debug("Upgrade path 4->5");

                    upgradeToVersionFive(db);
                    break;
                }
                case 6:
                {
                    logger.debug("Upgrade path 5->6");
                    updateTable(db, "Accounts");
                    break;
                }
                case 7:
                {
                    logger.debug("Upgrade path 6->7");
                    // Clears all statistics rows but keeps the table itself.
                    upgradeQuery = "DELETE FROM Statistics;";
                    db.execSQL(upgradeQuery);

                    break;
                }
                case 8:
                {
                    logger.debug("Upgrade path 7->8");
                    updateTable(db, "Accounts");
                    break;
                }
                case 9:
                {
                    logger.debug("Upgrade path 8->9");
                    updateTable(db, "Accounts");
                    break;
                }
                case 10:
                {
                    logger.debug("Upgrade path 9->10 ");
                    updateTable(db, "Accounts");
                    break;
                }
                case 11:
                {
                    logger.debug("Upgrade path 10->11 ");
                    updateTable(db, "Accounts");
                    break;
                }
                // Reached for any step without a case, including a newVersion above 11. That step
                // is only logged and otherwise skipped.
                default:
                {
                    logger.error("Unknown upgrade path start: " + oldVersion + " path end: " + newVersion + " step:" + i);
                    break;
                }
            }
        }


    }

    public void upgradeToVersionFive(SQLiteDatabase db)
    {
        updateTable(db, "Receipts");
        updateTable(db, "Accounts");
    }


    /**
     * Rebuilds a table so it matches the current CREATE statement while keeping the data in
     * columns present in both schemas. For example, if the old Accounts lacks informationUri, that
     * column is left out of the copy and gets its default or NULL. A column absent from the new
     * schema disappears with the temp table.
     */
    public void updateTable(SQLiteDatabase db, String tableName)
    {
        // Groups the rename, create, copy and drop so they are committed together once
        // setTransactionSuccessful is reached.
        db.beginTransaction();

        String dummyQuery;

        //get column names
        List<String> columns = getColumns(db, tableName);

        //backup table
        dummyQuery = "ALTER table " + tableName + " RENAME TO temp_" + tableName;
        // The rename frees the original name, so the CREATE IF NOT EXISTS in onCreate builds this
        // table anew while leaving the other, still existing tables untouched.
        db.execSQL(dummyQuery);

        //creating table with new structure
        onCreate(db);

        //keep only the columns present in both old and new structure
        columns.retainAll(getColumns(db, tableName));

        //restore data
        String cols = join(columns, ",");
        // The same ordered column list is used on both sides, so each value lands in its matching
        // column. For example, columns [_id, balance] give INSERT INTO Accounts (_id,balance)
        // SELECT _id,balance from temp_Accounts.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", tableName, cols, cols, tableName));

        //remove table backup
        dummyQuery = "DROP TABLE temp_" + tableName;
        db.execSQL(dummyQuery);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads column names from a one-row query, which reports columns even for an empty table.
     * Returns a mutable list so callers can call retainAll on it, or null if the query throws,
     * such as for a missing table.
     */
    public static List<String> getColumns(SQLiteDatabase db, String tableName)
    {
        List<String> ar = null;
        Cursor c = null;
        try
        {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null)
            {
                ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        }
        catch (Exception e)
        {
            return ar;
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return ar;
    }

    /**
     * Join a list of strings.
     */

    public static String join(List<String> list, String delim)
    {

        StringBuilder buf = new StringBuilder();
        int num = list.size();
        for (int i = 0; i < num; i++)
        {
            // Puts the delimiter before every element except the first. For example, [a, b, c]
            // with "," gives "a,b,c", and an empty list gives an empty string.
            if (i != 0)
                buf.append(delim);
            buf.append(list.get(i));
        }
        return buf.toString();
    }


}
