/*
 * Keeps one local profile row in an SQLite table named personal inside enkor.db, at schema version
 * 1. Every reader and updater targets the row whose sl is 1, and both the insert and the full
 * update write sl as 1, so the table is treated as holding a single profile. Getters return one
 * column of that row, or an empty string when no row exists; delPerson and logout delete every
 * row. Passwords pass through hash before they are written, so the stored pass value is a salted
 * PBKDF2 digest.
 */
package com.tordaria.enkor.utilhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DBController extends SQLiteOpenHelper {

    /**
     * Both values are computed once, when an instance is built, from the device clock and default
     * locale, and they do not change for the life of that instance.
     */
    String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    public DBController(Context context) {
        super(context, "enkor.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        String query;

        // The table has no primary key or uniqueness constraint. Keeping a single sl 1 row
        // therefore depends on which write methods callers use.
        query = "CREATE TABLE IF NOT EXISTS personal ( sl             DOUBLE, " +
                                                    "username       TEXT, " +
                                                    "name           TEXT, " +
                                                    "mob            TEXT, " +
                                                    "email          TEXT, " +
                                                    "pass           TEXT, " +
                                                    "devid          TEXT, " +
                                                    "lvl            TEXT, " +
                                                    "stat           TEXT, " +
                                                    "ext1           TEXT, " +
                                                    "ext2           TEXT, " +
                                                    "ext3           TEXT)";

        database.execSQL(query);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Any version change drops the table and recreates it empty, so the stored profile does
        // not survive an upgrade.
        database.execSQL("DROP TABLE IF EXISTS personal");
        onCreate(database);
    }

    /**
     * Adds a new row with sl fixed at 1 and does not check for an existing row. updatePersonal is
     * the method that rewrites an existing sl 1 row instead.
     */
    public void insertPersonal(String username, String name, String mob,String email, String pass, String lvl, String stat, String devid) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sl", 1);
        values.put("username", username);
        values.put("name", name);
        values.put("mob", mob);
        values.put("email", email);
        values.put("pass", hash(pass));
        values.put("stat", stat);
        values.put("devid", devid);
        values.put("lvl", lvl);
        database.insert("personal", null, values);
        database.close();
    }

    /**
     * Overwrites every column of the sl 1 row and rehashes the password with a new salt. If no
     * such row exists, the update matches nothing and nothing is written.
     */
    public void updatePersonal(String username, String name, String mob,String email, String pass, String lvl, String stat,String devid) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sl", 1);
        values.put("username", username);
        values.put("name", name);
        values.put("mob", mob);
        values.put("email", email);
        values.put("pass", hash(pass));
        values.put("stat", stat);
        values.put("devid", devid);
        values.put("lvl", lvl);
        database.update("personal", values, "sl=1", null);
        database.close();
    }

    /**
     * Returns true when at least one row has sl equal to id. The messaging service calls it with
     * "1" to check whether a profile is stored.
     */
    public boolean isPersonExists(String id) {
        boolean status ;
        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor cursor = myDB.rawQuery("Select sl from personal where sl=?",new String[]{id});
        if (cursor.getCount() == 0){
            status = false;
            cursor.close();myDB.close();
        }else{
            status = true;
            cursor.close();myDB.close();
        }
        return status;
    }

    public void delPerson(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        myDB.execSQL("delete from personal");
        myDB.close();
    }

    /**
     * Returns the stored salt:hash string, never the plain password, or an empty string when there
     * is no profile row.
     */
    public String getPersonPass(){

        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select pass from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }
    }

    /**
     * Reads the first row with sl 1. A missing row gives an empty string, but a row whose email
     * column is NULL makes getString return null.
     */
    public String getPersonEmail(){

        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select email from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else {
            res.close();
            myDB.close();
            return "";
        }

    }

    public String getPersonName(){

        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select name from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }

    }

    public String getPersonUsername(){

        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select username from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }

    }

    public String getPersonMobile(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select mob from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }
    }

    public String getPersonStat(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select stat from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }
    }

    public String getPersonLvl(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select lvl from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }
    }

    /**
     * Has the same effect as delPerson: every row is removed, so all getters return an empty
     * string afterwards.
     */
    public void logout(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        myDB.execSQL("delete from personal");
        myDB.close();
    }

    /**
     * The value is whatever devid was last written through insertPersonal, updatePersonal or
     * updateDevId. It is null if a null was stored there.
     */
    public String getPersonDevId(){
        SQLiteDatabase myDB = this.getWritableDatabase();
        Cursor res = myDB.rawQuery("Select devid from personal where sl=1",null);

        if(res.moveToFirst()){
            String value = res.getString(0);
            res.close();
            return value;
        }else{
            res.close();
            myDB.close();
            return "";
        }
    }

    /**
     * Only checks that a row with sl 1 exists, so it returns true even when that row's devid
     * column is NULL.
     */
    public boolean isDevIdExists(){
        boolean status;
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("Select devid from personal where sl="+1,null);
        if (cursor.getCount() == 0){
            status = false;
            cursor.close();database.close();
        }else{
            status = true;
            cursor.close();database.close();
        }
        return status;
    }

    /**
     * Changes only devid on the sl 1 row and leaves the password hash untouched. With no row,
     * nothing is written.
     */
    public void updateDevId(String devId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("devid", devId);
        database.update("personal", values, "sl=1", null);
        database.close();
    }

    /**
     * Changes only name on the sl 1 row and is a no-op when the table is empty.
     */
    public void updatePersonName(String name) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.update("personal", values, "sl=1", null);
        database.close();
    }

    /** The password as "salt:hash" (PBKDF2, Base64), so that no plain password is kept on the device. */
    private static String hash(String pass) {
        try {
            // A fresh 16-byte salt on every call means the same password hashes to a different
            // string each time. Checking a password therefore means deriving again with the salt
            // stored before the colon.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // Runs 10000 iterations of HMAC-SHA1 and asks for a 256-bit result, which is 32 bytes
            // of key material.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
            // Base64 without line breaks turns the 16 salt bytes into 24 characters and the 32 key
            // bytes into 44, so a stored value is 69 characters including the colon.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Reached only if the platform lacks this key factory or rejects the key spec. The
            // unchecked exception leaves insertPersonal or updatePersonal before the row is
            // written.
            throw new IllegalStateException(e);
        }
    }

}
