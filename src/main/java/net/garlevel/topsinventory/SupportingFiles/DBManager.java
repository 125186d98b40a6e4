package net.garlevel.topsinventory.SupportingFiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one named database file. Most query methods go through databaseConn, which only connect()
 * sets, so connect() must run before them.
 */
public class DBManager extends SQLiteOpenHelper {
    //  Used to name the Log comments
    private String TAG = this.getClass().getSimpleName();
    // CONSTANTS AND GLOBAL VARIABLES
     private final Context mContext;
     private String DB_PATH;
     private String DATABASE_NAME;

     //THE Main connection to the database for all of the class
    private SQLiteDatabase databaseConn                  = null;

    public DBManager (Context paramContext, String paramDataBaseName){
        // Version 1 with empty onCreate and onUpgrade means the schema comes entirely from the
        // copied asset file.
        super(paramContext, paramDataBaseName, null, 1);
        mContext            = paramContext;
        DATABASE_NAME       = paramDataBaseName;
        // checkDataBase tests this path. connect() opens the same file when given the same name.
        DB_PATH             = mContext.getDatabasePath(DATABASE_NAME).getPath();
        Log.d(TAG, "PATH " + DB_PATH);
    }

    // Creates a empty database on the system and rewrites it with your own database.
    public void createDataBase() throws IOException {
        // An existing file is never re-copied, so a changed asset does not reach installs that
        // already have the database.
        boolean dbExist     = checkDataBase();
        if(dbExist) {
            // Do not do anything inside it is already in place.
        }else{
            // This will create the database wright now and close it.
            this.getReadableDatabase();
                this.close();
                try    {copyDataBase();}
                catch (IOException e)   {throw new Error("Error copying database: ");}
        }
    }

    // Check if the database already exist to avoid re-copying the file each time you open the application.
    public boolean checkDataBase(){
        File dbFile         = new File(DB_PATH);
        return dbFile.exists();
    }

    // Copies your database from your local assets-folder to the just created empty database.
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
        // This database is opened only to learn its file path, and it is closed before raw bytes
        // are written over that file.
        SQLiteOpenHelper myDbHelper = new MySQLiteOpenHelper(mContext,DATABASE_NAME);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();

        //Open the empty db as the output stream
        String myPath = db.getPath();
        db.close();
        Log.d(TAG, "CopyDatabase: " + myPath);

        OutputStream myOutput = new FileOutputStream(myPath);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which stops the loop.
        while ((length = myInput.read(buffer))>0){myOutput.write(buffer, 0, length);}

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {}

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {}

    public int insert(String tablename, HashMap<String, String> list) {
        // insertOrThrow throws on a constraint failure. The return is always 1, not the row id.
        databaseConn.insertOrThrow(tablename, null, createContentValues(list));
        return 1;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return databaseConn.delete(table, whereClause, whereArgs);
    }

    // Method to easy the Database calls.
    public ArrayList<HashMap<String, String>> select(
            boolean distinct, final String table, final String[] columns, final String selection,
                    final String[] selectionArgs, String groupBy,
                    String having, String orderBy, String limit) {

        ArrayList<HashMap<String, String>> MyArr = new ArrayList<HashMap<String, String>>();
        Cursor        cur           = null;
        try {
            // Row maps are keyed by the requested column names, so columns must not be null. Every
            // value comes back as text, and SQL NULL comes back as null.
            cur            = databaseConn.query(distinct, table, columns, selection, selectionArgs, groupBy,
                    having, orderBy, limit);
            int  i         = 0 ;
            // On an empty result the loop runs zero times and an empty list is returned.
            cur.moveToFirst();
            for (i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);

                HashMap<String, String> map = new HashMap<String, String>();
                for (int z = 0; z < columns.length; z++) {
                    map.put(columns[z], cur.getString(z));
                }
                MyArr.add(map);
            }

            return MyArr;
        } finally    {
                      if(cur != null) {
                          cur.close();
                      }
        }

    }

    public int rowCount(String[] paramArguments, String paramQuery){
        // Reads the first column of the first row. The query must return a row, and values above
        // Integer.MAX_VALUE do not survive the cast to int.
        return (int)DatabaseUtils.longForQuery(databaseConn, paramQuery,  paramArguments);
    }

    public void connect(Context context, String dbName) throws SQLiteException, IOException {
        // Opens by name in the app's private database directory. Write-ahead logging is off, so
        // writes stay in the main file.
        databaseConn = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        databaseConn.disableWriteAheadLogging();
    }

    public boolean disConnect() throws SQLException {
        if (databaseConn != null) {
            databaseConn.close();
            // Clearing the field makes a second call a no-op and makes later queries fail until
            // connect() runs again.
            databaseConn = null;
        }
        return true;
    }

    public void beginTransaction() {
        databaseConn.beginTransaction();
    }

    public boolean commit() throws IllegalStateException {
        // This only marks the transaction successful. The changes are written at endTransaction,
        // and without this call they are rolled back there.
        databaseConn.setTransactionSuccessful();
        return true;

    }

    public boolean endTransaction() {
        databaseConn.endTransaction();
        return true;
    }

    public int update(  String table, HashMap<String, String> values,
                        String whereClause, String[] whereArgs) {
        return databaseConn.update(table, createContentValues(values), whereClause, whereArgs);
    }

    public Cursor executeRawQuery(String query, String[] selectionArgs) {
        // The caller owns the returned cursor and must close it.
        return databaseConn.rawQuery(query, selectionArgs);
    }

    // Copies every key/value pair of the map into ContentValues.
    protected ContentValues createContentValues(HashMap<String, String> values) {
        ContentValues cv = new ContentValues();
        Set mSet = values.entrySet();
        Iterator mIterator = mSet.iterator();
        while (mIterator.hasNext()) {
            Map.Entry mEntry = (Map.Entry) mIterator.next();
            // Every value is stored as a string, and a null value throws at toString.
            cv.put(mEntry.getKey().toString(), mEntry.getValue().toString());
        }
        return cv;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Journal mode is set here, before the database is opened, and again in onOpen.
        db.disableWriteAheadLogging();
    }
}
