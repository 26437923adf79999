/*
 * Builds request URLs for the ticketing proxy. Each public method starts from the base address
 * plus a cmd parameter named after a CommandName constant, then appends that command's query
 * parameters in a fixed order. It returns a java.net.URL, or null when the text is not a
 * well-formed URL. Free-text values such as city, title or user details are URL-encoded in most
 * methods, while codes, ids and tokens are appended exactly as given. The only shared value is the
 * constant base address, so the methods need no call order.
 */
package com.brarivel.vivaticket.webservice;

import android.util.Log;

import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.webservice.tickets.ShowSeatRequest;
import com.brarivel.vivaticket.webservice.tickets.UserInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VivaTicketServer {

	/**
	 * Private constructor, because only the static methods are meant to be used.
	 */
	private VivaTicketServer() {}
	
        /**
         * Read once at class load from a system property, with a fallback; the base already
         * carries a query string, which is why cmd and every later parameter start with an
         * ampersand.
         */
        private static final String vivaticketServer = System.getProperty("vivaticket.server", "http://proxy.ticketing.example/chartaproxy/?id=APP_ID");
	
	
	static private StringBuilder serverUrlWithCommand(CommandName commandName) {
		return serverUrlWithCommand(commandName, false);
	}
	
	/**
	 * Returns a fresh builder holding the base address and "&cmd=" followed by the constant's
	 * declared name, so CommandName.HotList adds "&cmd=HotList".
	 */
	private static StringBuilder serverUrlWithCommand(CommandName commandName, boolean isBookingURL) {
	    StringBuilder builder = new StringBuilder();
		builder.append(vivaticketServer);
		builder.append("&cmd=");
		builder.append(commandName.toString());
		return builder;
	}

	public static URL performListURL(DatabaseMetaData.PerformTableMetadata.ListName performListName) {
		URL url = null;
		try {
		    StringBuilder serverUrlBuilder;
	        // Any list name other than HotList and LastMinute falls back to the News command.
	        switch (performListName) {
	        case HotList:
	            serverUrlBuilder = serverUrlWithCommand(CommandName.HotList);
                break;
	        case LastMinute:
                serverUrlBuilder = serverUrlWithCommand(CommandName.LastMinute);
                break;
            default:
                serverUrlBuilder = serverUrlWithCommand(CommandName.News);
                break;
            }
			url = new URL(serverUrlBuilder.toString());
		} catch (MalformedURLException me) { }
		return url;
	}
	
	public static URL cityListURL() {
		URL url = null;
		try {
			StringBuilder cityListBuilder = serverUrlWithCommand(CommandName.CityList);
			url = new URL(cityListBuilder.toString());
		} catch (MalformedURLException me) { }
		return url;
	}
	
	public static URL categoryURL() {
		URL url = null;
		try {
			StringBuilder categoryBuilder = serverUrlWithCommand(CommandName.Cat);
			url = new URL(categoryBuilder.toString());
		} catch (MalformedURLException me) { }
		return url;
	}
	
	/**
	 * Wraps a single vCode in a one-element list, or passes null, and delegates, so both overloads
	 * produce the same URL for the same venue.
	 */
	public static URL titoliShortURL(Integer idTitolo, String pCode, String vCode, String citta, Integer catId, TimeInterval timeInterval, Date date, String titleOrArtist) {
		List<String> vCodes = null;
		if (vCode != null) {
			vCodes = new LinkedList<String>();
			vCodes.add(vCode);
		}
		return titoliShortURL(idTitolo, pCode, vCodes, citta, catId, timeInterval, date, titleOrArtist);
	}
	
	/**
	 * Each non-null argument adds its parameter and null arguments are left out, so calling with
	 * all nulls yields only the base address and cmd.
	 */
	public static URL titoliShortURL(Integer idTitolo, String pCode, List<String> vCodes, String citta, Integer catId, TimeInterval timeInterval, Date date, String titleOrArtist) {
		URL url = null;
		try {
			StringBuilder titoliShortBuilder = serverUrlWithCommand(CommandName.TitoliShort);
		
			if (idTitolo != null) {
				titoliShortBuilder.append("&idtitolo=");
				titoliShortBuilder.append(idTitolo);
			}
			if (pCode != null) {
				titoliShortBuilder.append("&pcode=");
				titoliShortBuilder.append(pCode);
			}
			// Several venue codes are joined with semicolons in one vcode parameter, so [A, B]
			// gives "&vcode=A;B"; an empty list still appends "&vcode=" with no value.
			if (vCodes != null) {
				titoliShortBuilder.append("&vcode=");
				int count = vCodes.size();
				for (int idx = 0; idx < count; idx++) {
					if (idx != 0) {
						titoliShortBuilder.append(';');
					}
					titoliShortBuilder.append(vCodes.get(idx));
				}
			}
			if (citta != null) {
				titoliShortBuilder.append("&citta=");
				// The one-argument URLEncoder.encode uses the platform default charset and turns
				// spaces into plus signs.
				titoliShortBuilder.append(URLEncoder.encode(citta));
			}
			if (catId != null) {
				titoliShortBuilder.append("&catid=");
				titoliShortBuilder.append(catId);
			}
			// timeInterval takes precedence, and date is sent only when timeInterval is null;
			// Month, like any value other than Today and Week, maps to 30gg.
			if (timeInterval != null) {
				titoliShortBuilder.append("&quando=");
				if (timeInterval == TimeInterval.Today) {
					titoliShortBuilder.append("oggi");
				}
				else if (timeInterval == TimeInterval.Week) {
					titoliShortBuilder.append("7gg");
				}
				else {
					titoliShortBuilder.append("30gg");
				}
			}
			else if (date != null) {
				// The date is formatted as year/month/day with slashes, which are appended without
				// encoding.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				titoliShortBuilder.append("&pdata=");
				titoliShortBuilder.append(simpleDateFormat.format(date));
			}
			if (titleOrArtist != null) {
				titoliShortBuilder.append("&titolo_artista=");
				titoliShortBuilder.append(URLEncoder.encode(titleOrArtist));
			}
			// Logs the full request text at debug level, including any encoded search terms.
			Log.d("url_updateTitleInfo",titoliShortBuilder.toString());
			
			url = new URL(titoliShortBuilder.toString());
		} catch (MalformedURLException me){}
		return url;
	}
	
	
	public static URL locationURL(String vCode, String citta, boolean clientNeedsCompleteInfo) {
		URL url = null;
		try {
			CommandName commandName;
			// false selects the distinct-location command and true selects the complete location
			// list.
			if (!clientNeedsCompleteInfo) {
				commandName = CommandName.LocInfoListDistinct;
			}
			else {
				commandName = CommandName.LocInfoList;	
			}
			StringBuilder locationBuilder = serverUrlWithCommand(commandName);	
			if (vCode != null)  {
				locationBuilder.append("&vcode=");
				locationBuilder.append(vCode);
			}
			if (citta != null) {
				// The city goes out as comune here but as citta in titoliShortURL.
				locationBuilder.append("&comune=");
				locationBuilder.append(URLEncoder.encode(citta));
			}
			
			url = new URL(locationBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}
	
	public static URL showsURL(Integer idTitolo) {
		URL url = null;
		try {
			StringBuilder showsBuilder = serverUrlWithCommand(CommandName.Spettacoli);
			showsBuilder.append("&idtitolo=");
			showsBuilder.append(idTitolo);
			
			url = new URL(showsBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}
	
        /**
         * Creates the URL request to load the available time-slot and price band for the performances given
         * @param pCodeList List of pCode of the required performances
         * @param vCodeList List of vCode of the required locations
         * @return the URL request, null if the URL is malformed. The 2 lists (pCodeList and vCodeList) MUST have the same size 
         * @throws IllegalArgumentException if the 2 lists (pCodeList and vCodeList) do not have the same size, or if they have both no entries
         */
	public static URL availabilityURL(List<String> pCodeList, List<String> vCodeList) throws IllegalArgumentException  {
		// Both lists must be non-empty and of equal size; the check runs before any text is built,
		// so no URL is returned for a mismatch.
		if ((vCodeList.size() != pCodeList.size()) || (pCodeList.size() == 0)) throw new IllegalArgumentException("Required showCodes and locationCodes must have the same size");
		URL url = null;
		try {
			StringBuilder availabilityBuilder = serverUrlWithCommand(CommandName.availability);
			int count = vCodeList.size();
			for (int idx = 0; idx < count; idx++) {
			    // %5B%5D is the encoded "[]", so pairs are sent as repeated array parameters in
			    // list order, e.g. vcodes [V1, V2] and pcodes [P1, P2] give
			    // &vcode%5B%5D=V1&pcode%5B%5D=P1&vcode%5B%5D=V2&pcode%5B%5D=P2.
			    availabilityBuilder.append("&vcode%5B%5D=");
			    availabilityBuilder.append(vCodeList.get(idx));
			    availabilityBuilder.append("&pcode%5B%5D=");
			    availabilityBuilder.append(pCodeList.get(idx));
			}
			
			url = new URL(availabilityBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}
	
	/**
	 * The arguments are taken as pCode then vCode, but vcode is written first in the query.
	 */
	public static URL pricesURL(String pCode, String vCode) {
		URL url = null;
		try {
			StringBuilder priceBuilder = serverUrlWithCommand(CommandName.prices);
			priceBuilder.append("&vcode=");
			priceBuilder.append(vCode);
			priceBuilder.append("&pcode=");
			priceBuilder.append(pCode);
			url = new URL(priceBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}
	
	public static URL bestseatUrl(ShowSeatRequest bookRequest) {
		URL url = null;
		try {
			StringBuilder bestseatUrlBuilder = serverUrlWithCommand(CommandName.bestseat);
			bestseatUrlBuilder.append("&vcode=");
			bestseatUrlBuilder.append(bookRequest.getLocationCode());
			bestseatUrlBuilder.append("&pcode=");
			bestseatUrlBuilder.append(bookRequest.getShowCode());
			bestseatUrlBuilder.append("&timeout=");
			bestseatUrlBuilder.append(bookRequest.getTimeout());
			bestseatUrlBuilder.append("&macrozone=");
			bestseatUrlBuilder.append(bookRequest.getMacrozoneCode());
			bestseatUrlBuilder.append("&numbered=");
			// The numbered flag is sent as 1 for true and 0 for false.
			if (bookRequest.isNumberedPlaces()) {
				bestseatUrlBuilder.append(1);
			}
			else {
				bestseatUrlBuilder.append(0);
			}
			bestseatUrlBuilder.append("&zone=");
			bestseatUrlBuilder.append(bookRequest.getZoneCode());
			// The loop length comes from the ticket counts, and the reductions list is read at the
			// same index, so it needs at least as many entries or get throws
			// IndexOutOfBoundsException.
			for (int i = 0, len = bookRequest.getRequiredTickets().size(); i < len; i++) {
				bestseatUrlBuilder.append("&nTickets%5B%5D=");
				bestseatUrlBuilder.append(bookRequest.getRequiredTickets().get(i));
				bestseatUrlBuilder.append("&reduction%5B%5D=");
				bestseatUrlBuilder.append(bookRequest.getRequiredReductions().get(i));
			}
			
			url = new URL(bestseatUrlBuilder.toString());
		}
		catch (MalformedURLException me){ }
		return url;
	}
	
	public static URL customerUrl(String bookingReference, UserInfo userInfo) {
		URL url = null;
		try {
			StringBuilder customerBuilder = serverUrlWithCommand(CommandName.customer, true);
			// The booking reference is appended as given, while the four user fields pass through
			// URLEncoder.
			customerBuilder.append("&custref=");
			customerBuilder.append(bookingReference);
			customerBuilder.append("&lastname=");
			customerBuilder.append(URLEncoder.encode(userInfo.getLastName()));
			customerBuilder.append("&firstname=");
			customerBuilder.append(URLEncoder.encode(userInfo.getFirstName()));
			customerBuilder.append("&telephone=");
			customerBuilder.append(URLEncoder.encode(userInfo.getTelephone()));
			customerBuilder.append("&email=");
			customerBuilder.append(URLEncoder.encode(userInfo.getMail()));
			
			url = new URL(customerBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}
	
	public static URL transactionStatusUrl(String custref) {
		URL url = null;
		try {
			StringBuilder transactionStatusBuilder = serverUrlWithCommand(CommandName.StatoTran);
			transactionStatusBuilder.append("&custref=");
			transactionStatusBuilder.append(custref);
			
			url = new URL(transactionStatusBuilder.toString());
		}
		catch (MalformedURLException me) { }
		return url;
	}

	public static URL getAroundMeURL(double lat, double lon){
	    URL url = null;
	    try {
	    	StringBuilder getAroundMeBuilder = serverUrlWithCommand(CommandName.AroundMe);
	    	getAroundMeBuilder.append("&lat=");
	    	// Concatenation uses Double.toString, so 45.5 gives "45.5" and very small values use
	    	// exponent form such as 1.0E-4.
	    	getAroundMeBuilder.append(""+lat);
	    	getAroundMeBuilder.append("&lon=");
	    	getAroundMeBuilder.append(""+lon);
	    	
	    	url = new URL(getAroundMeBuilder.toString());
	    }
	    catch(MalformedURLException me) { }
	    return url;
	}

	
	  public static URL getRegTokenURL(String device_token, String prod){
		    URL url = null;
		    try {
		    	StringBuilder getRegTokenBuilder = serverUrlWithCommand(CommandName.RegToken);
		    	// The device type is fixed to android for token registration and for removal.
		    	String tipo_device="android";
		    	getRegTokenBuilder.append("&device_token=");
		    	getRegTokenBuilder.append(device_token);
		    	getRegTokenBuilder.append("&tipo_device=");
		    	getRegTokenBuilder.append(tipo_device);
		    	getRegTokenBuilder.append("&prod=");
		    	getRegTokenBuilder.append(prod);
		    	
		    	url = new URL(getRegTokenBuilder.toString());
		    }
		    catch(MalformedURLException me) { }
		    return url;
	    }

	  public static URL getDelRegTokenURL(String device_token, String prod){
		    URL url = null;
		    try {
		    	StringBuilder getDelRegTokenBuilder = serverUrlWithCommand(CommandName.DelRegToken);
		    	String tipo_device="android";
		    	getDelRegTokenBuilder.append("&device_token=");
		    	getDelRegTokenBuilder.append(""+device_token);
		    	getDelRegTokenBuilder.append("&tipo_device=");
		    	getDelRegTokenBuilder.append(tipo_device);
		    	getDelRegTokenBuilder.append("&prod=");
		    	getDelRegTokenBuilder.append(prod);
		    	url = new URL(getDelRegTokenBuilder.toString());
		    }
		    catch(MalformedURLException me) { }
		    return url;
	    }
	  
	  
	  public static URL getInsOAggProfilazioneURL(String device_token,String idprofila,String citta, String luogo, Integer catid, String prod){
		    URL url = null;
		    try {
		    	StringBuilder getInsOAggProfilazioneBuilder = serverUrlWithCommand(CommandName.Profila);
		    	String tipo_device="android";
		    	
			   	
		    	getInsOAggProfilazioneBuilder.append("&device_token=");
		    	getInsOAggProfilazioneBuilder.append(""+device_token);
		    	getInsOAggProfilazioneBuilder.append("&tipo_device=");
		    	getInsOAggProfilazioneBuilder.append(tipo_device);
		    	getInsOAggProfilazioneBuilder.append("&prod=");
		    	getInsOAggProfilazioneBuilder.append(prod);
		    	
		    	// Null or empty optional values are left out of the request entirely.
		    	if(idprofila!=null && idprofila.length()!=0){
		    		getInsOAggProfilazioneBuilder.append("&idprofila=");
			    	getInsOAggProfilazioneBuilder.append(""+idprofila);
		    	}
		    	if(citta!=null && citta.length()!=0){
		    		getInsOAggProfilazioneBuilder.append("&citta=");
			    	// Only spaces are percent-encoded here, so "San Marino" becomes San%20Marino,
			    	// while other characters are appended as they are.
			    	getInsOAggProfilazioneBuilder.append(""+citta.replace(" ", "%20"));
		    	}
		    	if(luogo!=null && luogo.length()!=0){
		    		getInsOAggProfilazioneBuilder.append("&luogo=");
			    	getInsOAggProfilazioneBuilder.append(""+luogo.replace(" ", "%20") );
		    	}
		    	// A catid of -1 is treated as no category and omitted.
		    	if(catid!=null && catid!=-1){
			    	getInsOAggProfilazioneBuilder.append("&catid=");
			    	getInsOAggProfilazioneBuilder.append(""+catid);
			    }
			    	
		    	url = new URL(getInsOAggProfilazioneBuilder.toString());
		    }
		    catch(MalformedURLException me) { }
		    return url;
	    }
	  
	  
	  
	  public static URL getDelProfilazioneURL(String device_token, String idprofila){
		    URL url = null;
		    try {
		    	StringBuilder getDelProfilazioneBuilder = serverUrlWithCommand(CommandName.DelProfila);
		    	
		    	getDelProfilazioneBuilder.append("&device_token=");
		    	getDelProfilazioneBuilder.append(""+device_token);
		    
		    	// idprofila must be non-null here because length is called on it directly; an
		    	// empty value omits the parameter.
		    	if(idprofila.length()!=0){
		    		getDelProfilazioneBuilder.append("&idprofila=");
		    		getDelProfilazioneBuilder.append(""+idprofila);
		    	}
		    	url = new URL(getDelProfilazioneBuilder.toString());
		    }
		    catch(MalformedURLException me) { }
		    return url;
	    }


	/**
	 * In titoliShortURL these values become the quando values oggi, 7gg and 30gg.
	 */
	public enum TimeInterval {
		Today,
		Week,
		Month
	}
	
	/**
	 * Each constant's name is sent verbatim as the cmd value, so renaming a constant or changing
	 * its case changes the request sent to the server.
	 */
	private static enum CommandName {
		    HotList,
		    CityList,
		    News,
		    LastMinute,
		    Cat,
		    LocInfoList,
		    TitoliShort,
		    Spettacoli,
		    availability,
		    prices,
		    bestseat,
		    customer,
		    StatoTran,
		    LocInfoListDistinct,
		    AroundMe,
		    RegToken,
                    Profila,
                    DelProfila,
		    DelRegToken,	
	}
	
}
