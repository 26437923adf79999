/*
 * Defines the names, content URIs, MIME types and column maps that describe the app's database
 * schema under one content authority. Each nested class stands for one table. Its string constants
 * give the table and column names, and its ContentUri is the root for every URI of that table. Its
 * helper methods append fixed path words and a caller value to that root. MIME types join one
 * shared dir or item prefix with a per-table item type, and every ProjectionMap maps each listed
 * column name to itself, built once when its class is first initialized.
 */
package com.brarivel.vivaticket.database;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Constants class for the database schema.
 * This class is not instantiable
 */
public class DatabaseMetaData {

  /**
   * Standard Android cursor MIME prefixes; each table appends its own item type, so a directory
   * type reads like "vnd.android.cursor.dir/vnd.vivaticket.perform".
   */
  private static final String androidDirPrefix = "vnd.android.cursor.dir";
  private static final String androidItemPrefix = "vnd.android.cursor.item";
  public static final String DatabaseName = "VivaTicket.sqlite3";
  public static final int DatabaseVersion = 70;
  public static final String Authority = "it.vivaticket.provider";

  private DatabaseMetaData() {
  }

  /**
   * Mixin interface: the tables that implement it (Perform, Title, Organization, Location,
   * UpdateTime) inherit the _DATE_MODIFIED column constant.
   */
  public interface DateModifiedColumns {
    public static final String _DATE_MODIFIED = "_datemodified";

  }

  /**
   * Mixin like DateModifiedColumns; only LocationTableMetadata implements it, and its projection
   * map is the only one holding _INFO_COMPLETE.
   */
  public interface InfoInCacheAreComplete {
    public static final String _INFO_COMPLETE = "_infocomplete";
  }

  /**
   * Perform table; BaseColumns supplies _ID ("_id") and DateModifiedColumns supplies
   * _DATE_MODIFIED, and both are in its projection map.
   */
  public static final class PerformTableMetadata implements BaseColumns, DateModifiedColumns {
    public static final String TableName = "Perform";
    /**
     * Named "showdatetime" here, while the Show table's date column is "datetime".
     */
    public static final String DateTimeKey = "showdatetime";
    public static final String CityKey = "city";
    public static final String TitleKey = "title";
    public static final String LocationNameKey = "locationname";
    public static final String CategoryKey = "category";
    public static final String ImageUrlKey = "imageurl";
    public static final String LocationCodeKey = "locationcode";
    public static final String ShowCodeKey = "showcode";
    public static final String EventIdentifierKey = "event_id";
    public static final String TitleIdentifierKey = "titleidentifier";
    public static final String ListNameKey = "listname";

    public static final String LatKey = "lat";
    public static final String LonKey = "lon";
    public static final String DistrictKey = "district";

    protected static final String ContentUriFirstPathComponent = "performs";
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.perform";
    /**
     * Worked values: "vnd.android.cursor.dir/vnd.vivaticket.perform" for many rows and
     * "vnd.android.cursor.item/vnd.vivaticket.perform" for one row.
     */
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static Uri distinctCitiesContentUriWithListName(ListName listName) {
      Uri baseUri = Uri.withAppendedPath(PerformTableMetadata.ContentUri, "cities");
      Uri result = Uri.withAppendedPath(baseUri, listName.toString());
      return result;
    }

    public static Uri contentUriWithListName(ListName listName) {
      final Uri uri = Uri.withAppendedPath(ContentUri, "list");
      return Uri.withAppendedPath(uri, listName.toString());
    }

    /**
     * toString() of these constants is their declared name, which becomes a path segment in the
     * two methods above, so renaming a constant changes the URI text.
     */
    public enum ListName {
      HotList, NewsList, LastMinute
    }

    /**
     * Built once when the class is initialized and shared by every caller; its keys are exactly
     * the columns put in progectionMap below.
     */
    public static final HashMap<String, String> ProjectionMap = progectionMap();
    /**
     * Resolves to "upper(title), title": rows sort case-insensitively by title, and titles that
     * differ only in case are then ordered by the raw value.
     */
    public static final String DefaultSortKey = String.format("upper(%s), %s", TitleKey, TitleKey);

