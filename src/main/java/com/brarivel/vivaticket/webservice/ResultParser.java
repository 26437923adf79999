/*
 * Turns DOM trees of server replies into Android ContentValues rows or ticketing objects. Every
 * public extractor first calls getReplyElementAndCheckServerError, so a reply carrying an error
 * code and message throws ReplyErrorException before any data is read. List extractors scan the
 * whole document for one tag name and build one row per match, keyed by column names. Price and
 * booking parsing instead walk the direct children of the reply and descend through macrozone,
 * zone, reduction and seat helpers. Amounts arrive as integer cents and are turned into BigDecimal
 * euros.
 */
package com.brarivel.vivaticket.webservice;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.vivaticket.webservice.replies.ShowAvailability;
import com.brarivel.vivaticket.webservice.tickets.BookingTransaction;
import com.brarivel.vivaticket.webservice.tickets.PriceMacrozone;
import com.brarivel.vivaticket.webservice.tickets.PriceZone;
import com.brarivel.vivaticket.webservice.tickets.Seat;
import com.brarivel.vivaticket.webservice.tickets.ShowPrices;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for parsing server reply documents to the corresponding objects.
<pre>
Questa classe prende in ingresso l'albero di nodi DOM relativo ad una risposta di un comando ICE
</pre>
 */
public class ResultParser {
    /**
     * Prefix joined to the text of a location's immagine element; perform images use the
     * baseimagepath sent in the reply instead.
     */
    private static final String backEndImageBaseUrl = "http://backend.example/img_location/";
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ResultParser() {
    }
    
