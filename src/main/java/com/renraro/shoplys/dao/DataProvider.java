/*
 * Gives other app components access to the app's SQLite tables through Android's ContentResolver,
 * with each content URI under the com.renraro.shoplys authority naming one table. A static
 * UriMatcher is built once when the class loads and turns each incoming URI into an integer code.
 * Each of query, insert, update, delete, bulkInsert and getType switches on that code to pick a
 * table name or MIME type. All database access goes through the SQLiteDBHelper created in
 * onCreate, so onCreate must run before any other call. Reads register the URI on the returned
 * cursor and writes call notifyChange on that URI, which lets observing cursors reload.
 */
package com.renraro.shoplys.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Every operation runs on whatever table the URI's match code selects, so supporting a new table
 * means a new code, a new addURI call and a new case in each switch below.
 */
public class DataProvider extends ContentProvider {


    /**
     * Null until onCreate runs; every query and write calls getReadableDatabase or
     * getWritableDatabase on it.
     */
    private SQLiteDBHelper sqLiteDBHelper;
    /**
     * Match codes only label the switch cases. Each must be unique and differ from
     * UriMatcher.NO_MATCH (-1), but the numbers have no link to the URI text or table names.
     */
    private static final int USER_PROFILE_CARD =900;
    private static final int COUPON =100;
    private static final int COUPON_IMAGE =1100;
    private static final int RETAILER_MASTER =200;
    private static final int COUPON_WITH_CATEGORY =110;
    private static final int COUPON_WITH_ID =120;
    private static final int PROFILE_MASTER =400;
    private static final int CONFIG_PARAMETER_MASTER =500;
    private static final int GIVE_A_WAY_MASTER =800;
    private static final int CONTEST_MASTER =850;
    /**
     * Static and shared by every instance, filled once by the static block below.
     */
    private static UriMatcher uriMatcher;
    /**
     * Each builder is bound to one table when the class loads and then reused for the filtered
     * coupon and coupon image queries.
     */
    private static SQLiteQueryBuilder dbQueryBuilderCoupon;
    private static SQLiteQueryBuilder dbQueryBuilderCouponImage;
    private static SQLiteQueryBuilder dbQueryBuilderFavCoupon;

    static {
        dbQueryBuilderCoupon = new SQLiteQueryBuilder();
        dbQueryBuilderCoupon.setTables("shoply_coupon");

        dbQueryBuilderCouponImage = new SQLiteQueryBuilder();
        dbQueryBuilderCouponImage.setTables("shoply_coupon_image");
        // Any URI that no pattern below fits, including the bare authority, matches as NO_MATCH
        // and falls into the default branches, which throw.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs with any other authority never match, whatever their path.
        String authority = "com.renraro.shoplys";
        //Adding different URI Patterns
        //Coupon
        uriMatcher.addURI(authority, "shoply_coupon",COUPON);
        // "*" matches any one path segment and "#" only a segment of digits. Both work only one
        // level under shoply_coupon, so a path such as shoply_coupon/a/b matches nothing.
        uriMatcher.addURI(authority, "shoply_coupon/*",COUPON_WITH_CATEGORY);
        uriMatcher.addURI(authority, "shoply_coupon/#",COUPON_WITH_ID);
        //Coupon Images
        uriMatcher.addURI(authority, "shoply_coupon_image",COUPON_IMAGE);
        //Retailer Master
        uriMatcher.addURI(authority, "shoply_retailer_master",RETAILER_MASTER);
        //Profile Master
        uriMatcher.addURI(authority, "shoply_profile_master",PROFILE_MASTER);
        //Conifg Parameter Master
        uriMatcher.addURI(authority, "shoply_config_parameter_master",CONFIG_PARAMETER_MASTER);
        //User Profile Card
        uriMatcher.addURI(authority, "shoply_user_profile_cards",USER_PROFILE_CARD);
        //GiveAWay
        uriMatcher.addURI(authority, "shoply_giveaway",GIVE_A_WAY_MASTER);
        //Contest
        uriMatcher.addURI(authority, "shoply_contest",CONTEST_MASTER);
    }

