/*
 * Shows the push-notification profiles saved in the "SalvaProfilazioni" preferences as a list,
 * opens PushEventsResultActivity for a tapped profile, and deletes a profile from a context menu.
 * onCreate opens the preferences and calls init. init attaches the adapter and click listener,
 * starts BackgroundWorker to load the profiles, and registers the context menu. BackgroundWorker
 * decodes each stored JSON entry with Gson into profilazioniArrayList, sorts it, and feeds the
 * adapter one item at a time on the UI thread. Deletion sends the GCM registration id and the
 * profile's server id to the server's delete URL through XMLDowload, and changes local state only
 * when the reply is parsed.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brarivel.CommonDialogs;
import com.google.gson.Gson;
import com.brarivel.vivaticket.adapter.PushSalvateListAdapter;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.PushNotification;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.xml.XMLDowload;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;

public class PushSalvateActivity extends Activity {
	
	ListView lv;
	Profilazioni oggettoProfilazioni;
	PushSalvateListAdapter pushProfilazioniAdapter;
	
	AdapterContextMenuInfo info;
	ArrayAdapter<Profilazioni> adapter;
	
	String[] lista;
    ListView listView;
    /**
     * Filled in the same order as the adapter, so info.position from the context menu indexes both
     * this list and the visible row.
     */
    public ArrayList<Profilazioni> profilazioniArrayList = new ArrayList<Profilazioni>();
    BaseAdapter ba;
    private ArrayList<String> words = null;
    /**
     * comandourleffettuato keeps the delete URL as text so the success callback can log the
     * command that was sent.
     */
    public String prova,comandourleffettuato;
    public SharedPreferences appSharedPrefs;
	
    protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		
		setContentView(R.layout.push_salvate);
		
		// Same preferences file that BackgroundWorker reads and the removal and lookup helpers
		// use.
		appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni",Context.MODE_PRIVATE);
		
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		
		init();
	}	
	
	void init(){

		lv = (ListView) findViewById(R.pushSalvate.pushSalvateListView);
		pushProfilazioniAdapter = new PushSalvateListAdapter(this, R.layout.push_salvate_list_row, new ArrayList<Profilazioni>());
		lv.setAdapter(pushProfilazioniAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {		 
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	 
	            	Profilazioni p = (Profilazioni) parent.getItemAtPosition(position);
	                avviaPushSalvata(p);
	                
	            }

				// Opens PushEventsResultActivity with the saved profile's criteria.
				public void avviaPushSalvata(Profilazioni profilazioni) {
					Intent eventiIntent = new Intent(getBaseContext(), PushEventsResultActivity.class);
					// The category identifier extra is only added when non-negative; otherwise it
					// is absent from the Intent.
					if(profilazioni.getCategoryIdentifier() >= 0)
						eventiIntent.putExtra("CategoryIdentifier", profilazioni.getCategoryIdentifier());
					eventiIntent.putExtra("category", profilazioni.getCategoryKey());
					eventiIntent.putExtra("locationcode", profilazioni.getLocationCodeKey());
					eventiIntent.putExtra("city", profilazioni.getCityKey());
					startActivity(eventiIntent);
				}
	        });
		
		// Runs after the adapter is attached, because the worker clears and fills
		// pushProfilazioniAdapter.
		new BackgroundWorker(appSharedPrefs).execute();
		
		registerForContextMenu(lv);
}
	

public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	
    super.onCreateContextMenu(menu, v, menuInfo);
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_context_push_salvate_activity, menu);
}

@Override
public boolean onContextItemSelected(MenuItem item) {

    // Kept in a field because cancellaProfilazione and its asynchronous success callback read
    // info.position later.
    info = (AdapterContextMenuInfo) item.getMenuInfo();
    // Held as an ArrayAdapter so the success callback can call remove on it.
    adapter = (ArrayAdapter<Profilazioni>) lv.getAdapter();
    boolean onclickContextItemSelected = true;

    // Only the cancel item does work; the annul item just consumes the event, and unknown IDs go
    // to the superclass.
    switch (item.getItemId()) {
    case R.pushSalvate.CancellaPush:
	    /*per Google Analitics*/	
    	CommonUtilities.StartTrackEvent(this, this, "Profilazione Push", "Cancellato", null, Long.valueOf("0"));
	    /*fine GA */
	   	    
		cancellaProfilazione();
	    
	   	
	    break;
	
    case R.pushSalvate.AnnullaCancellazionePush:
	    break;
    default:
	   onclickContextItemSelected = super.onContextItemSelected(item);
    }
    return onclickContextItemSelected;
}