    /**
     * Each entry maps a column name to itself, so a lookup returns the same name; a column not put
     * here has no entry.
     */
    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(_ID,_ID);
      result.put(LocationCodeKey,LocationCodeKey);
      result.put(ShowCodeKey,ShowCodeKey);
      result.put(TitleKey,TitleKey);
      result.put(LocationNameKey,LocationNameKey);
      result.put(CategoryKey,CategoryKey);
      result.put(DateTimeKey,DateTimeKey);
      result.put(ImageUrlKey,ImageUrlKey);
      result.put(CityKey,CityKey);
      result.put(EventIdentifierKey,EventIdentifierKey);

      result.put(LatKey,LatKey);
      result.put(LonKey,LonKey);
      result.put(DistrictKey,DistrictKey);
      result.put(ListNameKey,ListNameKey);
      result.put(TitleIdentifierKey,TitleIdentifierKey);
      result.put(_DATE_MODIFIED,_DATE_MODIFIED);
      return result;
    }
  }

  /**
   * Show table; it implements only BaseColumns, so it has no _DATE_MODIFIED column constant.
   */
  public static final class ShowTableMetadata implements BaseColumns {

    public static final String TableName = "Show";
    public static final String DateTimeKey = "datetime";
    public static final String DateOnlyKey = "dateOnly";
    public static final String LocationCodeKey = "locationcode";
    public static final String TitleIdentifierKey = "titleidentifier";
    public static final String RetiredKey = "retired";
    public static final String AvailablePlacesKey = "availableplaces";
    /**
     * The show code column is named "code" here, unlike "showcode" in the Perform table.
     */
    public static final String ShowCodeKey = "code";

    protected static final String ContentUriFirstPathComponent = "shows";
    /**
     * Sorts by the datetime column alone, with no case folding.
     */
    public static final String DefaultSortKey = DateTimeKey;
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.show";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static Uri contentUriWithTitleIdentifier(Integer titleIdentifier) {
      Uri baseUri = Uri.withAppendedPath(ShowTableMetadata.ContentUri, "title");
      return ContentUris.withAppendedId(baseUri, titleIdentifier);
    }

    public static Uri contentUriPerAcquisireDateMostreDalTitolo(Integer titleIdentifier) {
      Uri baseUri = Uri.withAppendedPath(ShowTableMetadata.ContentUri, "dateMostre");
      return ContentUris.withAppendedId(baseUri, titleIdentifier);
    }

    public static Uri contentUriWithCode(String showCode) {
      Uri baseUri = Uri.withAppendedPath(ShowTableMetadata.ContentUri, "code");
      return Uri.withAppendedPath(baseUri, showCode);
    }

    public static final HashMap<String, String> ProjectionMap = progectionMap();

    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(DateTimeKey,DateTimeKey);
      result.put(RetiredKey,RetiredKey);
      // The literal "_id" equals BaseColumns._ID, the key the other tables' maps use.
      result.put("_id", "_id");
      result.put(ShowCodeKey, ShowCodeKey);
      result.put(AvailablePlacesKey, AvailablePlacesKey);
      result.put(TitleIdentifierKey, TitleIdentifierKey);
      result.put(LocationCodeKey, LocationCodeKey);
      return result;
    }
  }

  /**
   * City table: a name column plus _id, sorted by default as "upper(name), name".
   */
  public static final class CityTableMetadata implements BaseColumns {

    public static final String TableName = "City";
    public static final String NameKey = "name";
    protected static final String ContentUriFirstPathComponent = "cities";
    public static final String DefaultSortKey = String.format("upper(%s), %s", NameKey, NameKey);
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.city";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static final HashMap<String, String> ProjectionMap = progectionMap();

    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(NameKey,NameKey);
      result.put(_ID, _ID);
      return result;
    }
  }

  /**
   * Same shape as the City table, a name column plus _id with the same default sort, but under the
   * "categories" path and its own MIME type.
   */
  public static final class CategoryTableMetadata implements BaseColumns {

    public static final String TableName = "Category";
    public static final String NameKey = "name";
    protected static final String ContentUriFirstPathComponent = "categories";
    public static final String DefaultSortKey = String.format("upper(%s), %s", NameKey, NameKey);
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.category";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static final HashMap<String, String> ProjectionMap = progectionMap();

    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(NameKey,NameKey);
      result.put(_ID, _ID);
      return result;
    }
  }

  /**
   * Title table; its ContentUri is written with the literal "titles" rather than through
   * ContentUriFirstPathComponent, so the two must be kept in step by hand.
   */
  public static final class TitleTableMetadata implements BaseColumns, DateModifiedColumns {

    public static final String TableName = "Title";

    public static final String TitleKey = "title";
    public static final String CategoryKey = "category";
    public static final String SubCategoryKey = "subcategory";
    public static final String ArtistKey = "artist";
    /**
     * Same "lat" and "lon" column names as the Perform table.
     */
    public static final String LatitudineKey = "lat";
    public static final String LongitudineKey = "lon";
    public static final String CityKey = "city";
    public static final String DescriptionKey = "description";

    public static final String LocationCodeKey = "locationcode";
    public static final String LocationNameKey = "locationname";
    public static final String NumberOfPerformancesKey = "numberperformances";
    public static final String ImageUrlKey = "imageurl";
    public static final String ImageUrlMiniKey = "imageurlmini";
    public static final String DateBeginKey = "datebegin";
    public static final String DateEndKey = "dateend";
    public static final String FasceOrarie = "fasceOrarie";

    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/titles");
    public static final Uri DistinctCitiesContentUri = Uri.withAppendedPath(TitleTableMetadata.ContentUri, "cities");
    public static final String DefaultSortKey = String.format("upper(%s), %s", TitleKey, TitleKey);
    protected static final String ContentUriFirstPathComponent = "titles";
    private static final String ItemType = "vnd.vivaticket.title";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    /**
     * Entries cover the title columns listed below plus _id and _DATE_MODIFIED, each mapped to
     * itself.
     */
    public static final HashMap<String, String> ProjectionMap = progectionMap();

    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(TitleKey, TitleKey);
      result.put(LocationCodeKey, LocationCodeKey);
      result.put(LocationNameKey,LocationNameKey);
      result.put(CityKey,CityKey);
      result.put(NumberOfPerformancesKey,NumberOfPerformancesKey);
      result.put(CategoryKey,CategoryKey);
      result.put(SubCategoryKey,SubCategoryKey);
      result.put(DescriptionKey,DescriptionKey);
      result.put(ImageUrlKey,ImageUrlKey);
      result.put(ImageUrlMiniKey,ImageUrlMiniKey);
      result.put(ArtistKey,ArtistKey);
      result.put(DateBeginKey,DateBeginKey);
      result.put(DateEndKey,DateEndKey);
      result.put(_ID, _ID);
      result.put(_DATE_MODIFIED, _DATE_MODIFIED);
      result.put(FasceOrarie, FasceOrarie);
      return result;
    }

  }

  /**
   * Organization table; its ContentUri uses the literal "organizations", matching
   * ContentUriFirstPathComponent by hand.
   */
  public static final class OrganizationTableMetadata implements BaseColumns, DateModifiedColumns {

    public static final String TableName = "Organization";

    public static final String NameKey = "name";
    public static final String AddressKey = "address";
    public static final String CityKey = "city";
    public static final String DistrictKey = "district";
    public static final String TelephoneKey = "telephone";
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/organizations");
    public static final String DefaultSortKey = String.format("upper(%s), %s", NameKey, NameKey);
    protected static final String ContentUriFirstPathComponent = "organizations";
    private static final String ItemType = "vnd.vivaticket.organization";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static final HashMap<String, String> ProjectionMap = progectionMap();

    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(NameKey, NameKey);
      result.put(AddressKey, AddressKey);
      result.put(CityKey, CityKey);
      result.put(DistrictKey,DistrictKey);
      result.put(TelephoneKey,TelephoneKey);
      result.put(_ID, _ID);
      result.put(_DATE_MODIFIED, _DATE_MODIFIED);
      return result;
    }

  }

  /**
   * Location table; the only one implementing InfoInCacheAreComplete, so it alone has the
   * _infocomplete column.
   */
  public static final class LocationTableMetadata implements BaseColumns, DateModifiedColumns, InfoInCacheAreComplete {

    public static final String TableName = "Location";

    public static final String NameKey = "name";
    public static final String OrganisationKey = "organization";
    public static final String CodesKey = "codes";
    public static final String TypeKey = "type";
    public static final String AddressKey = "address";
    public static final String CityKey = "city";
    public static final String ZIPCodeKey = "zipcode";
    public static final String DistrictKey = "district";
    public static final String DescriptionKey = "description";
    public static final String TelephoneKey = "telephone";
    public static final String FaxKey = "fax";
    public static final String MailKey = "mail";
    public static final String HowToReachUsKey = "howtoreachus";
    public static final String DisabledInfoKey = "disabledinfo";
    public static final String ParkingInfoKey = "parkinginfo";
    public static final String OpeningTimeKey = "openingtime";
    public static final String WebsiteKey = "website";
    public static final String ImageUrlKey = "imageurl";

    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/locations");
    public static final String DefaultSortKey = String.format("upper(%s), %s", NameKey, NameKey);
    protected static final String ContentUriFirstPathComponent = "locations";
    private static final String ItemType = "vnd.vivaticket.location";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static final HashMap<String, String> ProjectionMap = progectionMap();

    public static Uri contentUriWithListCodesAndName(String commaSeparatedListCodes, String name, boolean isSelectOnEqual) {
      // States the precondition that neither string is null; name is also dereferenced by
      // replaceAll below.
      assert (name != null && commaSeparatedListCodes != null);
      // The last segment picks the match mode: "exact" when isSelectOnEqual is true, otherwise
      // "like".
      String equalOp = isSelectOnEqual ? "exact" : "like";
      Uri intermediate = Uri.withAppendedPath(ContentUri, commaSeparatedListCodes);
      // Slashes are removed so the name stays one path segment between the codes and the match
      // word; replaceAll takes a regex, in which "/" has no special meaning.
      intermediate = Uri.withAppendedPath(intermediate, name.replaceAll("/", ""));
      Uri result = Uri.withAppendedPath(intermediate, equalOp);
      return result;
    }

    /**
     * Largest map: every declared Location column plus _INFO_COMPLETE, _ID and _DATE_MODIFIED,
     * each mapped to itself.
     */
    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(NameKey, NameKey);
      result.put(OrganisationKey, OrganisationKey);
      result.put(CodesKey, CodesKey);
      result.put(TypeKey,TypeKey);
      result.put(AddressKey,AddressKey);
      result.put(CityKey,CityKey);
      result.put(ZIPCodeKey,ZIPCodeKey);
      result.put(DistrictKey,DistrictKey);
      result.put(DescriptionKey,DescriptionKey);

      result.put(TelephoneKey,TelephoneKey);
      result.put(FaxKey,FaxKey);
      result.put(MailKey,MailKey);
      result.put(HowToReachUsKey,HowToReachUsKey);
      result.put(DisabledInfoKey,DisabledInfoKey);
      result.put(ParkingInfoKey,ParkingInfoKey);
      result.put(OpeningTimeKey,OpeningTimeKey);
      result.put(WebsiteKey,WebsiteKey);
      result.put(ImageUrlKey,ImageUrlKey);
      result.put(_INFO_COMPLETE,_INFO_COMPLETE);

      result.put(_ID, _ID);
      result.put(_DATE_MODIFIED, _DATE_MODIFIED);
      return result;
    }
  }

  /**
   * UpdateTime table: a cache name column alongside _DATE_MODIFIED from the mixin and _id from
   * BaseColumns.
   */
  public static final class UpdateTimeTableMetadata implements BaseColumns, DateModifiedColumns {
    public static final String TableName = "UpdateTime";
    public static final String CacheNameKey = "cachename";
    protected static final String ContentUriFirstPathComponent = "updatetimes";
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.updatetime";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static Uri contentUriWithCacheName(String cacheName) {
      final Uri baseUri = Uri.withAppendedPath(ContentUri, "name");
      return Uri.withAppendedPath(baseUri, cacheName);
    }
    public static final HashMap<String, String> ProjectionMap = progectionMap();
    private static HashMap<String, String> progectionMap() {
      final HashMap<String, String> result = new HashMap<String, String>();
      result.put(CacheNameKey, CacheNameKey);
      result.put(_DATE_MODIFIED, _DATE_MODIFIED);
      result.put(_ID, _ID);
      return result;
    }
  }


  /**
   * Booking table; it implements only BaseColumns, so rows carry _id but no _DATE_MODIFIED.
   */
  public static final class BookingTransactionTableMetadata implements BaseColumns {
    public static final String TableName = "BookingTransaction";
    public static final String TransactionReferenceKey = "transactionreference";

    public static final String TitleKey = "title";
    public static final String DateTimeKey = "datetime";
    public static final String StatusKey = "status";

    public static final String LocationCodeKey = "locationcode";
    public static final String LocationNameKey = "locationname";
    public static final String CityKey = "city";

    public static final String BuyerFirstNameKey = "buyerfirstname";
    public static final String BuyerMailKey = "buyermail";
    public static final String BuyerTelephoneKey = "buyertelephone";
    public static final String BuyerLastNameKey = "buyerlastname";

    public static final String DateAcquiredKey = "dateacquired";
    public static final String TicketPriceKey = "ticketprice";
    public static final String CommissionAmountKey = "commissionamount";
    public static final String PresaleAmountKey = "presaleamount";
    public static final String TicketsNumberKey = "ticketsnumber";
    public static final String TicketsDetailsKey = "ticketsdetails";

    /**
     * Declared before the Uri fields, which works because progectionMap reads only compile-time
     * string constants, already inlined when this initializer runs.
     */
    public static final HashMap<String, String> ProjectionMap = progectionMap();

    protected static final String ContentUriFirstPathComponent = "bookingtransactions";
    public static final Uri ContentUri = Uri.parse("content://" + Authority + "/" + ContentUriFirstPathComponent);
    private static final String ItemType = "vnd.vivaticket.booking";
    public static final String ContentTypeDirectory = androidDirPrefix + "/" + ItemType;
    public static final String ContentTypeSingleItem = androidItemPrefix + "/" + ItemType;

    public static Uri contentUriWithReference(final String reference) {
      final Uri baseUri = Uri.withAppendedPath(ContentUri, "reference");
      return Uri.withAppendedPath(baseUri, reference);
    }

    /**
     * Holds every column declared above plus _ID, each mapped to itself.
     */
    private static HashMap<String, String> progectionMap(){
      final HashMap<String, String> map = new HashMap<String, String>();
      map.put(TransactionReferenceKey, TransactionReferenceKey);

      map.put(TitleKey, TitleKey);
      map.put(DateTimeKey, DateTimeKey);
      map.put(StatusKey, StatusKey);

      map.put(LocationCodeKey, LocationCodeKey);
      map.put(LocationNameKey, LocationNameKey);
      map.put(CityKey, CityKey);

      map.put(BuyerFirstNameKey, BuyerFirstNameKey);
      map.put(BuyerMailKey, BuyerMailKey);
      map.put(BuyerTelephoneKey, BuyerTelephoneKey);
      map.put(BuyerLastNameKey, BuyerLastNameKey);

      map.put(DateAcquiredKey, DateAcquiredKey);
      map.put(TicketPriceKey, TicketPriceKey);
      map.put(CommissionAmountKey, CommissionAmountKey);
      map.put(PresaleAmountKey, PresaleAmountKey);
      map.put(TicketsNumberKey, TicketsNumberKey);
      map.put(TicketsDetailsKey, TicketsDetailsKey);
      map.put(_ID,_ID);
      return map;
    }
  }
}