    /**
     * Returns the shared matcher itself, so any URI a caller adds to it also changes what this
     * provider accepts.
     */
    public static UriMatcher getUriMatcher(){
        return uriMatcher;
    }
    @Override
    public boolean onCreate() {
        // Returning true tells the framework the provider loaded.
        sqLiteDBHelper = new SQLiteDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here's the switch statement that, given a URI, will determine what kind of request it is,
        // and query the database accordingly.
        Cursor retCursor;
        // For each plain table URI, the caller's projection, selection, arguments and sort order
        // pass straight to that table. Grouping and having are always null.
        switch (uriMatcher.match(uri)) {
            //Coupon
            case COUPON: {
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_coupon"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case COUPON_WITH_CATEGORY: {
                // The caller's selection and selectionArgs are dropped here, because the filter
                // comes from the URI instead.
                retCursor = getCouponByCouponCategory(uri, projection, sortOrder);
                break;
            }
            case COUPON_WITH_ID: {
                // parseId reads the last path segment as a number; for a URI ending in /5 it
                // returns 5, and the query becomes "_id = ?" with {"5"}. The caller's own
                // selection is ignored.
                long id = ContentUris.parseId(uri);
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_coupon"
                        ,projection
                        ,"_id = ?"
                        ,new String[]{String.valueOf(id)}
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            //Coupon image
            case COUPON_IMAGE: {
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_coupon_image"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }

            case RETAILER_MASTER: {
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_retailer_master"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case PROFILE_MASTER:{
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_profile_master"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case USER_PROFILE_CARD:{
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_user_profile_card"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case CONFIG_PARAMETER_MASTER:{
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_config_parameter_master"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case GIVE_A_WAY_MASTER:{
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_giveaway"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            case CONTEST_MASTER:{
                retCursor = sqLiteDBHelper.getReadableDatabase().query("shoply_contest"
                        ,projection
                        ,selection
                        ,selectionArgs
                        ,null
                        ,null
                        ,sortOrder);
                break;
            }
            default:
                // An unknown URI throws instead of returning null, so callers never receive a null
                // cursor from an unmatched path.
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // Registers the cursor to observe this URI. A later notifyChange on the same URI from
        // insert, update, delete or bulkInsert tells its observers that the data changed.
        if (retCursor != null) {
            retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return retCursor;
    }


    /**
     * Builds the clause "tagID = ?" and binds the tag taken from the URI as its only argument, so
     * the value is never spliced into the SQL. For example, if the helper returns "food", the
     * query runs WHERE tagID = ? with {"food"}.
     */
    private Cursor getCouponByCouponCategory(Uri uri, String[] projection, String sortOrder) {
        String tagId = DataContract.CouponEntry.getCouponTagFromUri(uri);
        // Logs the extracted tag on every category query.
        Log.d("DataProvider","tagId "+tagId);
        String selectCondition = "tagID";
        String[] selectConditionArg = { tagId };
        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append(selectCondition);
        selectQuery.append(" = ?");
        return dbQueryBuilderCoupon.query(
                sqLiteDBHelper.getReadableDatabase()
                , projection
                ,selectQuery.toString()
                , selectConditionArg
                , null
                , null
                , sortOrder
        );
    }
    /**
     * Same pattern as the tag lookup, but on shoply_coupon_image filtered by coupon_id, with the
     * value taken from the URI through the CouponImageEntry helper.
     */
    private Cursor getCouponImageByCouponId(Uri uri, String[] projection, String sortOrder) {
        String couponCategory = DataContract.CouponImageEntry.getCouponImageCategoryFromUri(uri);
        String selectCondition = "coupon_id";
        String[] selectConditionArg = new String[] { couponCategory };

        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append(selectCondition);
        selectQuery.append(" = ?");

        return dbQueryBuilderCouponImage.query(
                sqLiteDBHelper.getReadableDatabase()
                , projection
                ,selectQuery.toString()
                , selectConditionArg
                , null
                , null
                , sortOrder
        );
    }

    @Override
    public String getType(Uri uri) {
        // Maps each code to a MIME type: "dir" for URIs that can return many rows and "item" for a
        // single row.
        final int match = uriMatcher.match(uri);

        switch(match){
            case COUPON: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_coupon";
            }
            case COUPON_IMAGE: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_coupon_image";
            }
            // A category URI can match many coupons, so it shares the directory type of the whole
            // coupon table.
            case COUPON_WITH_CATEGORY: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_coupon";
            }
            // An id URI addresses one row, hence the single-item type.
            case COUPON_WITH_ID: {
                return "vnd.android.cursor.item/com.renraro.shoplys/shoply_coupon";
            }
            case PROFILE_MASTER: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_profile_master";
            }
            case USER_PROFILE_CARD: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_user_profile_cards";
            }
            case CONFIG_PARAMETER_MASTER: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_config_parameter_master";
            }
            case RETAILER_MASTER:{
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_retailer_master";
            }
            case CONTEST_MASTER: {
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_contest";
            }
            case GIVE_A_WAY_MASTER:{
                return "vnd.android.cursor.dir/com.renraro.shoplys/shoply_giveaway";
            }
            // Unmatched URIs throw rather than returning null.
            default:{
                throw new UnsupportedOperationException("Unknown uri : " + uri);
            }
        }
    }
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // A writable handle is needed because every case here inserts a row.
        final SQLiteDatabase db = sqLiteDBHelper.getWritableDatabase();
        Uri returnUri;
        long _id;
        switch (uriMatcher.match(uri)) {
            case COUPON:{
                 // SQLiteDatabase.insert reports failure by returning -1 instead of throwing. This
                 // check turns any non-positive id into an SQLException, so notifyChange below is
                 // skipped and the caller sees the error. On success, the returned URI is built by
                 // DataContract from the new row id.
                 _id=db.insert("shoply_coupon",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.CouponEntry.buildShoplyCouponUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case RETAILER_MASTER:{
                _id=db.insert("shoply_retailer_master",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.RetailerMasterEntry.buildShoplyRetailerMasterUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case PROFILE_MASTER:{
                _id=db.insert("shoply_profile_master",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.ProfileMasterEntry.buildShoplyProfileMasterUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case CONFIG_PARAMETER_MASTER:{
                _id=db.insert("shoply_config_parameter_master",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.ConfigParameterMasterEntry.buildShoplyConfigParameterMasterUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case GIVE_A_WAY_MASTER:{
                _id=db.insert("shoply_giveaway",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.GiveAway.buildShoplyGiveAwayUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case CONTEST_MASTER:{
                _id=db.insert("shoply_contest",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.Contest.buildShoplyContestUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case USER_PROFILE_CARD:{
                _id=db.insert("shoply_user_profile_card",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.UserProfileCardEntry.buildShoplyUserProfileCardUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case COUPON_IMAGE:{
                _id=db.insert("shoply_coupon_image",null,contentValues);
                if (_id > 0)
                    returnUri = DataContract.CouponImageEntry.buildShoplyCouponImageUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            // Category and id coupon URIs also land here, so inserts are accepted only on
            // table-level URIs.
            default:{
                throw new UnsupportedOperationException("Unknown uri : " + uri);
            }
        }
        // Notifies on the URI that was passed in, not on the returned row URI. This point is
        // reached only after a successful insert, because every failure throws first.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The caller's selection and arguments pass through unchanged. A null selection deletes
        // every row in the matched table, and the count returned is the number removed.
        final SQLiteDatabase database = sqLiteDBHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int affectedRow;
        switch(match){
            case COUPON:{
                affectedRow = database.delete("shoply_coupon",selection,selectionArgs);
                break;
            }
            case COUPON_IMAGE:{
                affectedRow = database.delete("shoply_coupon_image",selection,selectionArgs);
                break;
            }
            case RETAILER_MASTER:{
                affectedRow = database.delete("shoply_retailer_master",selection,selectionArgs);
                break;
            }
            case PROFILE_MASTER:{
                affectedRow = database.delete("shoply_profile_master",selection,selectionArgs);
                break;
            }
            case CONFIG_PARAMETER_MASTER:{
                affectedRow = database.delete("shoply_config_parameter_master",selection,selectionArgs);
                break;
            }
            case GIVE_A_WAY_MASTER:{
                affectedRow = database.delete("shoply_giveaway",selection,selectionArgs);
                break;
            }
            case CONTEST_MASTER:{
                affectedRow = database.delete("shoply_contest",selection,selectionArgs);
                break;
            }
            case USER_PROFILE_CARD:{
                affectedRow = database.delete("shoply_user_profile_card",selection,selectionArgs);
                break;
            }

            // Category and id URIs are rejected for deletes, so a single coupon is deleted through
            // the table URI with an _id selection.
            default:{
                throw new UnsupportedOperationException("Unknown uri : " + uri);
            }
        }

        // Notifies only when at least one row was removed, so a delete that matched nothing does
        // not make observers reload.
        if (affectedRow>0)
            getContext().getContentResolver().notifyChange(uri, null);

        return affectedRow;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // As with delete, a null selection updates every row of the matched table with the given
        // values.
        final SQLiteDatabase database = sqLiteDBHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int affectedRow;
        switch(match){
            case COUPON:{
                affectedRow = database.update("shoply_coupon",contentValues,selection,selectionArgs);
                break;
            }
            case COUPON_IMAGE:{
                affectedRow = database.update("shoply_coupon_image",contentValues,selection,selectionArgs);
                break;
            }
            case RETAILER_MASTER:{
                affectedRow = database.update("shoply_retailer_master",contentValues,selection,selectionArgs);
                break;
            }
            case PROFILE_MASTER:{
                affectedRow = database.update("shoply_profile_master",contentValues,selection,selectionArgs);
                break;
            }
            case CONFIG_PARAMETER_MASTER:{
                affectedRow = database.update("shoply_config_parameter_master",contentValues,selection,selectionArgs);
                break;
            }
            case GIVE_A_WAY_MASTER:{
                affectedRow = database.update("shoply_giveaway",contentValues,selection,selectionArgs);
                break;
            }
            case CONTEST_MASTER:{
                affectedRow = database.update("shoply_contest",contentValues,selection,selectionArgs);
                break;
            }
            case USER_PROFILE_CARD:{
                affectedRow = database.update("shoply_user_profile_card",contentValues,selection,selectionArgs);
                break;
            }
            // Category and id URIs are rejected for updates as well.
            default:{
                throw new UnsupportedOperationException("Unknown uri : " + uri);
            }
        }

        // Observers are told only when at least one row actually changed.
        if (affectedRow>0)
            getContext().getContentResolver().notifyChange(uri, null);

        return affectedRow;
    }
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = sqLiteDBHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);
        // Counts only the rows that were actually inserted, so it can be lower than values.length.
        int returnCount=0;
        switch (match) {
            case COUPON: {
                // One transaction covers the whole batch, so the rows commit together instead of
                // in one implicit transaction per insert. If an exception escapes the loop,
                // setTransactionSuccessful is skipped, and endTransaction in the finally block
                // rolls back every row inserted so far.
                db.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        // A rejected row makes insert return -1 without throwing, so that row is
                        // skipped while the rest still commit. For example, with 10 values and 2
                        // rejected, 8 rows commit and 8 is returned.
                        long _id = db.insert("shoply_coupon", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                // Notifies once per batch, after the transaction has ended, even when returnCount
                // is 0.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // Each remaining case repeats the COUPON pattern with its own table, so any change to
            // the transaction or counting logic must be copied into every case.
            case RETAILER_MASTER: {
                db.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_retailer_master", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }

            case PROFILE_MASTER: {
                db.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_profile_master", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case CONFIG_PARAMETER_MASTER: {
                db.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_config_parameter_master", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // The table name here must match the one used for this code in query, insert, update
            // and delete.
            case USER_PROFILE_CARD: {
                db.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_user_profile_card", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case GIVE_A_WAY_MASTER: {
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_giveaway", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case CONTEST_MASTER: {
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_contest", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // Coupon images follow the same batch pattern as the tables above.
            case COUPON_IMAGE: {
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("shoply_coupon_image", null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            default:
                // The base implementation calls insert once per value. For unmatched, category or
                // id URIs, insert throws on the first value, while an empty array returns 0
                // without error.
                return super.bulkInsert(uri, values);
        }
        // Reached only from the matched cases. The base implementation's count is returned
        // directly by the default branch above.
        return returnCount;
    }

}