public void cancellaProfilazione() {
	
	// Yields an empty string when no GCM registration id is stored under "registration_id".
	String registrationId =  getGCMPreferences(this).getString("registration_id", "");
    // The server-side id is read from the stored JSON of the profile at the pressed row, looked up
    // by its preference key name.
    String idprof= trovaPreferenzaDaSharedPreferences(profilazioniArrayList.get(info.position).getNameProfilazioni());
	URL urlDelProfilazione = VivaTicketServer.getDelProfilazioneURL(registrationId, idprof);
	comandourleffettuato = urlDelProfilazione.toString();
	
	// On failure nothing local changes: the profile stays listed and stored, and a connection
	// error dialog is shown instead.
	XMLDowload.Delegate delegate = new XMLDowload.Delegate() {

		public void xmlParsingFinished(URL url, Document xml) {
			// Adapter and preference removal both read get(info.position) before
			// profilazioniArrayList.remove runs, since after that removal the same index points to
			// the next profile.
			adapter.remove(profilazioniArrayList.get(info.position));
			rimuoviPreferenzaDaSharedPreferences(profilazioniArrayList.get(info.position).getNameProfilazioni());
			avviotoast();
        	Log.d("token: ","cancellazione profilazione  su ws");
        	Log.d("token: comando per ws",""+comandourleffettuato);
        	profilazioniArrayList.remove(info.position);
	    	}

		public void xmlParsingFailed(URL url, Exception e) {
			CommonDialogs.connectionErrorDialog(PushSalvateActivity.this).show();
			}
        };
        
    // The instance is not stored; the delegate above is the only link to the request's outcome.
    new XMLDowload (delegate,urlDelProfilazione);
}

	/*funzioni per avviare il toast*/
	public void avviotoast()
	{
		
        Toast.makeText(this, getResources().getString(R.string.profilazioneCancellataMsg), Toast.LENGTH_LONG).show();
        
	}

	/* SharedPreferences con i dati di registrazione GCM */
    private SharedPreferences getGCMPreferences(Context context)
    {
        // The GCM data file is named after PushNotification's simple class name and is private to
        // the app.
        return context.getSharedPreferences(PushNotification.class.getSimpleName(), Context.MODE_PRIVATE);
    }
	
	public void rimuoviPreferenzaDaSharedPreferences(String NameProfilazioniDaEliminare){
		
		SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		// commit writes synchronously, so the key is gone before the next reload reads the file.
		prefsEditor.remove(NameProfilazioniDaEliminare);
		prefsEditor.commit();
	}
		
	public String trovaPreferenzaDaSharedPreferences(String NameProfilazioniDaEliminare){
		
		Gson gson = new Gson();
		// Reads the JSON saved under the given key and decodes it only to return the profile's
		// server id.
		String json = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni",Context.MODE_PRIVATE).getString(NameProfilazioniDaEliminare, "");            
	    Profilazioni profilazioneDaCancellare = gson.fromJson(json, Profilazioni.class);
		return profilazioneDaCancellare.getIdProfilazione();
	}
	
	private class BackgroundWorker extends AsyncTask<Void, Profilazioni, Void>{
	 
		public SharedPreferences appSharedPrefs;
		
		public BackgroundWorker(SharedPreferences appSharedPrefs){
			this.appSharedPrefs=appSharedPrefs;
		}
			  
		@Override
		protected void onPreExecute() {
			// Clearing on the UI thread before loading keeps a re-run from appending duplicates.
			pushProfilazioniAdapter.clear();
		    super.onPreExecute();
		}
	 
		@Override
		protected Void doInBackground(Void... values) {
    		// Runs off the UI thread and touches only the plain list; adapter changes go through
    		// publishProgress.
    		profilazioniArrayList.clear();	
    		int numeroDiProfilazioniSalvate = 0;
    		Gson gson = new Gson();
    		// The count of all entries in the file is used as the number of profiles the loop must
    		// find.
    		if(!appSharedPrefs.getAll().isEmpty()){
    			numeroDiProfilazioniSalvate =appSharedPrefs.getAll().size();
    			/*appSharedPrefs.getAll() - per ottenere il numero delle profilazioni salvate*/
    		}
    		/*Le chiavi salvate non sono necessariamente continue: si prova ogni indice a partire da zero
    		 * e, quando la chiave esiste, si recupera la profilazione e si diminuisce il numero di quelle
    		 * ancora da trovare, finché non arriva a zero.*/
    		int indice =0;
    		// Example: keys Profilazioni0 and Profilazioni3 give a count of 2; index 0 hits (1
    		// left), 1 and 2 miss, 3 hits (0 left), and the loop stops.
    		while (numeroDiProfilazioniSalvate>0 )
    		{
    			String nomeprofilazioni="Profilazioni";
    			if(appSharedPrefs.contains(nomeprofilazioni+indice)){
    				numeroDiProfilazioniSalvate--;
    				nomeprofilazioni= "Profilazioni"+indice;
    				String json = appSharedPrefs.getString(nomeprofilazioni, "");            
    			    oggettoProfilazioni = gson.fromJson(json, Profilazioni.class);
    		  		profilazioniArrayList.add(oggettoProfilazioni);
    			}
    			indice++;
    		}
    		// A fresh Profilazioni serves as the Comparator that fixes the display order.
    		Collections.sort(profilazioniArrayList, new Profilazioni()); 		 
			// Each profile is published separately and appended on the UI thread in sorted order.
			for(int ii=0; ii<profilazioniArrayList.size(); ii++)
				publishProgress(profilazioniArrayList.get(ii));    
				
		    return null;  
	}	  
		
	@Override
	protected void onProgressUpdate(Profilazioni... values) {
		// values[0] is enough because every publishProgress call passes exactly one profile.
		pushProfilazioniAdapter.add(values[0]);
		super.onProgressUpdate(values);
	}
}

	/*
	 * funzione che permette di avviare google Analitycs - visualizzazione della schermata
	 * */
	
	@Override
   protected void onStart() {
	   super.onStart();
	   // Starts screen-view tracking on every onStart; onStop pairs it with StopTrackView.
	   CommonUtilities.StartTrackView(this,this,"");
   }

	/*la funzione consente di disconnettere il client*/
	
   @Override
   protected void onStop() {
     super.onStop();
     CommonUtilities.StopTrackView(this, this);
   }
   
   /*
	 * fine funzioni per Google Analitycs
	 * */
}
