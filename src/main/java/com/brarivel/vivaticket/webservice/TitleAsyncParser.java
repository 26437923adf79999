/*
 * Parses a title-list XML element on a background thread and stores each title entry in the cache
 * as one row of column values. doInBackground walks the children of the titoli element and maps
 * the known child tags to column names. Along the way it converts dates to epoch milliseconds,
 * image names to full URLs, coordinates to doubles and fasceOrarie to a boolean. Each row goes to
 * Cache.Updater under one shared modification timestamp. On the UI thread, a progress update
 * notifies observers of the title content URI, and onPostExecute reports the timestamp and insert
 * count back through Cache.Updater, together with the observer, query parameters and cache name
 * given at construction.
 */
package com.brarivel.vivaticket.webservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brarivel.vivaticket.VivaTicketApplication;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An AsyncTask instance can be executed only once, so the fields below carry the state of a single
 * run from doInBackground to onPostExecute.
 */
class TitleAsyncParser extends AsyncTask<Element, Void, Void> {
    
    private CacheLoadingObserver observer;
    private Map<String, String> queryParameters;
    private String cacheName;
    private long dateModified;
    private static final int BufferSize = -1;
    private int numberOfInsertedTitles;
    
    TitleAsyncParser(CacheLoadingObserver observer, Map<String, String> queryParameters, String cacheName) {
        super();
        this.observer = observer;
        this.queryParameters = queryParameters;
        this.cacheName = cacheName;
    }
    
    @Override
    protected Void doInBackground(Element... params) {
        // The timestamp is taken once, before any insert, so every row of this run and the final
        // report share the same value.
        dateModified = System.currentTimeMillis();
        numberOfInsertedTitles = 0;
        // Only the first argument is read, and the titoli element is looked up among its direct
        // children only.
        Element titoliElement = ResultParser.getElementWithNameInNodeList(params[0].getChildNodes(), 
                "titoli");
        // Maps XML child tag names to cache column names; any tag not in the map is ignored, and
        // lat, lon and fasceOrarie keep their own names.
        Map<String, String> elementNameToTableKey = new HashMap<String, String>();
        elementNameToTableKey.put("vcode", "locationcode");
        elementNameToTableKey.put("vname", "locationname");
        elementNameToTableKey.put("vcity", "city");
        elementNameToTableKey.put("titolo_editato", "title");
        elementNameToTableKey.put("numperf", "numberperformances");
        elementNameToTableKey.put("cat", "category");
        elementNameToTableKey.put("sottocat", "subcategory");
        elementNameToTableKey.put("descrizione", "description");
        elementNameToTableKey.put("img", "imageurl");
        elementNameToTableKey.put("img_mini", "imageurlmini");
        elementNameToTableKey.put("datainizio", "datebegin");
        elementNameToTableKey.put("datafine", "dateend");
        elementNameToTableKey.put("artista", "artist");
        elementNameToTableKey.put("lat", "lat");
        elementNameToTableKey.put("lon", "lon");
        elementNameToTableKey.put("fasceOrarie", "fasceOrarie");
        NodeList titoliChildList = titoliElement.getChildNodes();
        // The base path is fetched before the loop because every image field of every title is
        // prefixed with it; the search runs from the end of the child list.
        String baseImagePath = ResultParser.valueFromNode(ResultParser.getElementWithNameInNodeListReverseSearch(titoliChildList, 
                "baseimagepath"));
        int length = titoliChildList.getLength();
        // Counts every child node the loop visits, including text nodes and elements that are not
        // titolo.
        int currentlyInBuffer = 0;
        for (int elementsIndex = 0; elementsIndex < length; elementsIndex++) {
            Node nodeToImport = titoliChildList.item(elementsIndex);
            final String nodeName = nodeToImport.getNodeName();
            if (nodeToImport instanceof Element) {
                // The tag comparison ignores case; text nodes and any other elements add no row.
                if (nodeName.equalsIgnoreCase("titolo")) {
                    Element elementToImport = (Element) nodeToImport;
                    ContentValues titleCV = new ContentValues();
                    NodeList elementToImportChildren = elementToImport.getChildNodes();
                    // Spaces inside the id attribute are removed before parsing, so "12 34"
                    // becomes 1234; an empty or non-numeric id throws NumberFormatException and
                    // ends the task.
                    titleCV.put("_id", Integer.parseInt(elementToImport.getAttribute("id").replaceAll(" ", ""))); //removing spaces by hand
                    for (int childrenIndex = 0; childrenIndex < elementToImportChildren.getLength(); childrenIndex++) {
                        Node child = elementToImportChildren.item(childrenIndex);
                        String childName = child.getNodeName();
                        String childValue = ResultParser.valueFromNode(child);
                        // Null or empty values are skipped, so that column is left out of the row
                        // instead of being stored empty.
                        if (!TextUtils.isEmpty(childValue)) {
                            String mappedKey = elementNameToTableKey.get(childName);
                            if (mappedKey != null) {
                                if (mappedKey.equals("datebegin") ||
                                        mappedKey.equals("dateend")) {
                                    // Parses day/month/four-digit-year text in the default time
                                    // zone and stores epoch milliseconds; text that fails to parse
                                    // is dropped silently, leaving the column unset.
                                    DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                                    try {
                                        Date date = format.parse(childValue);
                                        titleCV.put(mappedKey, date.getTime());
                                    }
                                    catch (ParseException pe) {}
                                }
                                else if (mappedKey.equals("imageurl") ||
                                        mappedKey.equals("imageurlmini")) {
                                    // The base path and the value are joined with no separator
                                    // added, so base P and value a.jpg give Pa.jpg.
                                    titleCV.put(mappedKey, baseImagePath + childValue);
                                }
                                else if (mappedKey.equals("lat") ||
                                        mappedKey.equals("lon")) {
                                    // A non-numeric coordinate throws NumberFormatException,
                                    // unlike a bad date, which is simply skipped.
                                    titleCV.put(mappedKey, Double.parseDouble(childValue));
                                }
                                else if (mappedKey.equals("fasceOrarie")) {
                                    // parseBoolean yields true only for "true" in any letter case;
                                    // any other text stores false.
                                    titleCV.put(mappedKey, Boolean.parseBoolean(childValue));
                                }
                                else {
                                    titleCV.put(mappedKey, childValue);
                                }
                            }
                        }
                    }
                    // Only a true result from the cache insert is counted toward the total
                    // reported at the end.
                    boolean didInsert = Cache.Updater.insertTitlesFromList(titleCV, queryParameters, dateModified);
                    if (didInsert) {
                        numberOfInsertedTitles++;
                    }
                    if (currentlyInBuffer == BufferSize) {
                        publishProgress();
                        currentlyInBuffer = 0;
                    }
                }
            }
            currentlyInBuffer++;
        }
        // Because the counter grows for every child node, this publishes once whenever titoli had
        // at least one child.
        if (currentlyInBuffer > 0) { //we have some titles still to be notified
            publishProgress();
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns and hands the run timestamp and
        // insert count to the cache together with the constructor arguments.
        Cache.Updater.parsingOfTitlesXMLFinished(observer, dateModified, queryParameters, cacheName, numberOfInsertedTitles);
        super.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the UI thread; passing null as the observer to notifyChange means no registered
        // observer is left out of the notice.
        Context context = VivaTicketApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(DatabaseMetaData.TitleTableMetadata.ContentUri, null);
    }
}
