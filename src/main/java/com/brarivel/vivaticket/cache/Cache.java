/*
 * Keeps server data (cities, categories, perform lists, locations, titles, shows and seat
 * availability) in the app's content provider and tracks how fresh each part is. Reader compares a
 * per-name timestamp in the update-time table against cacheValidity. Updater downloads XML through
 * XMLDowload, parses it with ResultParser, writes rows through the ContentResolver, stamps the
 * timestamp with DateWriter and reports to an optional CacheLoadingObserver. The shared
 * cachesInDownload list holds the names of downloads in progress; each path that ends a download,
 * whether it succeeds or fails, removes its name so the same request can run again. Parameterised
 * cache names are a Keys name plus codifiedCacheMap output, so Reader and Updater must build
 * exactly the same string for a timestamp to be found.
 */
package com.brarivel.vivaticket.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.brarivel.vivaticket.VivaTicketApplication;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.vivaticket.webservice.replies.ShowAvailability;
import com.brarivel.xml.XMLDowload;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class Cache {

	// Can be cached for *cacheValidity* milliseconds.
	public final static long cacheValidity = 4 * /* hours */1 * /* minutes */60 * /* seconds */60 * /* milliseconds */1000;

	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private Cache() {
		
	}

	/**
	 * Placed between a Keys name and the JSON of its parameters when includeQueryName is true,
	 * giving names such as "LocationCache*-*-*{...}".
	 */
	private static String nameAndParametersCodifiedSeparator = "*-*-*";

	/**
	 * Sorting the keys first fixes their insertion order, so equal maps give equal strings
	 * whatever order the HashMap iterates in. For example, {"city":"Roma","category":"3"} with
	 * includeQueryName true gives "*-*-*{"category":"3","city":"Roma"}".
	 */
	static String codifiedCacheMap(Map<String, String> parametersMap, boolean includeQueryName) {
		Set<String> keyset = parametersMap.keySet();
		List<String> keys = new ArrayList<String>(keyset);
		Collections.sort(keys);

		JSONObject obj = new JSONObject();

		for (int index = 0; index < keys.size(); index++) {
			String currKey = keys.get(index);
			try {
				// Map keys are unique, so each key is accumulated only once and no JSON arrays are
				// built.
				obj.accumulate(currKey, parametersMap.get(currKey));
			} catch (JSONException e) {
				// Entries that cannot be stored are skipped.
			}
		}

		return includeQueryName ? nameAndParametersCodifiedSeparator + obj.toString() : obj.toString();
	}

	static class DateWriter {

		private DateWriter() {

		}

		/**
		 * Stamps the cache with the current wall-clock time.
		 */
		static void setDateUpdatedForCache(String cacheName) {
			setDateUpdatedForCache(cacheName, System.currentTimeMillis());
		}

		/**
		 * Works as an upsert: it updates the row found by cache name and inserts a new row only
		 * when the update touched none. The cache name is stored in the values as well, so the
		 * inserted row can later be found through contentUriWithCacheName.
		 */
		static void setDateUpdatedForCache(String cacheName, long dateModified) {

			ContentValues contentValues = new ContentValues();
			contentValues.put("_datemodified", dateModified);
			contentValues.put("cachename", cacheName);

			ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

			int updatedCaches = resolver.update(DatabaseMetaData.UpdateTimeTableMetadata.contentUriWithCacheName(cacheName), contentValues, null, null);

			if (updatedCaches == 0) {
				resolver.insert(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, contentValues);
			}
		}
	}

	/**
	 * The constant names, through toString, are stored as cache names in the update-time table.
	 * Renaming a constant changes that string, so timestamps saved under the old name would no
	 * longer be found.
	 */
	enum Keys {

		CityCache,
		CategoryCache,
		LocationCache,
		ShowCache,
		TitleListCache,
	}

	public static class Reader {

		/**
		 * Returns false when no row exists for the name. Otherwise the age of the stored
		 * _datemodified decides the result. The cursor is closed on both paths.
		 */
		private static boolean isCacheUpdated(String cacheName) {
			boolean result = false;

			Uri cacheUri = DatabaseMetaData.UpdateTimeTableMetadata.contentUriWithCacheName(cacheName);
			Cursor queryCursor = VivaTicketApplication.getAppContext().getContentResolver().query(cacheUri, null, null, null, null);
			if (queryCursor.moveToFirst()) {
				long lastUpdateTime = queryCursor.getLong(queryCursor.getColumnIndex("_datemodified"));
				result = checkIfCacheIsValid(lastUpdateTime);
			}
			queryCursor.close();
			return result;
		}

		public static boolean isCityCacheUpdated() {
			return isCacheUpdated(Keys.CityCache.toString());
		}

		public static boolean isCategoryCacheUpdated() {
			return isCacheUpdated(Keys.CategoryCache.toString());
		}

		public static boolean isPerformListCacheUpdated(DatabaseMetaData.PerformTableMetadata.ListName listName) {
			return isCacheUpdated(listName.toString());
		}

		/**
		 * Checks the plain LocationCache stamp first, which updateLocations writes for requests
		 * with neither location code nor city. If that stamp is stale and a city is given, it
		 * checks the city-specific name, such as "LocationCache*-*-*{"city":"Roma"}", which
		 * updateLocations writes when it loads that city's list.
		 */
		public static boolean isLocationInfoCacheUpdated(String city) {
			boolean result = isCacheUpdated(Keys.LocationCache.toString());
			if (!result && !TextUtils.isEmpty(city)) {
				Map<String, String> parametersMap = new HashMap<String, String>();

				parametersMap.put("city", city);

				result = isCacheUpdated(Keys.LocationCache.toString() + Cache.codifiedCacheMap(parametersMap, true));
			}
			return result;
		}

		/**
		 * titleIdentifier must not be null because toString is called on it. The name built here
		 * matches the one updateShows stamps after loading the shows of that title.
		 */
		public static boolean isSpettacoliCacheUpdated(Integer titleIdentifier) {
			Map<String, String> parametersMap = new HashMap<String, String>();

			parametersMap.put("titleidentifier", titleIdentifier.toString());

			boolean result = isCacheUpdated(Keys.ShowCache.toString() + Cache.codifiedCacheMap(parametersMap, true));
			
			return result;
		}

		/**
		 * A fresh plain TitleListCache stamp answers true for every query. Otherwise the name is
		 * built from the given filters; the city, category, datebegin and title keys and the
		 * yyyy-MM-dd format mirror the map that updateTitleInfo passes on, which
		 * parsingOfTitlesXMLFinished turns into the stamped name.
		 */
		public static boolean isTitleCacheUpdated(String showCode, String locationCode, String city, Integer categoryIdentifier, VivaTicketServer.TimeInterval interval, Date customDate, String titleName) {
			boolean result = isCacheUpdated(Keys.TitleListCache.toString());
			if (!result) {
				Map<String, String> parametersMap = new HashMap<String, String>();

				if (!TextUtils.isEmpty(showCode)) {
					parametersMap.put("showCode", showCode);
				}
				if (!TextUtils.isEmpty(locationCode)) {
					parametersMap.put("locationcode", locationCode);
				}				

				if (!TextUtils.isEmpty(city)) {
					parametersMap.put("city", city);
				}

				if (categoryIdentifier != null) {
					parametersMap.put("category", categoryIdentifier.toString());
				}

				// Only one datebegin is stored. A named interval takes precedence over a custom
				// date, the same as in updateTitleInfo.
				if (interval != null) {
					parametersMap.put("datebegin", interval.toString());
				} else if (customDate != null) {
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					parametersMap.put("datebegin", dateFormatter.format(customDate));
				}
				
				if (titleName != null) {
					parametersMap.put("title", titleName);
				}

				// With no filters at all, the result stays false and no second lookup is made.
				if (parametersMap.size() > 0) {
					result = isCacheUpdated(Keys.TitleListCache.toString() + Cache.codifiedCacheMap(parametersMap, true));
				}

			}
			return result;
		}

		/**
		 * The uri must select exactly one row. Zero rows give false; more than one row, or a row
		 * without a _datemodified column, gives an IllegalArgumentException. When the row has an
		 * _infocomplete column, that flag alone decides the result and the age check is discarded.
		 */
		public static boolean isCacheAtUriUpdated(Uri uri) throws IllegalArgumentException {
			Cursor queryCursor = VivaTicketApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);

			IllegalArgumentException exception = null;
			boolean result = false;

			switch (queryCursor.getCount()) {
			case 0:
				result = false;
				break;
			case 1:
				queryCursor.moveToFirst();

				int dateModColumn = queryCursor.getColumnIndex("_datemodified");

				if (dateModColumn >= 0) {
					long lastUpdateTime = queryCursor.getLong(dateModColumn);

					result = checkIfCacheIsValid(lastUpdateTime);

					int infoCompleteColumn = queryCursor.getColumnIndex("_infocomplete");

					// Result is reset to false and becomes true only for a non-zero flag, so an
					// unreadable value counts as incomplete.
					if (infoCompleteColumn >= 0) {
						result = false;
						try {
							if (queryCursor.getInt(infoCompleteColumn) != 0) {
								result = true;
							}
						} catch (Exception e) {
							// The complete info value isn't valid.
						}
					}
				} else {
					exception = new IllegalArgumentException("Invalid Uri: " + uri);
				}
				break;
			default:
				exception = new IllegalArgumentException("Invalid Uri: " + uri);
				break;
			}

			queryCursor.close();

			// The exception is thrown only after the cursor is closed, so the invalid-uri paths do
			// not leave the cursor open.
			if (exception != null) {
				throw exception;
			}

			return result;
		}

		/**
		 * Check if the cache is still valid knowing the last update time.
		 * 
		 * @param lastUpdate
		 *            Time of the last update of the cache.
		 * @return Whether the cache is still valid.
		 */
		private static boolean checkIfCacheIsValid(long lastUpdate) {
			boolean result;
			long now = System.currentTimeMillis();
			// For example, a stamp three hours old gives 10,800,000 < 14,400,000, so the cache is
			// valid; a stamp exactly four hours old is not. A stamp in the future gives a negative
			// difference and counts as valid.
			result = (now - lastUpdate < cacheValidity);
			return result;
		}
	}

	public static class Updater {

		/**
		 * The list is synchronized because names are removed from AsyncTask background threads as
		 * well as from the calling code. Entries are Keys names, perform list names or request URL
		 * strings.
		 */
		static List<String> cachesInDownload = Collections.synchronizedList(new LinkedList<String>());

		private final static String LogTag = "Cache.Updater";

		private Updater() {

		}

		/**
		 * A name that is present means a download for it is running, and the update methods then
		 * return without doing anything.
		 */
		private static boolean isDownloadingCache(String cacheName) {
			return cachesInDownload.contains(cacheName);
		}

		private static void beginDownloadingCache(String cacheName) {
			cachesInDownload.add(cacheName);
		}

		static void endDownloadingCache(String cacheName) {
			// Package-visible so the title parsing step can also release the name; it removes one
			// occurrence of the name.
			cachesInDownload.remove(cacheName);
		}

		/**
		 * Skips the call if a city download is running. Otherwise the XML is parsed and written on
		 * an AsyncTask, so the observer is called from that background thread. The name is
		 * released before notifyChange and the observer callback, so an observer can start a new
		 * update at once.
		 */
		public static void updateCityList(final CacheLoadingObserver cacheLoadingObserver) {
			if (!isDownloadingCache(Keys.CityCache.toString())) {
				beginDownloadingCache(Keys.CityCache.toString());

				URL url = VivaTicketServer.cityListURL();
				XMLDowload.Delegate del = new com.brarivel.xml.XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						new AsyncTask<Document, Void, Void>() {

							@Override
							protected Void doInBackground(Document... params) {
								try {
									// Extraction happens before the delete, so a parse error
									// leaves the old city rows untouched.
									List<ContentValues> citiesContentValues = ResultParser.extractCitiesFromXML(params[0]);

									ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

									Uri uri = DatabaseMetaData.CityTableMetadata.ContentUri;

									// The table is fully replaced, so cities missing from the new
									// download disappear.
									resolver.delete(uri, null, null);

									int insertedItems = 0;
									// A row that fails with SQLException is logged and skipped.
									// insertedItems counts only rows that were stored, and the
									// timestamp is still written when some rows fail.
									for (ContentValues temporaryContentValue : citiesContentValues) {
										try {
											resolver.insert(uri, temporaryContentValue);
											insertedItems++;
										}
										catch (SQLException e) {
											Log.e(LogTag, "Update City: " + e.getLocalizedMessage());
										}
									}
									DateWriter.setDateUpdatedForCache(Keys.CityCache.toString());

									endDownloadingCache(Keys.CityCache.toString());
									resolver.notifyChange(uri, null);
									if (cacheLoadingObserver != null) {
										cacheLoadingObserver.loadingOfCacheFinished(DatabaseMetaData.CityTableMetadata.ContentUri, insertedItems);
									}
								} catch (Exception e) {
									endDownloadingCache(Keys.CityCache.toString());
									if (cacheLoadingObserver != null) {
										cacheLoadingObserver.loadingOfCacheFailed(e);
									}
								}
								return null;
							}
						}.execute(xmlDocument);
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(Keys.CityCache.toString());
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}

		/**
		 * The URL is built and logged before the in-progress check, so it is computed even for
		 * calls that are skipped. The download name is the list name, which keeps different lists
		 * independent.
		 */
		public static void updatePerformList(final DatabaseMetaData.PerformTableMetadata.ListName listName, final CacheLoadingObserver cacheLoadingObserver) {
			URL url = VivaTicketServer.performListURL(listName);
			Log.d("url_perform", url.toString());
			if (!isDownloadingCache(listName.toString())) {
				beginDownloadingCache(listName.toString());

				XMLDowload.Delegate del = new XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						try {
							List<ContentValues> performsContentValues = ResultParser.extractPerformFromXML(xmlDocument);

							// Only rows tagged with this list name are removed. The listname
							// column added below is what lets deletePerformForListName find them
							// on the next refresh.
							deletePerformForListName(listName);

							int insertedItems = 0;
							Uri uri = DatabaseMetaData.PerformTableMetadata.ContentUri;
							ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();
							// One timestamp is shared by every row of this refresh.
							long now = System.currentTimeMillis();
							for (ContentValues temporaryContentValue : performsContentValues) {
								temporaryContentValue.put("listname", listName.toString());
								temporaryContentValue.put("_datemodified", now);
								try {
									resolver.insert(uri, temporaryContentValue);
									insertedItems++;
								}
								catch (SQLException e) {
									Log.e(LogTag, "Update Perform List; " + e.getLocalizedMessage());
								}
							}
							DateWriter.setDateUpdatedForCache(listName.toString());

							// The observer and the change notification get the list-specific URI,
							// not the whole perform table.
							uri = DatabaseMetaData.PerformTableMetadata.contentUriWithListName(listName);

							endDownloadingCache(listName.toString());
							resolver.notifyChange(uri, null);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
							}
						} catch (Exception e) {
							endDownloadingCache(listName.toString());
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFailed(e);
							}
						}
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(listName.toString());
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}

		/**
		 * Same flow as updateCityList, except that parsing and writing run directly inside the
		 * delegate callback rather than on an AsyncTask.
		 */
		public static void updateCategoryList(final CacheLoadingObserver cacheLoadingObserver) {
			final String cacheName = Keys.CategoryCache.toString();
			if (!isDownloadingCache(cacheName)) {
				beginDownloadingCache(cacheName);

				URL url = VivaTicketServer.categoryURL();
				XMLDowload.Delegate del = new com.brarivel.xml.XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						try {
							List<ContentValues> categoriesContentValues = ResultParser.extractCategoriesFromXML(xmlDocument);

							ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

							Uri uri = DatabaseMetaData.CategoryTableMetadata.ContentUri;

							resolver.delete(uri, null, null);

							int insertedItems = 0;

							for (ContentValues temporaryContentValue : categoriesContentValues) {
								try {
									resolver.insert(uri, temporaryContentValue);
									insertedItems++;
								}
								catch (SQLException e) {
									Log.e(LogTag, "Update Category; " + e.getLocalizedMessage());
								}
							}
							DateWriter.setDateUpdatedForCache(cacheName);

							endDownloadingCache(cacheName);
							resolver.notifyChange(uri, null);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
							}
						} catch (Exception e) {
							endDownloadingCache(cacheName);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFailed(e);
							}
						}
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(cacheName);
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}

		/**
		 * Deletes only the perform rows that belong to the given list, leaving the other lists'
		 * rows in place.
		 */
		private static void deletePerformForListName(DatabaseMetaData.PerformTableMetadata.ListName listName) {
			ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

			Uri uri = DatabaseMetaData.PerformTableMetadata.contentUriWithListName(listName);

			resolver.delete(uri, null, null);
		}

		/**
		 * The request URL is the download name, so requests that differ in city, code or detail
		 * level can run at the same time, while an identical repeat is skipped. Rows are merged,
		 * not replaced: each row is looked up by codes and name and is then inserted or updated.
		 */
		public static void updateLocations(final String city, final String locationCode, final String locationName, final boolean loadCompleteInfos, final CacheLoadingObserver cacheLoadingObserver) {			
			final URL url = VivaTicketServer.locationURL(locationCode, city, loadCompleteInfos);
			final String cacheName = url.toString();
			if (!isDownloadingCache(cacheName)) {
				beginDownloadingCache(cacheName);

				XMLDowload.Delegate del = new XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						new AsyncTask<Document, Void, Void>() {

							@Override
							protected Void doInBackground(Document... params) {
								try {
									List<ContentValues> locationsContentValues;
									if (loadCompleteInfos) {
										locationsContentValues = ResultParser.extractLocationsFromXML(params[0]);
									} else {
										locationsContentValues = ResultParser.extractSmallLocationsFromXML(params[0]);
									}

									ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

									Uri uri = DatabaseMetaData.LocationTableMetadata.ContentUri;

									int insertedItems = 0;
									long now = System.currentTimeMillis();
									for (ContentValues row : locationsContentValues) {
										String code = row.getAsString("codes");
										String name = row.getAsString("name");
										Uri existenceUri = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(code, name, false);
										
										try {
											row.put("_datemodified", now);
											
											Cursor locationCursor = resolver.query(existenceUri, new String[]{"_id"}, null, null, null);
											int numExisting = locationCursor.getCount();
											locationCursor.close();
											
											// New rows have their codes wrapped in ';', for
											// example "A12" becomes ";A12;". Codes that already
											// contain ';' are stored unchanged.
											if (numExisting == 0) {
												// New locations store their codes wrapped in ';' separators.
												if (!code.contains(";")) {
													row.put("codes", ';' + code + ';');
												}
												resolver.insert(uri, row);
											} else {
												// With complete info, the codes value is dropped so
												// the update keeps the codes already stored for that
												// location.
												if (loadCompleteInfos) {
													row.remove("codes");
												}
												resolver.update(existenceUri, row, null, null);
											}
											// Counts both inserts and updates.
											insertedItems++;
										}
										catch (SQLException e) {
											Log.e(LogTag, "Update Location; " + e.getLocalizedMessage());
										}
									}
									
									// Only list requests, which have no location code, write a
									// stamp: the plain LocationCache name or the city-specific one
									// that isLocationInfoCacheUpdated reads. The stamp uses the
									// same now as the rows.
									if (TextUtils.isEmpty(locationCode)) {
										String codifiedCacheName = Keys.LocationCache.toString();
										if (!TextUtils.isEmpty(city)) {
											Map<String, String> parametersMap = new HashMap<String, String>();
											parametersMap.put("city", city);
											codifiedCacheName += Cache.codifiedCacheMap(parametersMap, true);
										}
										DateWriter.setDateUpdatedForCache(codifiedCacheName, now);
									}

									// This releases the request URL name taken when the download
									// began.
									endDownloadingCache(cacheName);
									resolver.notifyChange(uri, null);
									if (cacheLoadingObserver != null) {
										// When both a code and a name are given, the observer gets
										// the URI of that single location; otherwise it gets the
										// whole table.
										if (!TextUtils.isEmpty(locationCode) && !TextUtils.isEmpty(locationName)) {
											uri = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(locationCode, locationName, false);
										} else {
											uri = DatabaseMetaData.LocationTableMetadata.ContentUri;
										}
										cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
									}
								} catch (Exception e) {
									endDownloadingCache(cacheName);
									if (cacheLoadingObserver != null) {
										cacheLoadingObserver.loadingOfCacheFailed(e);
									}
								}
								return null;
							}
						}.execute(xmlDocument);
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(cacheName);
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}

		}

		/**
		 * Loads a single title by identifier, with every other filter null.
		 */
		public static void updateTitleInfo(Integer titleIdentifier, CacheLoadingObserver cacheLoadingObserver) {
			updateTitleInfo(titleIdentifier, null, null, null, null, null, null, cacheLoadingObserver);
		}

		/**
		 * Queries by show code. A perform identifier goes into the map as Perform_ID, so
		 * insertTitlesFromList links that perform to the stored title; because Perform_ID is
		 * present, parsingOfTitlesXMLFinished writes no timestamp.
		 */
		public static void updateTitleInfo(String showCode, String locationCode, Integer performIdentifier, CacheLoadingObserver cacheLoadingObserver) {

			URL url = VivaTicketServer.titoliShortURL(null, showCode, locationCode, null, null, null, null, null);

			Map<String, String> extraInfo = new HashMap<String, String>();

			if (performIdentifier != null) {
				extraInfo.put("Perform_ID", performIdentifier.toString());
			}

			updateTitleFromURL(url, cacheLoadingObserver, extraInfo);
		}

		/**
		 * The map both carries the title identifier, as "_id", and defines the cache name. When
		 * _id is present, no timestamp is written and the observer gets the single-title URI.
		 */
		public static void updateTitleInfo(Integer titleIdentifier, String locationCode, String city, Integer categoryIdentifier, VivaTicketServer.TimeInterval timeInterval, Date customDate, String titleName, CacheLoadingObserver cacheLoadingObserver) {

			URL url = VivaTicketServer.titoliShortURL(titleIdentifier, null, locationCode, city, categoryIdentifier, timeInterval, customDate, titleName);
			Log.d("url_updateTitleInfo", url.toString());
			Map<String,String> queryParameters = new HashMap<String, String>();
			if (titleIdentifier != null) {
				queryParameters.put("_id", titleIdentifier.toString());
			}
			if (!TextUtils.isEmpty(locationCode)) {
				queryParameters.put("locationcode", locationCode);
			}			
			if (!TextUtils.isEmpty(city)) {
				queryParameters.put("city", city);
			}
			if (categoryIdentifier != null) {
				queryParameters.put("category", categoryIdentifier.toString());
			}
			if (timeInterval != null) {
				queryParameters.put("datebegin", timeInterval.toString());
			} else if (customDate != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				queryParameters.put("datebegin", formatter.format(customDate));
			}
			if (titleName != null) {
				queryParameters.put("title", titleName);
			}
			updateTitleFromURL(url, cacheLoadingObserver, queryParameters);
		}
		
		/**
		 * With an empty map, a successful finish stamps the plain TitleListCache name, the same
		 * name that isTitleCacheUpdated checks first.
		 */
		public static void updateTitleInfoFromAroundMe(double userLatitude, double userLongitude, CacheLoadingObserver cacheLoadingObserver) {
			URL url = VivaTicketServer.getAroundMeURL(userLatitude, userLongitude);
			Map<String,String> queryParameters = new HashMap<String, String>();
			updateTitleFromURL(url, cacheLoadingObserver, queryParameters);
		}

		/**
		 * The request URL is the download name. Here it is released only when parsing fails or the
		 * handoff throws; parsingOfTitlesXMLFinished, which receives the same cacheName, releases
		 * it when parsing ends.
		 */
		private static void updateTitleFromURL(final URL url, final CacheLoadingObserver cacheLoadingObserver, final Map<String, String> queryParameters) {

			final String cacheName = url.toString();
			if (!isDownloadingCache(cacheName)) {
				beginDownloadingCache(cacheName);

				final XMLDowload.Delegate del = new XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {						
						try {
							ResultParser.aSyncExtractTitleFromXML(xmlDocument, cacheLoadingObserver, queryParameters, cacheName);
						} catch (Exception e) {
							endDownloadingCache(cacheName);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFailed(e);
							}
						}
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(cacheName);
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}

		/**
		 * Upserts one title by its _id and returns false only when the write raised SQLException.
		 * The perform link below runs even after a failed write. contentValues must contain _id,
		 * because unboxing a null Integer throws.
		 */
		public static boolean insertTitlesFromList(final ContentValues contentValues, final Map<String, String> queryParameters, long now) {
			ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();

			Uri uri = DatabaseMetaData.TitleTableMetadata.ContentUri;

			Uri insertedUri = null;
			boolean result = true;

			int titleIdentifier = contentValues.getAsInteger("_id");
			Uri updateUri = ContentUris.withAppendedId(uri, titleIdentifier);
			try {
				contentValues.put("_datemodified", now);
				Cursor titleCursor = resolver.query(updateUri, new String[]{"_id"}, null, null, null);
				int numExisting = titleCursor.getCount();
				titleCursor.close();
				
				if (numExisting == 0) {
					insertedUri = resolver.insert(uri, contentValues);
				} else {
					resolver.update(updateUri, contentValues, null, null);
				}
			}
			catch (SQLException e) {
				Log.e(LogTag, "Update Title: " + e.getLocalizedMessage());
				result = false;
			}
			
			String performIdentifierString = queryParameters.get("Perform_ID");

			if (performIdentifierString != null) {
				if (insertedUri != null) {
					// After an insert, the stored id is read from the returned URI: the path
					// segment just past the table URI's segments. For example, a table path
					// [titles] and a returned path [titles, 42] give 42.
					titleIdentifier = Integer.parseInt(insertedUri.getPathSegments().get(uri.getPathSegments().size()));
				}
				Integer performIdentifier = Integer.parseInt(performIdentifierString);

				Uri performUpdateUri = ContentUris.withAppendedId(DatabaseMetaData.PerformTableMetadata.ContentUri, performIdentifier);

				ContentValues updateValue = new ContentValues();
				updateValue.put("titleidentifier", titleIdentifier);

				// Points the perform row at this title; a Perform_ID that is not a number throws
				// NumberFormatException out of this method.
				resolver.update(performUpdateUri, updateValue, null, null);
			}
			
			return result;
		}

		/**
		 * Called when a title parse ends. List queries (no _id and no Perform_ID) get a timestamp;
		 * for example {"city":"Roma","category":"3"} stamps
		 * "TitleListCache*-*-*{"category":"3","city":"Roma"}", and an empty map stamps plain
		 * TitleListCache. The download name is then released and the observer is told.
		 */
		public static void parsingOfTitlesXMLFinished(final CacheLoadingObserver cacheLoadingObserver, final long dateModified, final Map<String, String> queryParameters, final String cacheName, int insertedItems) {

			Integer titleIdentifer = null;
			Integer performIdentifier = null;

			try {
				if (queryParameters.containsKey("_id")) {
					titleIdentifer = Integer.parseInt(queryParameters.get("_id"));
				}
				if (queryParameters.containsKey("Perform_ID")) {
					performIdentifier = Integer.parseInt(queryParameters.get("Perform_ID"));
				}

				if ((titleIdentifer == null) && (performIdentifier == null)) {
					String actualCacheName = Keys.TitleListCache.toString();

					if (queryParameters.size() > 0) {
						actualCacheName += Cache.codifiedCacheMap(queryParameters, true);
					}
					DateWriter.setDateUpdatedForCache(actualCacheName, dateModified);
				}

				// The name is released before the observer runs, so the observer can start the
				// same request again.
				endDownloadingCache(cacheName);
				if (cacheLoadingObserver != null) {
					Uri uri;
					if (titleIdentifer == null) {
						uri = DatabaseMetaData.TitleTableMetadata.ContentUri;
					} else {
						uri = ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, titleIdentifer);
					}
					cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
				}
			} catch (Exception e) {
				endDownloadingCache(cacheName);
				if (cacheLoadingObserver != null) {
					cacheLoadingObserver.loadingOfCacheFailed(e);
				}
			}
		}
		
		/**
		 * titleIdentifier must not be null, because its toString builds the stamped name. The
		 * shows of that title are fully replaced, and the ShowCache stamp written here is the one
		 * isSpettacoliCacheUpdated reads.
		 */
		public static void updateShows(final Integer titleIdentifier, final CacheLoadingObserver cacheLoadingObserver) {
			URL url = VivaTicketServer.showsURL(titleIdentifier);
			Log.d("url_updateShows", url.toString());
			final String cacheName = url.toString();
			if (!isDownloadingCache(cacheName)) {
				beginDownloadingCache(cacheName);

				XMLDowload.Delegate del = new XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						try {
							List<ContentValues> showsContentValues = ResultParser.extractShowsFromXML(xmlDocument);

							ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();
							
							Uri uri = DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(titleIdentifier);

							resolver.delete(uri, null, null);

							int insertedItems = 0;
							
							for (ContentValues temporaryContentValue : showsContentValues) {
								// -1 marks availability as still to be loaded.
								temporaryContentValue.put("availableplaces", -1);
								try {
									resolver.insert(uri, temporaryContentValue);
									insertedItems++;
								}
								catch (SQLException e) {
									Log.e(LogTag, "Update Show: " + e.getLocalizedMessage());
								}
							}
							
							String codifiedCacheName = Keys.ShowCache.toString();
							
							Map<String, String> parametersMap = new HashMap<String, String>();

							parametersMap.put("titleidentifier", titleIdentifier.toString());

							codifiedCacheName += Cache.codifiedCacheMap(parametersMap, true);
							
							DateWriter.setDateUpdatedForCache(codifiedCacheName);

							endDownloadingCache(cacheName);
							resolver.notifyChange(uri, null);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
							}
						} catch (Exception e) {
							endDownloadingCache(cacheName);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFailed(e);
							}
						}
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(cacheName);
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}		
		
		/**
		 * Only updates availableplaces on existing show rows found by show code. It deletes
		 * nothing, inserts nothing and writes no timestamp. insertedItems counts update calls that
		 * did not throw, not rows actually changed.
		 */
		public static void updateAvailabilityFor(List<String> codesList, List<String> locationCodes, final CacheLoadingObserver cacheLoadingObserver) {
			URL url = VivaTicketServer.availabilityURL(codesList, locationCodes);
			Log.d("url_availabilityURL", url.toString());
			final String cacheName = url.toString();
			if (!isDownloadingCache(cacheName)) {
				beginDownloadingCache(cacheName);

				XMLDowload.Delegate del = new XMLDowload.Delegate() {

					@Override
					public void xmlParsingFinished(URL url, Document xmlDocument) {
						try {
							List<ShowAvailability> showAvailabilities = ResultParser.extractAvailabilityFromXML(xmlDocument);

							ContentResolver resolver = VivaTicketApplication.getAppContext().getContentResolver();
							
							Uri uri = DatabaseMetaData.ShowTableMetadata.ContentUri;

							int insertedItems = 0;
							
							for (ShowAvailability showAvailability : showAvailabilities) {
								Uri updateUri = DatabaseMetaData.ShowTableMetadata.contentUriWithCode(showAvailability.getShowCode());
								
								ContentValues cv = new ContentValues();
								cv.put("availableplaces", Integer.valueOf(showAvailability.getAvailable()));
								cv.put("code", showAvailability.getShowCode());
								try {
									resolver.update(updateUri, cv, null, null);
									insertedItems++;
								}
								catch (SQLException e) {
									Log.e(LogTag, "Update Show: " + e.getLocalizedMessage());
								}
							}

							endDownloadingCache(cacheName);
							// Notifies and reports the whole show table URI, because the updated
							// shows can belong to any title.
							resolver.notifyChange(uri, null);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFinished(uri, insertedItems);
							}
						} catch (Exception e) {
							endDownloadingCache(cacheName);
							if (cacheLoadingObserver != null) {
								cacheLoadingObserver.loadingOfCacheFailed(e);
							}
						}
					}

					@Override
					public void xmlParsingFailed(URL url, Exception anException) {
						endDownloadingCache(cacheName);
						if (cacheLoadingObserver != null) {
							cacheLoadingObserver.loadingOfCacheFailed(anException);
						}
					}
				};

				new XMLDowload(del, url);
			}
		}		
	}
}
