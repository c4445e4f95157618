/*
 * Creates, upgrades and shares the app's local SQLite database "shoply.db" through Android's
 * SQLiteOpenHelper. A fresh install runs onCreate, which builds the full current schema: coupon,
 * coupon image, profile, card, retailer, config, giveaway and contest tables. An existing database
 * at a lower version runs onUpgrade, which steps through every version after the stored one and
 * applies the changes tied to steps 32 and 35. getInstance keeps one helper built on the
 * application context, and openDatabase and closeDataBase act on that static instance rather than
 * on the object they are called on, so getInstance must have run first.
 */
package com.renraro.shoplys.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.utils.ShoplyBaseException;

public class SQLiteDBHelper extends SQLiteOpenHelper {
	//Data Members
	public static final String SHOPLY_DB_NAME				= "shoply.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion on the next open, so a schema change needs both an onCreate change and a matching
	 * case in onUpgrade.
	 */
	private static final int SHOPLY_DB_VERSION				=	36;
	
	/**
	 * Set lazily by getInstance and shared by openDatabase and closeDataBase.
	 */
	private static SQLiteDBHelper instance					= null;
	
	/**
	 * Used by onCreate for fresh installs and by upgrade step 35, so both paths end with the same
	 * giveaway table.
	 */
	final String SQL_CREATE_GIVEAWAY = "CREATE TABLE shoply_giveaway (" + 
			"_id INTEGER PRIMARY KEY, " + 
			"angelMessage TEXT , " +
			"claimCount TEXT , " +
			"devilMessage TEXT , " +
			"endDatetime TEXT , " +
			"giveAwayId TEXT , " +
			"giveAwayStatus TEXT, "+
			"interstitialImage TEXT,  "+
			"maxLimit TEXT,  "+
			"publishedDatetime TEXT,  "+
			"retailerId TEXT,  "+
			"startDatetime TEXT  " +
			");";
	/**
	 * Run only by upgrade step 32, because onCreate already declares both of these coupon columns
	 * and adding them again would fail.
	 */
	final String SQL_ALTER_COLOUM_TPCLICKPIXEL_COUPON_TABLE  = "ALTER TABLE shoply_coupon ADD COLUMN tpClickPixel TEXT ";
	final String SQL_ALTER_COLOUM_SZUSERACURL_COUPON_TABLE  = "ALTER TABLE shoply_coupon ADD COLUMN szUserAcURL TEXT ";
	/**
	 * Like the giveaway statement, shared by onCreate and upgrade step 35.
	 */
	final String SQL_CREATE_CONTEST = "CREATE TABLE shoply_contest (" +
			"_id INTEGER PRIMARY KEY, " + 
			"contestID TEXT , " +
			"title TEXT , " +
			"description TEXT , " +
			"contestStatus TEXT , " +
			"startDatetime TEXT , " +
			"endDatetime TEXT , " +
			"publishedDatetime TEXT, "+
			"rules TEXT,  "+
			"bannerImage TEXT,  "+
			"link TEXT,  "+
			"linkButtonText TEXT,  "+
			"overviewButtonTex TEXT,  "+
			"overviewHeaderText TEXT  " +
			");";
	public SQLiteDBHelper(Context context) {
		super(context, SHOPLY_DB_NAME, null, SHOPLY_DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqlDB) {
		sqlDB.execSQL("CREATE TABLE shoply_coupon (" +
				"_id INTEGER PRIMARY KEY, " + 
				"couponID TEXT , " +
				"onlineFlag INTEGER , " +
				"onlineCode TEXT , " +
				"title TEXT , " +
				"couponDescription TEXT , " +
				"category TEXT , " +
				"subCategory TEXT , " +
				"couponStatus INTEGER , " +
				"disclaimer TEXT , " +
				"instoreCode TEXT , " +
				"instoreFlag INTEGER , " +
				"tagID INTEGER , " +
				"discount TEXT , " +
				"modifiedDatetime TEXT , " +
				"startDatetime TEXT , " +
				"expiryDatetime TEXT , " +
				"retailerID TEXT , " +
				"retailerName TEXT , " +
				"retailer_coupon_website TEXT , " +
				"retailer_coupon_image TEXT , " +
				"isSnapCoupon TEXT , " +
				"isStarCoupon TEXT , " +
				"searchTag TEXT , " +
				"publishedDatetime TEXT , " +
				"starredDatetime TEXT , " +
				"szImprPixel TEXT , " +
				"szClickPixel TEXT , " +
				"szECPCUntil TEXT , " +
				"szECPC TEXT , " +
				"szCouponLink TEXT , " +
				"tpClickPixel TEXT , " +
				"szUserAcURL TEXT " +
				");");
		
		sqlDB.execSQL("CREATE TABLE shoply_coupon_image (" + 
				"_id INTEGER PRIMARY KEY, " + 
				"coupon_id TEXT , " + 
				"coupon_image TEXT , " + 
				"FOREIGN KEY (coupon_id) REFERENCES " +
				"shoply_coupon (couponID) " + 
				");");
		
		// ON CONFLICT REPLACE makes an insert with an existing profileID delete the old row and
		// insert the new one, so a save acts as an upsert keyed by profileID.
		sqlDB.execSQL("CREATE TABLE shoply_profile_master (" +
				"_id INTEGER PRIMARY KEY, " +
				"appVersion TEXT , " +
				"avaterVersion TEXT , " +
				"connectBeacon TEXT , " +
				"currentCity TEXT, " +
				"dailyHotDeal TEXT, " +
				"dateOfBirth TEXT, " +
				"deviceId TEXT, " +
				"deviceModel TEXT, " +
				"email TEXT, " +
				"expiryReminder INTEGER, " +
				"facebookId TEXT ," +
				"fenceSetFlag TEXT ," +
				"fullName TEXT ," +
				"gender TEXT , " +
				"maritalStatus TEXT , " +
				"modifiedDateTime TEXT , " +
				"nearByAlert TEXT , " +
				"osVersion TEXT, "+
				"profileID INTEGER, "+
				"profileType TEXT, "+
				"pushTokenId TEXT, "+
				"rewardBalance INTEGER, "+
				"switchProfileType TEXT, "+
				"UNIQUE (profileID) ON CONFLICT REPLACE"+
				");");
		
		sqlDB.execSQL("CREATE TABLE shoply_user_profile_card (" +
				"_id INTEGER PRIMARY KEY, " +
				"cardDateAdded TEXT , " +
				"cardNumber TEXT , " +
				"cardPinNumber TEXT , " +
				"cardRetailerId TEXT , " +
				"cardType TEXT , " +
				"cardName TEXT , " +
				"cardSymbology TEXT " +
				");");
		
		// Same replace-on-conflict rule as the profile table, keyed by retailerId.
		sqlDB.execSQL("CREATE TABLE shoply_retailer_master (" +
				"_id INTEGER PRIMARY KEY, " +
				"category TEXT , " +
				"dateAdded TEXT , " +
				"isFavourite TEXT, " +
				"card470 TEXT , " +
				"card640 TEXT , " +
				"retailerId TEXT , " +
				"retailerLogo TEXT , " +
				"retailerName TEXT , " +
				"searchTag TEXT, " +
				"subCategory TEXT, " +
				"UNIQUE (retailerId) ON CONFLICT REPLACE " +
				");");
		
		sqlDB.execSQL("CREATE TABLE shoply_config_parameter_master (" +
				"_id INTEGER PRIMARY KEY, " +
				"configCode TEXT , " +
				"configCount TEXT , " +
				"configId TEXT , " +
				"configType TEXT , " +
				"configValue TEXT , " +
				"lastUsedDateTime TEXT, "+
				"modifiedDateTime TEXT " +
				" );");
		sqlDB.execSQL(SQL_CREATE_GIVEAWAY);
		// The helper sets the new version only after onCreate returns, so this logs the version
		// from before creation.
		Log.i("SQL Database Version", "version: " +  sqlDB.getVersion());
		
		sqlDB.execSQL(SQL_CREATE_CONTEST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.i("SQL Database Version", "old: " +  oldVersion+",new:"+newVersion);
		// Each version step is applied in order; for example, old 31 and new 36 gives i = 32 to
		// 36: step 32 adds two coupon columns, step 35 creates the contest and giveaway tables,
		// and 33, 34 and 36 do nothing.
		for(int i=oldVersion+1;i<=newVersion;i++){
			try {
				switch (i) {
				case 32:
					db.execSQL(SQL_ALTER_COLOUM_TPCLICKPIXEL_COUPON_TABLE);
					db.execSQL(SQL_ALTER_COLOUM_SZUSERACURL_COUPON_TABLE);
					break;
				case 35:
					// Contest is created before giveaway; this case then falls into default, which
					// only breaks.
					db.execSQL(SQL_CREATE_CONTEST);
					db.execSQL(SQL_CREATE_GIVEAWAY);
				default:
					break;
				}
			} catch (Exception e) {
				// A failing step is logged and reported, then the break skips all later steps;
				// nothing is rethrown, so the helper still records newVersion.
				e.printStackTrace();
				new ShoplyBaseException().ShoplyBaseException(e);
				break;
			}
		}

	}
	
	/**
	 * Left empty so that opening with a lower version makes no schema change, instead of the base
	 * class's default, which throws.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper.
	 */
	public static synchronized SQLiteDBHelper getInstance() {

		if (instance == null) {
			instance = new SQLiteDBHelper(ApplicationShoply.getShoplyContext());
		}
		return instance;
	}
	public SQLiteDatabase openDatabase() {

		// SQLiteOpenHelper keeps the open database, so repeated calls return the same connection
		// until closeDataBase.
		return instance.getWritableDatabase();
	}
	
	public void closeDataBase(){
		// Closes the shared instance's open database; a later openDatabase opens it again.
		instance.close();
	}
}