    /**
     * Attempt to recover the first element of a node list which has a specific node name
     * @param nodes {@link NodeList}
     * @param name String node name
     * @return {@link Element} for the first node matching input if any
     */
    protected static Element getElementWithNameInNodeList(NodeList nodes, String name) {
        // Stays null when no child matches, and callers that dereference the result then fail with
        // NullPointerException.
        Element element = null;
        final int length = nodes.getLength();
        for(int i = 0; i < length; i++) {
            Node node = nodes.item(i);
            final String nodeName = node.getNodeName();
            // The name is compared ignoring case, so "Reply" would also match "reply"; a matching
            // node that is not an Element is passed over and the search continues.
            if (nodeName.equalsIgnoreCase(name)) {
                if (node instanceof Element) {
                    element = ((Element)node);
                    break;
                }
            }
        }
        return element;
    }
    /**
     * Mirror of getElementWithNameInNodeList that scans from the last child backwards, so it
     * returns the last matching Element; here the name must match exactly, case included.
     */
    protected static Element getElementWithNameInNodeListReverseSearch(NodeList nodes, String name) {
        Element element = null;
        final int length = nodes.getLength();
        for(int i = length - 1; i >= 0; i--) {
            Node node = nodes.item(i);
            final String nodeName = node.getNodeName();
            if (nodeName.equals(name)) {
                if (node instanceof Element) {
                    element = ((Element)node);
                    break;
                }
            }
        }
        return element;
    }
    /**
     * Validate the server reply, parsing for server error structs
     * @param document {@link Document} with server reply from a ICE command
     * @return reply element
     * @throws ReplyErrorException in case of reported server error
     */
    public static Element getReplyElementAndCheckServerError(Document document) throws ReplyErrorException {
        // Only the document's direct children are searched, so the reply element must be the root.
        Element reply = getElementWithNameInNodeList(document.getChildNodes(), "reply");
        final String code = reply.getAttribute("errcode");
        final String message = reply.getAttribute("errstring");
        // Both attributes must be non-empty to count as an error: an errcode without errstring is
        // accepted as success. A non-numeric errcode makes parseInt throw NumberFormatException
        // instead of ReplyErrorException.
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
            throw new ReplyErrorException(Integer.parseInt(code), message);
        }
        return reply;
    }
    /***
     * id profilazione
     * @param document
     * @return String profilazione id
     */
    public static String getProfilaId(Document document) throws ReplyErrorException{
        // Validates the reply first, then returns the full text of the first Profilazione child,
        // matched ignoring case.
        Element reply = getReplyElementAndCheckServerError(document);
        final Element profilazione = getElementWithNameInNodeList(reply.getChildNodes(), "Profilazione");
        return profilazione.getTextContent();
    }

    /**
     * parse the node Value
     * @param nodo
     * @return value or empty string
     */
    protected static String valueFromNode(Node nodo) {
        // Joins the node values of the direct children only; it does not descend into nested
        // elements, and a node without children gives an empty string.
        StringBuilder value = new StringBuilder();
        NodeList nodes = nodo.getChildNodes();
        int n = nodes.getLength();
        for(int index = 0; index < n; index++) {
            Node subNode = nodes.item(index);
            value.append(subNode.getNodeValue());
        }
        return value.toString();
    }
    /**
     * Produces one row per non-empty City element, with the city text under the name key; empty
     * City elements are dropped rather than kept as blank rows.
     */
    public static List<ContentValues> extractCitiesFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();

        // validate the reply
        getReplyElementAndCheckServerError(document);

        // getElementsByTagName searches the whole tree in document order, not only the reply's
        // children.
        final NodeList cities = document.getElementsByTagName("City");
        for (int i = 0; i < cities.getLength(); i++) {
            Element city = (Element) cities.item(i);
            ContentValues cityValues = new ContentValues();
            final String cityName = valueFromNode(city);
            if (!TextUtils.isEmpty(cityName)) {
                cityValues.put("name", cityName);
                values.add(cityValues);
            }
        }
        return values;
    }
    /**
     * Builds one row per perform element from its attributes. An empty or missing attribute leaves
     * its key out of the row, so consumers must treat every column as optional.
     */
    public static List<ContentValues> extractPerformFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();
        // kk is the 1-24 hour field, and the pattern has a dot between hours and minutes, so data
        // "yyyyMMdd" plus ora "21.30" joined by a space is expected.
        DateFormat dateHourFormat = new SimpleDateFormat("yyyyMMdd kk.mm");
        // validate the reply
        getReplyElementAndCheckServerError(document);
        final NodeList baseImagePathList = document.getElementsByTagName("baseimagepath");
        // Read once and reused for every perform; item(0) is null when the reply has no
        // baseimagepath element.
        String baseImagePath = valueFromNode(baseImagePathList.item(0));
        final NodeList  performs = document.getElementsByTagName("perform");
        for (int i = 0; i < performs.getLength(); i++) {
            Element perform = (Element) performs.item(i);
            ContentValues performCV = new ContentValues();
            String value = perform.getAttribute("vcode");
            if (!TextUtils.isEmpty(value)) {
                performCV.put("locationcode", value);
            }
            value = perform.getAttribute("code");
            if (!TextUtils.isEmpty(value)) {
                // Spaces are stripped from the show code, so "AB 12" is stored as AB12.
                performCV.put("showcode", value.replaceAll(" ", ""));
            }
            value = perform.getAttribute("titolo");
           if (!TextUtils.isEmpty(value)) {
                performCV.put("title", value);
            }
            value = perform.getAttribute("id_evento");
            if (!TextUtils.isEmpty(value)) {
                // A non-numeric id_evento throws NumberFormatException, which aborts the whole
                // extraction rather than just this row.
                performCV.put("event_id", Integer.parseInt(value));
            }
            value = perform.getAttribute("nome_teatro");
            if (!TextUtils.isEmpty(value)) {
                performCV.put("locationname", value);
            }

            value = perform.getAttribute("categoria");
            if (!TextUtils.isEmpty(value)) {
                performCV.put("category", value);
            }
            value = perform.getAttribute("comune");
            if (!TextUtils.isEmpty(value)) {
                performCV.put("city", value);
            }
            value = perform.getAttribute("provincia");
            if (!TextUtils.isEmpty(value)) {
                performCV.put("district", value);
            }
            value = perform.getAttribute("img");
            if (!TextUtils.isEmpty(value)) {
                // The relative img value is appended to the reply's base path with no separator
                // added, so the base path must carry its own trailing slash.
                value = baseImagePath + value;
                performCV.put("imageurl", value);
            }
            String dataEOra = perform.getAttribute("data");
            // Missing data or ora attributes give strings like " 21.30" that do not parse.
            dataEOra = dataEOra + " " + perform.getAttribute("ora");
            try {
                long dateInMilliSecondsSince1970 = dateHourFormat.parse(dataEOra).getTime();
                performCV.put("showdatetime", dateInMilliSecondsSince1970);
            } catch (ParseException ignored) {
            }
            values.add(performCV);
        }
        return values;
    }
    /**
     * One row per categoria element, keyed by its numeric id plus the text of its first nome
     * child.
     */
    public static List<ContentValues> extractCategoriesFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();
        // validate the reply
        getReplyElementAndCheckServerError(document);

        final NodeList  categories = document.getElementsByTagName("categoria");
        for (int i = 0; i < categories.getLength(); i++) {
            Element category = (Element) categories.item(i);
            ContentValues categoryCV = new ContentValues();
             // Spaces are removed before parsing, so an id of " 12 " becomes 12; an empty or
             // non-numeric id throws NumberFormatException and stops the extraction.
             String idString = category.getAttribute("id").replaceAll(" ", "");
            categoryCV.put("_id", Integer.parseInt(idString));
            final NodeList categoryNodes = category.getChildNodes();
            for (int k = 0; k <categoryNodes.getLength();k++ ) {
                Node nodo =  categoryNodes.item(k);
                // Text and other non-element children are skipped, and the loop stops at the first
                // nome element found.
                if (nodo instanceof Element)
                {
                    Element categoryChild =(Element)nodo;
                    if (categoryChild.getNodeName().equals("nome"))
                    {
                        categoryCV.put("name", valueFromNode(categoryChild));
                        break;
                    }
                }
            }
                       // A category with no nome child is still added, carrying only _id.
                       values.add(categoryCV);
        }
        return values;
    }
    public static List<ContentValues> extractLocationsFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();

        // Maps child element names of LocInfo to column keys; names absent from this map fall
        // through to the special cases below or are ignored.
        final Map<String,String> elementNameToTableKey = new HashMap<String, String>();
        elementNameToTableKey.put("code", "codes");
        elementNameToTableKey.put("nome", "name");
        elementNameToTableKey.put("tipologia", "type");
        elementNameToTableKey.put("indirizzo", "address");
        elementNameToTableKey.put("comune", "city");
        elementNameToTableKey.put("provincia", "district");
        elementNameToTableKey.put("cap", "zipcode");
        elementNameToTableKey.put("descrizione", "description");
        elementNameToTableKey.put("telefono", "telephone");
        elementNameToTableKey.put("fax", "fax");
        elementNameToTableKey.put("email", "mail");
        elementNameToTableKey.put("raggiungibilita", "howtoreachus");
        elementNameToTableKey.put("info_parcheggio", "parkinginfo");
        elementNameToTableKey.put("info_disabili", "disabledinfo");
        elementNameToTableKey.put("orari_apertura", "openingtime");
        elementNameToTableKey.put("sito", "website");

        // validate the reply
        getReplyElementAndCheckServerError(document);

        final NodeList locations = document.getElementsByTagName("LocInfo");
        final int length = locations.getLength();
        for (int i = 0; i < length; i++) {
            Element location = (Element) locations.item(i);
            ContentValues locationCV = new ContentValues();
            // Flags the row as a full location record, in contrast to the short rows built by
            // extractSmallLocationsFromXML.
            locationCV.put("_infocomplete", new Boolean(true));
            final NodeList locationNodes = location.getChildNodes();
            for (int k = 0; k <locationNodes.getLength();k++ ) {
                if (!(locationNodes.item(k) instanceof Element)) {
                    continue;
                }
                Element nodo =(Element) locationNodes.item(k);
                final String nodeName = nodo.getNodeName();
                final String valueFromNode = valueFromNode(nodo);
                // Empty children are skipped, so an empty element never clears a value already
                // stored under the same key.
                if(TextUtils.isEmpty(valueFromNode))
                {
                    continue;
                }
                final String databaseKey = elementNameToTableKey.get(nodeName);
                if (databaseKey != null) {
                    // ContentValues.put replaces an earlier value, so when a LocInfo has several
                    // elements for one key, for example several code children, only the last
                    // non-empty one is kept.
                    locationCV.put(databaseKey, valueFromNode);
                }
                else if (nodeName.equals("id_org")){
                    // id_org is stored as an integer; a non-numeric value throws
                    // NumberFormatException.
                    locationCV.put("organization", Integer.parseInt(valueFromNode));
                }
                else if (nodeName.equals("immagine"))
                {
                    locationCV.put("imageurl",backEndImageBaseUrl + valueFromNode );
                }
            }
            values.add(locationCV);
        }
        return values;
    }
    /**
     * Builds short location rows from N elements: the n attribute becomes name, com becomes city,
     * and every non-empty c descendant is folded into one codes string.
     */
    public static List<ContentValues> extractSmallLocationsFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();
        // validate the reply
        getReplyElementAndCheckServerError(document);

        final NodeList locations = document.getElementsByTagName("N");
        final int length = locations.getLength();
        for (int i = 0; i < length; i++) {
            Element location = (Element) locations.item(i);
            ContentValues locationCV = new ContentValues();
            NodeList itemCodes= location.getElementsByTagName("c");
            // The string starts with a separator and each code adds a trailing one, so codes A and
            // B give ";A;B;" and a location with no codes gives ";".
            StringBuilder codes= new StringBuilder(";");
            for (int codeIndex = 0;codeIndex < itemCodes.getLength(); codeIndex++)
            {
                final Element nodo = (Element) itemCodes.item(codeIndex);
                final String codeValue = valueFromNode(nodo);
                if(!TextUtils.isEmpty(codeValue))
                {
                    codes.append(codeValue).append(";");
                }
            }

            locationCV.put("codes", codes.toString());

            // getAttribute yields an empty string, not null, for a missing attribute, so name and
            // city are always present in the row, possibly empty.
            String name= location.getAttribute("n");
            locationCV.put("name", name);

            String city = location.getAttribute("com");
            locationCV.put("city", city);

            values.add(locationCV);
        }
        return values;
    }
    /**
     * Validation runs synchronously here, so a server error reaches the caller as
     * ReplyErrorException; the reply element, observer, query parameters and cache name are then
     * handed to TitleAsyncParser through execute, and this method returns nothing itself.
     */
    public static void aSyncExtractTitleFromXML(Document document, CacheLoadingObserver observer, Map<String, String> queryParameters, String cacheName )
    throws ReplyErrorException {
        // validate the reply
        final Element reply = getReplyElementAndCheckServerError(document);
        new TitleAsyncParser(observer,queryParameters,cacheName).execute(reply);
    }

    /**
     * One row per Spteccolo element: the pcode attribute becomes code, child elements supply
     * retired, locationcode, date and time, and the date fields are converted to milliseconds.
     */
    public static List<ContentValues> extractShowsFromXML(Document document)throws ReplyErrorException {
        final List<ContentValues> values = new LinkedList<ContentValues>();
        DateFormat dateHourFormat = new SimpleDateFormat("yyyyMMdd kk.mm");
        // validate the reply
        getReplyElementAndCheckServerError(document);

        final NodeList spectacles = document.getElementsByTagName("Spteccolo");
        final int length = spectacles.getLength();
        for (int i = 0; i < length; i++) {
            Element spectacle = (Element) spectacles.item(i);
            ContentValues spectacleCV = new ContentValues();
            final NodeList showNodes = spectacle.getChildNodes();
            spectacleCV.put("code", spectacle.getAttribute("pcode"));
            String date=null;
            String time=null;
            // All child nodes are visited, text nodes included, but their names such as "#text"
            // match none of the branches, so they are ignored.
            for (int k = 0; k <showNodes.getLength(); k++) {
                final Node node = showNodes.item(k);
                final String nodeName = node.getNodeName();
                final String valueFromNode = valueFromNode(node);
                if (nodeName.equals("retired"))
                {
                    // Stored as a boolean, true only when the text equals "true" ignoring case;
                    // any other text, even an empty one, gives false.
                    spectacleCV.put("retired", valueFromNode.equalsIgnoreCase("true"));
                }
                else if (nodeName.equals("vcode"))
                {
                    spectacleCV.put("locationcode", valueFromNode );
                }
                else if (nodeName.equals("date"))
                {
                    date = valueFromNode;
                }
                else if (nodeName.equals("time"))
                {
                    time = valueFromNode;
                }
            }
            // A missing date or time leaves the variable null, producing text like "null 21.30"
            // that fails to parse.
            final String dataEOra = date + " " + time;
            // Same day with the clock set to 00.00, giving the midnight timestamp used as
            // dateOnly, for example "yyyyMMdd 00.00" for a show at 21.30 that day.
            final String dataSola = date + " 00.00";
            // Both parses share one try block, so if the full date-time fails, neither datetime
            // nor dateOnly is stored, although the row is still added.
            try {
                final Date dataParsedEOra = dateHourFormat.parse(dataEOra);
                final Date dataParsedSoloData = dateHourFormat.parse(dataSola);
                long dateInMilliSecondsSince1970 = dataParsedEOra.getTime();
                spectacleCV.put("datetime", dateInMilliSecondsSince1970);
                dateInMilliSecondsSince1970 = dataParsedSoloData.getTime();
                spectacleCV.put("dateOnly", dateInMilliSecondsSince1970);
            } catch (ParseException e) {
                Log.d("ice_error", "->data");
            }
            values.add(spectacleCV);
        }
        return values;
    }
    /**
     * One ShowAvailability per perform element, carrying pcode, vcode and the integer text of the
     * first available descendant.
     */
    public static List<ShowAvailability> extractAvailabilityFromXML(Document document)throws ReplyErrorException {
        final List<ShowAvailability> values = new LinkedList<ShowAvailability>();
        // validate the reply
        getReplyElementAndCheckServerError(document);

        final NodeList spectacles = document.getElementsByTagName("perform");
        final int length = spectacles.getLength();
        for (int i = 0; i < length; i++) {
            Element spectacle = (Element) spectacles.item(i);
            ShowAvailability showAvailability = new ShowAvailability();
            showAvailability.setShowCode(spectacle.getAttribute("pcode"));

            showAvailability.setLocationCode(spectacle.getAttribute("vcode"));

            // availability value
            final Node nodeAvailability = spectacle.getElementsByTagName("available").item(0);
            final String availability = valueFromNode(nodeAvailability);
            // The count must be a plain integer; empty text throws NumberFormatException and
            // aborts the list.
            showAvailability.setAvailable(Integer.parseInt(availability));

            values.add(showAvailability);
        }
        return values;
    }
    
    /**
     * Walks only the direct element children of the reply: each macrozone is parsed into the price
     * tree, title is stored at once, and date and time are collected to be combined after the
     * loop.
     */
    public static ShowPrices extractPricesFromXML(Document document)throws ReplyErrorException {
        ShowPrices data = new ShowPrices();

        // local params
        String showdate = null;
        String showtime = null;
        // validate the reply and load the params
        final Element reply = getReplyElementAndCheckServerError(document);

        final NodeList nodes = reply.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length;i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element elementNode = (Element) node;
            final String elementName = elementNode.getNodeName();
            if (elementName.equals("macrozone")) {
                PriceMacrozone macrozone = extractMacrozoneFromElement( elementNode);
                data.addMacrozone(macrozone);
            }
            else
            {
                final String nodeValue = valueFromNode(elementNode);
                if (elementName.equals("title")) {
                    data.setTitle(nodeValue);
                }
                else if (elementName.equals("date"))
                {
                    showdate = nodeValue;
                }
                else if (elementName.equals("time"))
                {
                    showtime = nodeValue;
                }
            }
        }
        // The pattern here differs from the perform and show parsers: day/month/year with a slash,
        // a 0-23 hour and a dot before the minutes, so date "dd/MM/yyyy" and time "20.45" are
        // expected.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH.mm");
        try {
            // A missing date or time is formatted as the text "null", parsing fails and the stack
            // trace is printed; the prices are still returned, but without a show date-time.
            data.setShowDateTime(df.parse(String.format("%s %s",showdate,showtime)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads the numeric id attribute, then adds one PriceZone for each zone child in document
     * order and takes the description child's text.
     */
    private static PriceMacrozone extractMacrozoneFromElement(Element elementNode)
    {
        PriceMacrozone result = new PriceMacrozone();
        result.setCode(Integer.parseInt(elementNode.getAttribute("id")));
        final NodeList nodes = elementNode.getChildNodes();
        // Child count of the macrozone element, fixed before the loop.
        final int sixe = nodes.getLength();
        for (int i = 0; i < sixe;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            final Element element = (Element) node;
            final String elementName = element.getNodeName();
            if (elementName.equals("zone")) {
                PriceZone zone = extractZoneFromElement(element);
                result.addZone(zone);
            }
            else if (elementName.equals("description"))
            {
                final String nodeValue = valueFromNode(element);
                result.setDescription(nodeValue);
            }
        }
        return result;
    }
    /**
     * Reads the id and numbered attributes, then collects reduction children and the description,
     * availability and maxbuy values from the other children.
     */
    private static PriceZone extractZoneFromElement(Element elementNode)
    {
        PriceZone result = new PriceZone();
        result.setCode(Integer.parseInt(elementNode.getAttribute("id")));
        // numbered is true only for the text "true" in any case; a missing attribute gives false.
        result.setNumbered(elementNode.getAttribute("numbered").equalsIgnoreCase("true"));

        final NodeList nodes = elementNode.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            final Element element = (Element) node;
            final String elementName = element.getNodeName();
            if (elementName.equals("reduction")) {
                TicketReduction reduction = extractReductionFromElement(element);
                result.addReduction(reduction);
            }
            else
            {
                final String nodeValue = valueFromNode(element);
                if (elementName.equals("description")) {
                    result.setDescription(nodeValue);
                }
                else if (elementName.equals("availability"))
                {
                    // availability and maxbuy must hold integer text, or NumberFormatException
                    // propagates out of extractPricesFromXML.
                    result.setPlacesAvailable(Integer.parseInt(nodeValue));
                }
                else if (elementName.equals("maxbuy"))
                {
                    result.setMaxBuy(Integer.parseInt(nodeValue));
                }
            }
        }
        return result;
    }

    /**
     * Shared by reductions and seats: reads price, presale, commission and iva children as integer
     * cents and stores each as euros.
     */
    private static TicketReduction extractReductionPricesFromElement(Element elementNode)
    {
        final TicketReduction result = new TicketReduction();
        final NodeList nodes = elementNode.getChildNodes();
        final int length = nodes.getLength();
        final BigDecimal hundred = new BigDecimal(100);
        for (int i = 0; i < length;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            final Element element = (Element) node;
            final String elementName = element.getNodeName();
            final String nodeValue = valueFromNode(element);
            if (elementName.equals("price")) {
                Integer priceInCents = Integer.parseInt(nodeValue);
                // Dividing by 100 always yields a terminating decimal, so divide without a
                // rounding mode cannot throw here; 1250 cents becomes 12.5 and 7 cents becomes
                // 0.07.
                BigDecimal priceInWholeEuro = new BigDecimal(priceInCents).divide(hundred);
                result.setPrice(priceInWholeEuro);
            }
            else if (elementName.equals("presale"))
            {
                Integer priceInCents = Integer.parseInt(nodeValue);
                BigDecimal priceInWholeEuro = new BigDecimal(priceInCents).divide(hundred);
                result.setPresale(priceInWholeEuro);
            }
            else if (elementName.equals("commission"))
            {
                Integer priceInCents = Integer.parseInt(nodeValue);
                BigDecimal priceInWholeEuro = new BigDecimal(priceInCents).divide(hundred);
                result.setCommission(priceInWholeEuro);
            }
            else if (elementName.equals("iva"))
            {
                Integer priceInCents = Integer.parseInt(nodeValue);
                BigDecimal priceInWholeEuro = new BigDecimal(priceInCents).divide(hundred);
                result.setCommissionIVA(priceInWholeEuro);
            }
            
        }
        return result;
    }
    /**
     * Price fields come from extractReductionPricesFromElement, and a second pass over the same
     * children picks up the id, description, minbuy, maxbuy and explanation.
     */
    private static TicketReduction extractReductionFromElement(Element elementNode)
    {
        final TicketReduction result = extractReductionPricesFromElement(elementNode);

        result.setCode(Integer.parseInt(elementNode.getAttribute("id")));

        final NodeList nodes = elementNode.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            final Element element = (Element) node;
            final String elementName = element.getNodeName();
            final String nodeValue = valueFromNode(element);
            if (elementName.equals("description")) {
                result.setDescription(nodeValue);
            }
            else if (elementName.equals("minbuy"))
            {
                result.setMinBuy(Integer.parseInt(nodeValue));
            }
            else if (elementName.equals("maxbuy"))
            {
                result.setMaxBuy(Integer.parseInt(nodeValue));
            }
            else if (elementName.equals("explanation"))
            {
                result.setExplanation(nodeValue);
            }
        }
        return result;
    }
    /**
     * Order matters: the error check runs first, then a bestseat warning aborts the booking, and
     * only then is the transaction read.
     */
    public static BookingTransaction extractTicketsBookingFromXML(Document document)throws ReplyErrorException {
        final BookingTransaction result = new BookingTransaction();
        final Element reply = getReplyElementAndCheckServerError(document);
        verifyBestseatWarning(reply);
        // The transaction element is matched ignoring case among the reply's direct children;
        // without one, the following getAttribute call fails.
        final Element transaction = getElementWithNameInNodeList(reply.getChildNodes(), "transaction");
        final String bookingReference = transaction.getAttribute("custref");
        result.setBookingReference(bookingReference);

        final String nodeVale = transaction.getAttribute("amount");
        final Integer amountInCents = Integer.parseInt(nodeVale);
        final BigDecimal hundred = new BigDecimal(100);
        // The amount attribute is in cents, so 4550 gives a total of 45.5.
        BigDecimal totalAmount = new BigDecimal(amountInCents).divide(hundred);
        result.setTotalAmount(totalAmount);

        final NodeList nodes = transaction.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            final String elementName = element.getNodeName();
            // Only seat children are collected; any other child of the transaction is ignored.
            if (elementName.equals("seat")) {
                Seat seat = extractSeatFromElement(element);
                result.addSeat(seat);
            }
        }
        return result;
    }

    /**
     * searches for a bestseat warning among the children of the reply element
     * @param reply response element
     * @throws ReplyErrorException in case of warning
     */
    private static void verifyBestseatWarning(final Element reply) throws ReplyErrorException {
        // Only the first warning child is checked, and the booking is rejected only when its
        // text_warn is non-empty.
        final Element warning = getElementWithNameInNodeList(reply.getChildNodes(), "warning");
        if(warning != null)
        {
            String code = warning.getAttribute("code_warn");
            String description = warning.getAttribute("text_warn");
            if(!TextUtils.isEmpty(description))
            {
                // code_warn must be numeric; a missing or empty code makes parseInt throw
                // NumberFormatException instead of the ReplyErrorException.
                throw new ReplyErrorException( Integer.parseInt(code),description);
            }
        }
    }

    private static Seat extractSeatFromElement(Element elementNode)
    {
        // The seat's own price children fill a TicketReduction that the Seat is built around, so
        // later changes to reduction also reach the seat.
        final TicketReduction reduction = extractReductionPricesFromElement(elementNode);
        final Seat result = new Seat(reduction);
        result.setSeatIdentifier(elementNode.getAttribute("id"));
        final NodeList nodes = elementNode.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length;i++) {
            final Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            final Element element = (Element) node;
            final String elementName = element.getNodeName();
            final String nodeValue = valueFromNode(element);
            if (elementName.equals("description")) {
                result.setDescription(nodeValue);
            }
            else if (elementName.equals("reduction"))
            {
                // The nested reduction is fully parsed, but only its code and description are
                // copied onto the seat's reduction; its prices, limits and explanation are dropped
                // in favour of the seat-level price children.
                final TicketReduction reductionValue = extractReductionFromElement(element);
                reduction.setCode(reductionValue.getCode());
                reduction.setDescription(reductionValue.getDescription());
            }
            else if (elementName.equals("zone"))
            {
                // The zone text becomes the seat's zone name; unlike in the price tree, it is not
                // parsed as a PriceZone.
                result.setZoneName(nodeValue);
            }
        }
        return result;
    }
    /**
     * Returns true for any reply without an error and throws otherwise, so it never returns false.
     */
    public static boolean checkCustomerCommandError(Document xml)throws ReplyErrorException {
        getReplyElementAndCheckServerError(xml);
        return true;
    }
    public static TransactionStatus extractTransactionStatusFromXML(Document xml)throws ReplyErrorException {
        final Element reply = getReplyElementAndCheckServerError(xml);
        // StatoTran is matched ignoring case among the reply's direct children, and its text must
        // be an integer.
        final Element statusTran = getElementWithNameInNodeList(reply.getChildNodes(), "StatoTran");
        Integer value = Integer.parseInt(valueFromNode(statusTran));
        TransactionStatus stato = TransactionStatus.TransactionProcessing;
        // Only 20 (succeeded) and 100 (failed) are mapped; any other code, for example 50, leaves
        // the status as TransactionProcessing.
        switch (value)
        {
            case 20:
                stato = TransactionStatus.TransactionSucceded;
                break;
            case 100:
                stato = TransactionStatus.TransactionFailed;
                break;
        }
        return stato;
    }

}
