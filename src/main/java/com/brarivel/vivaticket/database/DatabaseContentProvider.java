/*
 * Exposes the app's SQLite cache through a ContentProvider. Each supported URI is matched to a
 * table and, for item or lookup URIs, to an extra WHERE condition built from the path. query,
 * update and delete all choose a table and condition in a switch, then combine that condition and
 * its arguments with the caller's selection and selectionArgs, URI arguments first. Writes that
 * change rows notify observers unless a case turns notification off, and query registers its
 * cursor for those notifications. A static Handler runs a cleanup job one second after class load
 * and again about an hour after each run, and the inner SQLiteOpenHelper creates nine tables and
 * rebuilds all but BookingTransaction on upgrade.
 */
package com.brarivel.vivaticket.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.brarivel.vivaticket.VivaTicketApplication;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DatabaseContentProvider  extends ContentProvider {
	/**
	 * Shared by getType, query, insert, update and delete. A URI that matches none of the
	 * registered patterns yields NO_MATCH, and each of those methods then throws
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Created in onCreate and never replaced. Every data method asks it for a writable database,
	 * which opens the file and runs onCreate or onUpgrade on first use.
	 */
	private DatabaseOpenHelper databaseOpenHelper;
	
	//definizione UriMatcher
	private static final class Match{
			/**
			 * Codes returned by uriMatcher.match. They only have to be distinct from each other
			 * and from NO_MATCH (-1), so the numbering need not be contiguous or follow the
			 * grouping.
			 */
			private static final int UPDATE_TIME_BY_NAME = 1;
			private static final int UPDATE_TIME_BY_ID = 2;
			private static final int UPDATE_TIME_ALL = 3;
		
			private static final int CITIES_ALL = 4;
			private static final int CITIES_BY_ID = 5;
			
			private static final int PERFORMS_ALL = 6;
			private static final int PERFORM_BY_ID = 7;
			private static final int PERFORM_BY_LIST_NAME = 8;
			
			private static final int CATEGORIES_ALL = 9;
			private static final int CATEGORY_BY_ID = 10;
			private static final int CATEGORY_BY_NAME = 11;
		
			private static final int ORGANIZATIONS_ALL = 12;
			private static final int ORGANIZATION_BY_ID = 13;
		
			private static final int LOCATIONS_ALL = 14;
			private static final int LOCATION_BY_ID = 15;
			private static final int LOCATION_BY_CODES_OR_NAME = 16;
		
			private static final int TITLES_ALL = 17;
			private static final int TITLE_BY_ID = 18;
			/**
			 * Listed with the titles, but its URI "titles/cities" is a fixed segment. Because #
			 * only matches digits, it never collides with "titles/#".
			 */
			private static final int DISTINCT_CITIES_FROM_TITLES = 27;
		
			private static final int SHOWS_ALL = 20;
			private static final int SHOW_BY_ID = 21;
			private static final int SHOWS_BY_TITLE_ID = 22;
			private static final int SHOWS_DATE_BY_TITLE_ID = 29;
			private static final int SHOW_BY_CODE = 23;
			
			private static final int BOOKING_TRANSACTIONS_ALL = 24;
			private static final int BOOKING_TRANSACTION_BY_ID = 25;
			private static final int BOOKING_TRANSACTION_BY_REFERENCE = 26;
			private static final int DISTINCT_CITIES_FROM_PERFORMS = 28;
			
	
	}
	
	
	//campi statici per la pulizia periodica della cache
	private static  Runnable deleteUselessRecordRunnable ;
	/**
	 * Both fields are static, so one cleanup chain exists per loaded class no matter how many
	 * provider instances are created. The runnable reschedules itself through this handler.
	 */
	private static  Handler deleteUselessCacheHandler ;
	//il blocco viene lanciato una volta all'ora
	
	
	//blocco di inizializzazione statica
	static {
		 // Within a path, # matches a segment made only of digits and * matches any single
		 // segment, so the numeric segments read later with getPathSegments().get(1) or get(2) are
		 // digits. Indexes count from the first segment after the authority, e.g. "shows/title/12"
		 // gives get(0) = "shows" and get(2) = "12".
		 uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		 uriMatcher.addURI("it.vivaticket.provider","updatetimes",Match.UPDATE_TIME_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","updatetimes/name/*",Match.UPDATE_TIME_BY_NAME  );
		 uriMatcher.addURI("it.vivaticket.provider","updatetimes/#",Match.UPDATE_TIME_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","performs",Match.PERFORMS_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","performs/#",Match.PERFORM_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","performs/list/*",Match.PERFORM_BY_LIST_NAME  );
		 uriMatcher.addURI("it.vivaticket.provider","performs/cities/*",Match.DISTINCT_CITIES_FROM_PERFORMS  );
		 uriMatcher.addURI("it.vivaticket.provider","cities",Match.CITIES_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","cities/#",Match.CITIES_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","categories",Match.CATEGORIES_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","categories/#",Match.CATEGORY_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","categories/name/*",Match.CATEGORY_BY_NAME  );
		 uriMatcher.addURI("it.vivaticket.provider","organizations",Match.ORGANIZATIONS_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","organizations/#",Match.ORGANIZATION_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","locations",Match.LOCATIONS_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","locations/#",Match.LOCATION_BY_ID  );
		 // Three free segments, codes, name and search flag, read by
		 // extractConditionAndArgumentsForLocationCodeAndNameSearch at indexes 1, 2 and 3.
		 uriMatcher.addURI("it.vivaticket.provider","locations/*/*/*",Match.LOCATION_BY_CODES_OR_NAME  );
		 uriMatcher.addURI("it.vivaticket.provider","titles",Match.TITLES_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","titles/#",Match.TITLE_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","titles/cities",Match.DISTINCT_CITIES_FROM_TITLES  );
		 uriMatcher.addURI("it.vivaticket.provider","shows",Match.SHOWS_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","shows/#",Match.SHOW_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","shows/title/#",Match.SHOWS_BY_TITLE_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","shows/dateMostre/#",Match.SHOWS_DATE_BY_TITLE_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","shows/code/*",Match.SHOW_BY_CODE  );
		 uriMatcher.addURI("it.vivaticket.provider","bookingtransactions",Match.BOOKING_TRANSACTIONS_ALL  );
		 uriMatcher.addURI("it.vivaticket.provider","bookingtransactions/#",Match.BOOKING_TRANSACTION_BY_ID  );
		 uriMatcher.addURI("it.vivaticket.provider","bookingtransactions/reference/*",Match.BOOKING_TRANSACTION_BY_REFERENCE  );
		 
		 // The cleanup job runs on the thread whose looper the handler is bound to. It deletes
		 // through the application ContentResolver using the DatabaseMetaData content URIs rather
		 // than through the open helper directly.
		 deleteUselessRecordRunnable = new Runnable(){
			 @Override
			 public void run(){
			 	
				 // Any exception is swallowed so that the reschedule after the try still happens,
				 // for example one raised when the database cannot be opened. Because the deletes
				 // share one try, a failure in one of them skips the deletes after it until the
				 // next run.
				 try{
				 
					 // Cutoff in milliseconds: 1000 * 60 * 60 * 4 = 14,400,000, which still fits
					 // in an int before it is subtracted from the long clock. With a clock reading
					 // of 20,000,000, rows whose _datemodified is below 5,600,000 are removed, so
					 // the comparison relies on _datemodified holding currentTimeMillis-style
					 // values.
					 long fourHoursAgo = System.currentTimeMillis()- ( 1000 * 60 * 60 * 4);
					 //Cancello i records in cache più vecchi di 4 ore
					 //e le bookingTransaction con stato interno
				
					 ContentResolver contentResolver = VivaTicketApplication.getAppContext().getContentResolver();
					 // The cutoff is a number produced here, so it is inlined rather than bound as
					 // an argument. Only the five tables created with a _datemodified column are
					 // targeted; City, Category and Show lack that column, and this condition
					 // would raise a no-such-column error on them.
					 String WhereCriteria = "_datemodified" + " < "+ fourHoursAgo;
	
					 contentResolver.delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, WhereCriteria, null);
					 contentResolver.delete(DatabaseMetaData.OrganizationTableMetadata.ContentUri, WhereCriteria, null);
					 contentResolver.delete(DatabaseMetaData.TitleTableMetadata.ContentUri, WhereCriteria, null);
					 contentResolver.delete(DatabaseMetaData.LocationTableMetadata.ContentUri ,WhereCriteria, null);
					 contentResolver.delete(DatabaseMetaData.PerformTableMetadata.ContentUri ,WhereCriteria, null);
					 
					 // Booking rows are not aged out. Only those whose status equals
					 // TransactionStatus.TransactionInternal.toString() are removed, and that
					 // value is bound as an argument.
					 String bookingTransactionsWhereCriteria = String.format("%s = ?","status");
					 String[] argCriteria = new String[]{TransactionStatus.TransactionInternal.toString()};
					 contentResolver.delete(DatabaseMetaData.BookingTransactionTableMetadata.ContentUri ,bookingTransactionsWhereCriteria, argCriteria);
				
				 }catch( Exception e){
				 }
				 //reschedule
				 deleteUselessCacheHandler.postDelayed(this, 1000* 60 * 60);
		
			 } 
		 };
		 
		 // The no-argument Handler binds to the Looper of the thread running this static
		 // initializer and throws if that thread has none. The first run is posted 1000 ms after
		 // class load. Each run then posts itself again 3,600,000 ms (one hour) after it finishes,
		 // so the interval drifts by the time each run takes.
		 deleteUselessCacheHandler = new Handler(  );
		 deleteUselessCacheHandler.postDelayed(deleteUselessRecordRunnable, 1000);
			 
	}
	
	/**
	 * Maps each matched pattern to a dir MIME type for multi-row results and an item type for
	 * single-row ones. The derived queries keep the type of their source table: both distinct-city
	 * lookups report the perform or title dir type, and the per-title date list reports the show
	 * dir type. The name, code and reference lookups are reported as items; the columns they match
	 * are declared unique in the schema below.
	 */
	@Override
	public String getType(Uri uri) {
		String stringType = null;
		switch(uriMatcher.match(uri)){
		//UPDATE TIME
		case Match.UPDATE_TIME_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.updatetime";
			break;
		case Match.UPDATE_TIME_BY_ID :
		case Match.UPDATE_TIME_BY_NAME :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.updatetime";
			break;
		//CITIES
		case Match.CITIES_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.city";
			break;
		case Match.CITIES_BY_ID :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.city";
			break;
		//PERFORM
		case Match.PERFORMS_ALL :
		case Match.PERFORM_BY_LIST_NAME :
		case Match.DISTINCT_CITIES_FROM_PERFORMS	:
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.perform";
			break;
		case Match.PERFORM_BY_ID :	
			stringType = "vnd.android.cursor.item/vnd.vivaticket.perform";
			
			break;	
		//CATEGORIES
		case Match.CATEGORIES_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.category";
			break;
		case Match.CATEGORY_BY_ID :
		case Match.CATEGORY_BY_NAME :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.category";
			break;
		//ORGANIZATIONS
		case Match.ORGANIZATIONS_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.organization";
			break;
		case Match.ORGANIZATION_BY_ID :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.organization";
			break;
		//LOCATIONS
		case Match.LOCATIONS_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.location";
			break;
		case Match.LOCATION_BY_ID :
		case Match.LOCATION_BY_CODES_OR_NAME :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.location";
			break;
		//TITLES
		case Match.TITLES_ALL :
		case Match.DISTINCT_CITIES_FROM_TITLES :	
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.title";
			break;
		case Match.TITLE_BY_ID :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.title";
			break;
		//SHOWS
		case Match.SHOWS_ALL :
		case Match.SHOWS_BY_TITLE_ID:	
		case Match.SHOWS_DATE_BY_TITLE_ID:	
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.show";
			break;
		case Match.SHOW_BY_CODE :
		case Match.SHOW_BY_ID :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.show";
			break;	
		//BOOKINGTRANSACTIONS
		case Match.BOOKING_TRANSACTIONS_ALL :
			stringType = "vnd.android.cursor.dir/vnd.vivaticket.booking";
			break;	
		case Match.BOOKING_TRANSACTION_BY_ID :
		case Match.BOOKING_TRANSACTION_BY_REFERENCE :
			stringType = "vnd.android.cursor.item/vnd.vivaticket.booking";
			break;			
		default :
			 throw new IllegalArgumentException("Unknow URI: " + uri);
		}
		return stringType;
	}
	@Override
	public boolean onCreate() {
		// Raising DatabaseMetaData.DatabaseVersion makes SQLiteOpenHelper call onUpgrade on existing
		// installs, which discards all cached data except BookingTransaction. The file is opened
		// lazily on the first getWritableDatabase().
		databaseOpenHelper  = new DatabaseOpenHelper(this.getContext(),DatabaseMetaData.DatabaseName,null,DatabaseMetaData.DatabaseVersion);
		return true;
		
	}
	/**
	 * Each case names the table, sets that table's projection map in most cases, and may append a
	 * URI-derived condition with appendWhere plus a default order, group-by or fixed projection.
	 * The builder joins the appended condition to the caller's where with AND, so URI placeholders
	 * come first in the SQL, and their arguments are placed ahead of selectionArgs below. Failures
	 * at query time are logged and become a null cursor, while an unmatched URI still throws
	 * before that.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where,String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		String orderBy = null;
		String groupBy = null;
		String realTableName;
		
		SQLiteQueryBuilder sqlLiteQueryBuilder = new SQLiteQueryBuilder();
		List<String> whereArgumentsList = new ArrayList<String>();
		switch(uriMatcher.match(uri)){
		//UPDATETIME
		case Match.UPDATE_TIME_BY_NAME :
			//tabella
			realTableName = "UpdateTime";
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("cachename" + "= ? ");
			// Index 2 of "updatetimes/name/{cache}". It is bound first because the builder's own
			// condition precedes the caller's.
			whereArgumentsList.add(uri.getPathSegments().get(2));
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.UpdateTimeTableMetadata.ProjectionMap);
			

		break;	
		
		// No placeholder is used here: the # pattern guarantees a digit-only segment, so the id is
		// inlined and whereArgumentsList stays empty. The case then falls through to share the
		// table setup with UPDATE_TIME_ALL.
		case Match.UPDATE_TIME_BY_ID :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
			
			//fall through
		case Match.UPDATE_TIME_ALL :
		//tabella
			realTableName = "UpdateTime";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.UpdateTimeTableMetadata.ProjectionMap);
			
		
		break;
		
		//PERFORM
		case Match.PERFORM_BY_LIST_NAME :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("listname"+"= ?");
			String selectedListName = uri.getPathSegments().get(2);
			whereArgumentsList.add(selectedListName);
			//tabella
			realTableName = "Perform";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.PerformTableMetadata.ProjectionMap);
			// Used only when the caller passes no sortOrder; the override after the switch
			// replaces it otherwise.
			orderBy = DatabaseMetaData.PerformTableMetadata.DefaultSortKey;
		
		break;
		
		
		// Same fall-through pattern as the update-time id case: the digit id is inlined, then the
		// Perform setup is shared with PERFORMS_ALL.
		case Match.PERFORM_BY_ID :
				//aggiungo clausola where
				sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
				
				//fall through
			case Match.PERFORMS_ALL :
			//tabella
			realTableName = "Perform";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.PerformTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.PerformTableMetadata.DefaultSortKey;
			
		break;
		//CITIES
		case Match.CITIES_ALL :
		//tabella
		realTableName = "City";
		//Colonne di output
		sqlLiteQueryBuilder.setTables(realTableName);
		sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.CityTableMetadata.ProjectionMap);
		orderBy = DatabaseMetaData.CityTableMetadata.DefaultSortKey;
		break;
		
		// Repeats the CITIES_ALL setup instead of falling through, so a change to one of these
		// branches has to be copied to the other. The same holds for the other id cases below that
		// are written out in full.
		case Match.CITIES_BY_ID :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
			
		//tabella
		realTableName = "City";
		//Colonne di output
		sqlLiteQueryBuilder.setTables(realTableName);
		sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.CityTableMetadata.ProjectionMap);
		orderBy = DatabaseMetaData.CityTableMetadata.DefaultSortKey;
		break;
		
		//CATEGORIES
		case Match.CATEGORIES_ALL :
		//tabella
		realTableName = "Category";
		//Colonne di output
		sqlLiteQueryBuilder.setTables(realTableName);
		// The category and booking cases set no default order, so without a sortOrder SQLite
		// returns their rows in no guaranteed order.
		sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.CategoryTableMetadata.ProjectionMap);
		break;
		
		case Match.CATEGORY_BY_ID :
		//aggiungo clausola where
		sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
		
		//tabella
		realTableName = "Category";
		//Colonne di output
		sqlLiteQueryBuilder.setTables(realTableName);
		sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.CategoryTableMetadata.ProjectionMap);
		break;	
		
		case Match.CATEGORY_BY_NAME :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("name"+"= ? ");
			String selectedCategoryName = uri.getPathSegments().get(2);
			whereArgumentsList.add(selectedCategoryName);
			//tabella
			realTableName = "Category";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.CategoryTableMetadata.ProjectionMap);
			break;	
		//ORGANIZATIONS	
		case Match.ORGANIZATIONS_ALL :
			//tabella
			realTableName = "Organization";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.OrganizationTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.OrganizationTableMetadata.DefaultSortKey;
			
			break;
			
		case Match.ORGANIZATION_BY_ID :
			
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
			
			//tabella
			realTableName = "Organization";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.OrganizationTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.OrganizationTableMetadata.DefaultSortKey;
			
			break;
		//LOCATIONS	
		case Match.LOCATIONS_ALL :
			//tabella
			realTableName = "Location";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.LocationTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.LocationTableMetadata.DefaultSortKey;
			break;	
			
		case Match.LOCATION_BY_ID :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
			//tabella
			realTableName = "Location";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.LocationTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.LocationTableMetadata.DefaultSortKey;
			break;	
			
		case Match.LOCATION_BY_CODES_OR_NAME :
			// The helper returns the parenthesised OR condition and also appends its arguments to
			// whereArgumentsList. Those arguments therefore land before any selectionArgs,
			// matching the condition's position ahead of the caller's where.
			String locationWhereClauseAndArguments = extractConditionAndArgumentsForLocationCodeAndNameSearch(uri, whereArgumentsList) ;
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere(locationWhereClauseAndArguments);
			//tabella
			realTableName = "Location";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.LocationTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.LocationTableMetadata.DefaultSortKey;
			break;	
			
		//TITLES
		case Match.TITLES_ALL :	
			//tabella
			realTableName = "Title";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.TitleTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.TitleTableMetadata.DefaultSortKey;
			break;
			
		// Replaces the caller's projection with the single city column and groups by it, giving
		// one row per distinct city; titles in Rome, Milan and Rome yield Milan, Rome. The rows
		// carry no _id column, and null cities collapse into one row that sorts first.
		case Match.DISTINCT_CITIES_FROM_TITLES :	
			//tabella
			realTableName = "Title";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.TitleTableMetadata.ProjectionMap);
			String distinctCityFromTitleColumnName = "city";
			projection = new String[]{distinctCityFromTitleColumnName};
			groupBy = distinctCityFromTitleColumnName;
			orderBy = distinctCityFromTitleColumnName;
			break;
			
		case Match.TITLE_BY_ID :	
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			//tabella
			realTableName = "Title";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.TitleTableMetadata.ProjectionMap);
			orderBy = DatabaseMetaData.TitleTableMetadata.DefaultSortKey;
			break;	
			
		//SHOWS
		case Match.SHOWS_ALL :
			//tabella
			realTableName = "Show";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.ShowTableMetadata.ProjectionMap);
			orderBy = "datetime";
			break;	
			
		case Match.SHOW_BY_ID:
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			//tabella
			realTableName = "Show";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.ShowTableMetadata.ProjectionMap);
			orderBy = "datetime";
			break;	
			
		case Match.SHOWS_BY_TITLE_ID :
			//aggiungo clausola where
			String titelIDPathSegments = uri.getPathSegments().get(2);
			sqlLiteQueryBuilder.appendWhere("titleidentifier" + "=" + titelIDPathSegments);
			//tabella
			realTableName = "Show";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.ShowTableMetadata.ProjectionMap);
			break;	
			
		// Returns one row per distinct dateOnly value among a title's shows. Grouping by dateOnly
		// and titleidentifier collapses shows with the same value, and MAX(_id) aliased as _id
		// keeps an _id column by picking the highest show id of each group. No projection map is
		// set, so these expressions reach SQLite as written. The caller's projection is discarded,
		// and rows are unordered unless sortOrder is given.
		case Match.SHOWS_DATE_BY_TITLE_ID :
			//aggiungo clausola where
			String titelIdPathSegments = uri.getPathSegments().get(2);
			sqlLiteQueryBuilder.appendWhere("titleidentifier" + "=" + titelIdPathSegments);
			//tabella
			realTableName = "Show";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			groupBy = "dateOnly" + "," + "titleidentifier";
			projection = new String[3];
			projection[0] = "dateOnly";
			projection[1] = "titleidentifier";
			projection[2] = "MAX(" + "_id" + ") as " + "_id";
			break;	
			
		case Match.SHOW_BY_CODE :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("code" + "= ?");
			String showCode = uri.getPathSegments().get(2);
			whereArgumentsList.add(showCode);
			//tabella
			realTableName = "Show";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.ShowTableMetadata.ProjectionMap);
			orderBy = "datetime";
			break;	
			
		//BOOKINGTRANSACTION	
		case Match.BOOKING_TRANSACTIONS_ALL :
			//tabella
			realTableName = "BookingTransaction";
			//colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.BookingTransactionTableMetadata.ProjectionMap);
			
			break;
			
		case Match.BOOKING_TRANSACTION_BY_ID :
			
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("_id"+"="+uri.getPathSegments().get(1));
			
			//tabella
			realTableName = "BookingTransaction";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.BookingTransactionTableMetadata.ProjectionMap);
			break;
		case Match.BOOKING_TRANSACTION_BY_REFERENCE :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("transactionreference"+"= ?" );
			String transactionReference = uri.getPathSegments().get(2);
			whereArgumentsList.add(transactionReference);
			//tabella
			realTableName = "BookingTransaction";
			//Colonne di output
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.BookingTransactionTableMetadata.ProjectionMap);
			break;
			
		// Like the title variant but limited to one list: the list name is bound as the first
		// argument, then the cities within that list are grouped and sorted.
		case Match.DISTINCT_CITIES_FROM_PERFORMS :
			//aggiungo clausola where
			sqlLiteQueryBuilder.appendWhere("listname"+"= ?");
			whereArgumentsList.add(uri.getPathSegments().get(2));
			realTableName = "Perform";
			sqlLiteQueryBuilder.setTables(realTableName);
			sqlLiteQueryBuilder.setProjectionMap(DatabaseMetaData.PerformTableMetadata.ProjectionMap);
			String distinctCityFromPerformColumnName = "city";
			projection = new String[]{distinctCityFromPerformColumnName};
			orderBy = distinctCityFromPerformColumnName;
			groupBy = distinctCityFromPerformColumnName;
			break;
		default :
			 throw new IllegalArgumentException("Unknow URI: " + uri);	
		
		}
		
		//ordinamento:
		orderBy = TextUtils.isEmpty(sortOrder) ? orderBy : sortOrder;
		//where clause e argomenti
		if(whereArgumentsList.size() > 0 ){
			//Aggiungo agli argomenti espressi nel costruttore dell'URI
			//i parametri espressi in selectionArgs
			if(selectionArgs !=null ){
				for(int i = 0; i<selectionArgs.length; i++){
					whereArgumentsList.add(selectionArgs[i]);
				}
			}
			selectionArgs = new String[whereArgumentsList.size()];
			whereArgumentsList.toArray(selectionArgs);
		}
		
		try{
			// A writable handle is used even for reads. The first call opens or creates the file
			// and may run onCreate or onUpgrade.
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			//attenzione: query su sqlLiteQueryBuilder !
			cursor = sqlLiteQueryBuilder.query(db, projection, where, selectionArgs, groupBy, null, orderBy);
			//notifico a chi di dovere i cambiamenti relativi allo specifico URI
			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
		}catch(Exception e){
			// Any failure in building or running the query is logged and reported as a null
			// cursor, so callers must check for null. Examples are an unknown column or invalid
			// SQL in the caller's where.
			Log.e("DatabaseContentProvider", "query " + uri, e);
			cursor = null;
		}
		// The cursor watches the exact requested URI with descendants included. A cursor on a
		// collection URI therefore sees the per-row notifications sent by insert as well as those
		// for its own URI.
		return cursor;
	}
	
	/**
	 * Accepts only collection URIs plus shows/title/{id}; item and lookup URIs throw
	 * IllegalArgumentException. insertOrThrow lets constraint failures propagate as SQLException,
	 * such as a duplicate unique name, code or transaction reference. The returned URI is the
	 * table's content URI with the new row id appended, so id 42 gives ".../42".
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedUri = null;
		String tableName = null;	
		Uri selectedContentUri = null;
		// Cleared for City, Location and Title. It decides both whether observers are notified and
		// whether a URI is returned, so inserts into those three tables return null even when a
		// row was added.
		boolean needNotifyChanges = true;
		switch(uriMatcher.match(uri)){
		case Match.UPDATE_TIME_ALL :
			tableName = "UpdateTime"; 
			selectedContentUri = DatabaseMetaData.UpdateTimeTableMetadata.ContentUri;
		break;
		
		case Match.PERFORMS_ALL :
			tableName = "Perform"; 
			selectedContentUri = DatabaseMetaData.PerformTableMetadata.ContentUri;
		break;
		case Match.CITIES_ALL :
			tableName = "City"; 
			selectedContentUri = DatabaseMetaData.CityTableMetadata.ContentUri;
			needNotifyChanges = false;
		break;
		
		case Match.ORGANIZATIONS_ALL :
			tableName = "Organization"; 
			selectedContentUri = DatabaseMetaData.OrganizationTableMetadata.ContentUri;
			break;
		case Match.CATEGORIES_ALL :
			tableName = "Category"; 
			selectedContentUri = DatabaseMetaData.CategoryTableMetadata.ContentUri;
			break;
		case Match.LOCATIONS_ALL :
			tableName = "Location"; 
			selectedContentUri = DatabaseMetaData.LocationTableMetadata.ContentUri;
			needNotifyChanges = false;
			break;
		case Match.TITLES_ALL :
			tableName = "Title"; 
			selectedContentUri = DatabaseMetaData.TitleTableMetadata.ContentUri;
			needNotifyChanges = false;
			break;
		case Match.SHOWS_BY_TITLE_ID :
			// The title id from the path is written into the caller's ContentValues, replacing any
			// titleidentifier already there, before the case falls through to the Show table. The
			// object passed in is modified.
			String titelIDPathSegments = uri.getPathSegments().get(2);
			initialValues.put("titleidentifier", titelIDPathSegments);
			//fall through
		case Match.SHOWS_ALL :
			tableName = "Show"; 
			selectedContentUri = DatabaseMetaData.ShowTableMetadata.ContentUri;
			break;
		case Match.BOOKING_TRANSACTIONS_ALL :
			tableName = "BookingTransaction"; 
			selectedContentUri = DatabaseMetaData.BookingTransactionTableMetadata.ContentUri;
			break;
		default :
			
			 throw new IllegalArgumentException("Unknow URI: " + uri);
			
		}
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		
		// The returned rowid equals the new _id, because every table declares _id integer primary
		// key.
		long newLastInsertedId = db.insertOrThrow(tableName,null,initialValues);
		//contruisco l'URI specifico
		if(newLastInsertedId >= 0 && needNotifyChanges ){
			insertedUri = ContentUris.withAppendedId(selectedContentUri, newLastInsertedId);
			getContext().getContentResolver().notifyChange(insertedUri, null);
		}
		return insertedUri;
	}

	/**
	 * Picks the table and a URI-derived condition, then merges them with the caller's where and
	 * selectionArgs as query does, but by string concatenation since no query builder is involved.
	 * A collection URI with no where updates every row of the table. Location and Title updates
	 * never notify; the others notify the exact URI passed in when at least one row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,String[] selectionArgs) {
		String tableName = null;	
		String whereClause = null;
		boolean needNotifyChanges = true;
		List<String> whereArgumentsList = new ArrayList<String>();
		switch(uriMatcher.match(uri)){
			case Match.UPDATE_TIME_BY_NAME:
				tableName = "UpdateTime";
				whereClause = "cachename"+ " = ?";	
				String cacheName = uri.getPathSegments().get(2);
				whereArgumentsList.add(cacheName);
				break;
				
			// There is no break here: the id condition is set, then execution falls into the ALL
			// case only to pick the table name. Every *_BY_ID and *_ALL pair in this switch uses
			// the same pattern.
			case Match.UPDATE_TIME_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);
			case Match.UPDATE_TIME_ALL:
				tableName = "UpdateTime"; 
				break;
				
			case Match.PERFORM_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);
			case Match.PERFORMS_ALL:
				tableName = "Perform"; 
				break;
				
			case Match.PERFORM_BY_LIST_NAME:
				whereClause = "listname" + " = ?";
				String listName = uri.getPathSegments().get(2);
				whereArgumentsList.add(listName);
				tableName = "Perform";
				break;
					
			case Match.CITIES_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.CITIES_ALL:
				tableName = "City"; 
				break;
			
			case Match.CATEGORY_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.CATEGORIES_ALL:
				tableName = "Category"; 
				break;
			case Match.CATEGORY_BY_NAME:
				tableName = "Category";
				whereClause = "name" + " = ?";	
				String selectedCategoryName = uri.getPathSegments().get(2);
				whereArgumentsList.add(selectedCategoryName);
				break;
			
			case Match.ORGANIZATION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.ORGANIZATIONS_ALL:
				tableName = "Organization"; 
				break;
			
			case Match.LOCATION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.LOCATIONS_ALL:
				tableName = "Location"; 
				needNotifyChanges = false;
				break;
			case Match.LOCATION_BY_CODES_OR_NAME :
				whereClause = extractConditionAndArgumentsForLocationCodeAndNameSearch(uri, whereArgumentsList) ;
				tableName = "Location";
				needNotifyChanges = false;
				break;	
				
			case Match.TITLE_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.TITLES_ALL :
				tableName = "Title"; 
				needNotifyChanges = false;
				break;
			case Match.SHOW_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.SHOWS_ALL:
				tableName = "Show"; 
				break;
			// Unlike insert, this case filters by the title id from the path instead of writing it
			// into the values.
			case Match.SHOWS_BY_TITLE_ID:
				whereClause = "titleidentifier" + " = "+uri.getPathSegments().get(2);	
				tableName = "Show"; 
				break;
			case Match.SHOW_BY_CODE:
				tableName = "Show";
				whereClause = "code" + " = ?";	
				String showCode = uri.getPathSegments().get(2);
				whereArgumentsList.add(showCode);
				break;	
				
			case Match.BOOKING_TRANSACTION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.BOOKING_TRANSACTIONS_ALL:
				tableName = "BookingTransaction"; 
				break;
			case Match.BOOKING_TRANSACTION_BY_REFERENCE:
				tableName = "BookingTransaction";
				whereClause = "transactionreference" + " = ?";	
				String transactionReference = uri.getPathSegments().get(2);
				whereArgumentsList.add(transactionReference);
				break;
			default:
				throw new IllegalArgumentException("Unknow URI: " + uri);	
			}
		//Sistemo la clausola where. La where interna aggiunta da questo switch
		//deve essere in AND con quella eventualmente passata dal client
		if(!TextUtils.isEmpty(whereClause)){
			if(! TextUtils.isEmpty(where))
				whereClause = whereClause +" AND ( "+where+" ) "; 
				
		}else{
			whereClause = where;
		}
		//Aggiungo a whereArguments i parametri della where clause
		if(whereArgumentsList.size() > 0){
			if(selectionArgs != null){
				for(int i = 0; i < selectionArgs.length ; i++){
					whereArgumentsList.add(selectionArgs[i]);
				}
			}
			selectionArgs = new String[whereArgumentsList.size()];
			whereArgumentsList.toArray(selectionArgs); 
		}
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		// SQLite returns the count of changed rows, and notification is skipped when nothing
		// matched.
		int affectedRows = db.update(tableName, values,whereClause, selectionArgs );
		if(affectedRows > 0 && needNotifyChanges)
			getContext().getContentResolver().notifyChange(uri, null);
		return affectedRows;
	}
	
	/**
	 * Builds the condition for "locations/{codes}/{name}/{flag}". Unless flag is "exact", it
	 * matches the name, or any row whose codes column contains one of the ";"-separated codes. For
	 * example, codes ";A1;B2;" with name "N" gives "( name = ? OR codes LIKE ? OR codes LIKE ? )" with
	 * {"N", "%;A1;%", "%;B2;%"}. With "exact", the whole codes segment must equal the column and
	 * the name is ignored. Arguments are appended to the caller's list in placeholder order.
	 */
	private String extractConditionAndArgumentsForLocationCodeAndNameSearch(Uri uri, List<String> whereArgumentsList ){
		StringBuilder whereClauseBuilder = new StringBuilder();
			//Ricerca per codici e nome: senza "exact" basta che il nome coincida o che uno dei codici sia contenuto nei codici della location
		
			String transmittedLocationCodes = uri.getPathSegments().get(1);
			String searchFlag = uri.getPathSegments().get(3);
			// The comparison is case-sensitive, so only the exact lowercase "exact" selects the
			// equality branch.
			if(! searchFlag.equals("exact") ){
				whereClauseBuilder.append("name" + " = ?");
				String locationName = uri.getPathSegments().get(2);
				whereArgumentsList.add(locationName);
				
				//Splitting dei Location Codes
				StringTokenizer locationCodeTokenizer = new StringTokenizer(transmittedLocationCodes, ";");
				while(locationCodeTokenizer.hasMoreTokens()){
					String locationCode = locationCodeTokenizer.nextToken();
					if(locationCode.length() > 0){
						// Each code is wrapped in semicolons so that it matches whole entries in a
						// codes column stored with leading and trailing ";". For example, "%;A1;%"
						// matches ";A1;B2;" but not ";XA1;", and a % or _ inside a code acts as a
						// LIKE wildcard.
						whereClauseBuilder.append(" OR " + "codes" +" LIKE ? ");
						whereArgumentsList.add("%;"+locationCode+";%");
					}
				}
			}else{
				// The raw segment, separators included, is compared as a whole, so ";A1;B2;" does
				// not match a row stored as ";B2;A1;".
				whereClauseBuilder.append("codes" +" = ?");
				whereArgumentsList.add(transmittedLocationCodes);
			}
		
		// The outer parentheses keep the OR chain together when update or delete append AND (
		// where ) to it.
		return "( " + whereClauseBuilder.toString() + " )";
	}

	/**
	 * Mirrors update, with the same URI cases, the same fall-through pairs and the same merging of
	 * the URI condition with the caller's where and arguments. Here only Title deletions skip
	 * notification, and Location deletions do notify. A collection URI with no where deletes every
	 * row, which the hourly cleanup avoids by always passing a condition.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		String tableName = null;	
		String whereClause = null;
		boolean needNotifyChanges = true;
		List<String> whereArgumentsList = new ArrayList<String>();
		switch(uriMatcher.match(uri)){
			case Match.UPDATE_TIME_BY_NAME:
				tableName = "UpdateTime";
				whereClause = "cachename"+ " = ?";	
				String cacheName = uri.getPathSegments().get(2);
				whereArgumentsList.add(cacheName);
				break;
				
			case Match.UPDATE_TIME_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);
			case Match.UPDATE_TIME_ALL:
				tableName = "UpdateTime"; 
				break;
				
			case Match.PERFORM_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);
			case Match.PERFORMS_ALL:
				tableName = "Perform"; 
				break;
				
			case Match.PERFORM_BY_LIST_NAME:
				whereClause = "listname" + " = ?";
				String listName = uri.getPathSegments().get(2);
				whereArgumentsList.add(listName);
				tableName = "Perform";
				break;
					
			case Match.CITIES_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.CITIES_ALL:
				tableName = "City"; 
				break;
			
			case Match.CATEGORY_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.CATEGORIES_ALL:
				tableName = "Category"; 
				break;
			case Match.CATEGORY_BY_NAME:
				tableName = "Category";
				whereClause = "name" + " = ?";	
				String selectedCategoryName = uri.getPathSegments().get(2);
				whereArgumentsList.add(selectedCategoryName);
				break;
			
			case Match.ORGANIZATION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.ORGANIZATIONS_ALL:
				tableName = "Organization"; 
				break;
			
			case Match.LOCATION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.LOCATIONS_ALL:
				tableName = "Location"; 
				break;
				
			case Match.LOCATION_BY_CODES_OR_NAME :
				whereClause = extractConditionAndArgumentsForLocationCodeAndNameSearch(uri, whereArgumentsList) ;
				tableName = "Location";
				break;
				
			case Match.TITLE_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
				
			case Match.TITLES_ALL :
				tableName = "Title"; 
				needNotifyChanges = false;
				break;
			case Match.SHOW_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.SHOWS_ALL:
				tableName = "Show"; 
				break;
			case Match.SHOWS_BY_TITLE_ID:
				// Removes all shows of one title, with the digit id inlined as in query.
				whereClause = "titleidentifier" + " = "+uri.getPathSegments().get(2);	
				tableName = "Show"; 
				break;
			case Match.SHOW_BY_CODE:
				tableName = "Show";
				whereClause = "code" + " = ?";	
				String showCode = uri.getPathSegments().get(2);
				whereArgumentsList.add(showCode);
				break;
				
			case Match.BOOKING_TRANSACTION_BY_ID:
				whereClause = "_id" + " = "+uri.getPathSegments().get(1);	
			case Match.BOOKING_TRANSACTIONS_ALL:
				tableName = "BookingTransaction"; 
				break;
			case Match.BOOKING_TRANSACTION_BY_REFERENCE:
				tableName = "BookingTransaction";
				whereClause = "transactionreference" + " = ?";	
				String transactionReference = uri.getPathSegments().get(2);
				whereArgumentsList.add(transactionReference);
				break;
			default:
				throw new IllegalArgumentException("Unknow URI: " + uri);	
			}
		//Sistemo la clausola where. La where interna aggiunta da questo switch
		//deve essere in AND con quella eventualmente passata dal client
		if(!TextUtils.isEmpty(whereClause)){
			if(! TextUtils.isEmpty(where))
				whereClause = whereClause +" AND ( "+where+" ) "; 
				
		}else{
			whereClause = where;
		}
		//Aggiungo a whereArguments i parametri della where clause
		if(whereArgumentsList.size() > 0){
			if(selectionArgs != null){
				for(int i = 0; i < selectionArgs.length ; i++){
					whereArgumentsList.add(selectionArgs[i]);
				}
			}
			selectionArgs = new String[whereArgumentsList.size()];
			whereArgumentsList.toArray(selectionArgs); 
		}
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		// Returns the number of rows removed. Observers of the exact URI are notified only when
		// that number is above zero.
		int affectedRows = db.delete(tableName, whereClause, selectionArgs );
		if(affectedRows > 0 && needNotifyChanges)
			getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedRows;
	}
	
/*
 * Classe interna da utilizzare per interagire con il db sottostante
 * */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		 /**
		  * Only passes the parameters on. SQLiteOpenHelper opens the file on the first
		  * getWritableDatabase, compares the stored version with version, and calls onCreate or
		  * onUpgrade.
		  */
		 DatabaseOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Creates nine tables, each with _id integer primary key so that _id is the SQLite rowid.
		 * Five of them have a not-null _datemodified with no default: UpdateTime, Perform,
		 * Organization, Location and Title. Inserts into those must supply it, and they are
		 * exactly the tables the hourly cleanup trims.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//UPDATETIME
			String createServicesUpdateTimesTable = 
				"Create table UpdateTime ( " +
				"_id integer primary key," +
				"cachename text not null unique, " +
				"_datemodified integer not null );";
			//Eseguo
			
			db.execSQL(createServicesUpdateTimesTable);
			
			//PERFORMS
			String createPerformTable = 
				"CREATE Table Perform ( " +
				"_id integer primary key," +
				"event_id integer ," +
				"locationcode text, " +
				"showcode text,  " +
				"title text, " +
				"locationname text, " +
				"category text, " +
				"imageurl text, " +
				"city text, " +
				"district text, " +
				"listname text not null, " +
				"showdatetime integer," +
				"lat double ," +
				"lon double," +
				"titleidentifier integer," +
				"_datemodified integer not null );";
				

			// listname is required because the list lookup and the distinct-city lookup on
			// performs both filter on it.
			db.execSQL(createPerformTable);
	
			//CITIES
			String createCitiesTable = 
				"Create table City ( " +
				"_id integer primary key," +
				"name text not null unique );";
				

			// City and Category hold only a unique name and no _datemodified, so the hourly
			// cleanup never removes their rows.
			db.execSQL(createCitiesTable);
			
			//CATEGORIES
			String createCategoriesTable = 
				"Create table Category ( " +
				"_id integer primary key," +
				"name text not null unique  );";
				
			db.execSQL(createCategoriesTable);
			
			//ORGANIZATIONS
			String createOrganizationsTable = 
				"Create table Organization ( " +
				"_id integer primary key," +
				"name text not null unique," +
				"address text ," +
				"city text ," +
				"district text ," +
				"telephone text ," +
				"_datemodified integer not null );";
				
			// name is unique, so inserting an existing organization name throws from insert. Rows
			// expire through the hourly cleanup by their _datemodified.
			db.execSQL(createOrganizationsTable);
			
			//LOCATIONS
			String createLocationsTable = 
					"Create table Location ( " +
					"_id integer primary key," +
					"name text not null unique," +
					"address text ," +
					"codes text not null unique," +
					"_infocomplete integer not null DEFAULT 0," +
					"city text ," +
					"description text ," +
					"disabledinfo text ," +
					"fax text ," +
					"imageurl text ," +
					"mail text ," +
					"openingtime text ," +
					"organization integer ," +
					"parkinginfo text ," +
					"district text ," +
					"howtoreachus text ," +
					"telephone text ," +
					"type text ," +
					"zipcode text ," +
					"website text ," +
					"_datemodified integer not null );";
				
				// Both name and codes are unique, so an insert repeating either throws. codes is
				// searched with ";code;" LIKE patterns by the location lookup, and _infocomplete
				// starts at 0 when not supplied.
				db.execSQL(createLocationsTable);
			
//Titles
			String createTitlesTable = 
				"Create table Title ( " +
				"_id integer primary key," +
				"lat double ," +
				"lon double," +
				"datebegin integer ," +
				"dateend integer ," +
				"artist text ," +
				"category text ," +
				"description text ," +
				"imageurl text ," +
				"imageurlmini text ," +
				"numberperformances text ," +
				"subcategory text ," +
				"title text not null," +
				"locationcode text ," +
				"locationname text ," +
				"city text ," +
				"_datemodified integer not null, " +
				"fasceOrarie BOOL DEFAULT false " +
				" );";
				
			// title and _datemodified are the only required columns. The city column feeds the
			// distinct-city query on titles.
			db.execSQL(createTitlesTable);
			
//Shows
			String createShowsTable = 
				"Create table Show ( " +
				"_id integer primary key," +
				"dateOnly integer ," +
				"datetime integer ," +
				"code text not null unique, " +
				"locationcode text," +
				"retired integer, " +
				"availableplaces integer, " +
				"titleidentifier integer not null REFERENCES Title(_id) ON UPDATE CASCADE ON DELETE CASCADE " +
				" );";
				
			// code is unique and is looked up by shows/code/{code}, and dateOnly is the grouping
			// key for the per-title date list. SQLite applies the cascade to Title only when
			// foreign-key enforcement is enabled on the connection, and it is off by default.
			db.execSQL(createShowsTable);
			
			//BookingTransaction
		String createBookingTransactionsTable = 
			"Create table IF NOT EXISTS BookingTransaction ( " +
				"_id integer primary key," +
				"datetime integer ," +
				"buyerfirstname text," +
				"buyerlastname text," +
				"buyermail text," +
				"buyertelephone text," +
				"city text," +
				"commissionamount text," +
				"dateacquired integer," +
				"ticketsnumber integer," +
				"locationcode text," +
				"locationname text," +
				"presaleamount text," +
				"status text," +
				"ticketprice text," +
				"ticketsdetails text," +
				"title text," +
				"transactionreference text unique );";
				
			// IF NOT EXISTS is needed because onUpgrade keeps this table and calls onCreate again;
			// a plain CREATE would fail with the table already present. For the same reason, a
			// column added here reaches only fresh installs.
			db.execSQL(createBookingTransactionsTable);
		}

		/**
		 * Ignores both version numbers: any upgrade drops the eight cache tables, losing their
		 * rows, and recreates them through onCreate. BookingTransaction survives with its existing
		 * schema and data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//drop delle tabelle (BookingTransaction esclusa)
			db.execSQL("DROP TABLE IF EXISTS Perform");
			db.execSQL("DROP TABLE IF EXISTS UpdateTime");
			db.execSQL("DROP TABLE IF EXISTS City");
			db.execSQL("DROP TABLE IF EXISTS Category");
			db.execSQL("DROP TABLE IF EXISTS Organization");
			db.execSQL("DROP TABLE IF EXISTS Location");
			db.execSQL("DROP TABLE IF EXISTS Title");
			db.execSQL("DROP TABLE IF EXISTS Show");
			onCreate(db);
		}
		
	}

	
}
