/*
 * Lists the saved event searches stored as JSON under "Preferenze<n>" keys in the "SalvaRicerche"
 * preferences, starts SearchEventsResultActivity with a tapped search's criteria, and deletes a
 * search from a context menu. init attaches the adapter and click listener, runs BackgroundWorker
 * to decode, sort and publish the searches, then registers the context menu. Deletion is local
 * only: the entry is removed at once from the adapter, the preferences file and
 * preferenzeArrayList, with no server call.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.brarivel.vivaticket.adapter.RicercheSalvateListAdapter;
import com.brarivel.vivaticket.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;

public class RicercheSalvateActivity extends Activity {
	
	ListView lv;
	Preferenze oggettoPreferenza;
	RicercheSalvateListAdapter ricercaPreferencesAdapter;
	
	AdapterContextMenuInfo info;
	ArrayAdapter<Preferenze> adapter;
	
	String[] lista;
    ListView listView;
    /**
     * Filled in the same order as the adapter, so info.position indexes both this list and the
     * pressed row.
     */
    public ArrayList<Preferenze> preferenzeArrayList = new ArrayList<Preferenze>();
    BaseAdapter ba;
    private ArrayList<String> words = null;
    public String prova;
    public SharedPreferences appSharedPrefs;
	
    protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ricerche_salvate);
		
		appSharedPrefs=VivaTicketApplication.getAppContext().getSharedPreferences("SalvaRicerche",MODE_PRIVATE);
		
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		
		init();
	}	
	
	void init(){

		lv = (ListView) findViewById(R.ricercheSalvate.ricercheSalvateListView);
		ricercaPreferencesAdapter = new RicercheSalvateListAdapter(this, R.layout.ricerche_salvate_list_row, new ArrayList<Preferenze>());
		lv.setAdapter(ricercaPreferencesAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {		 
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	 
	            	Preferenze p = (Preferenze) parent.getItemAtPosition(position);
	                avviaRicercaSalvata(p);
	                
	            }

				// Optional criteria are put in the Bundle only when present: the category
				// identifier only when non-negative, the time interval and begin date only when
				// not null.
				public void avviaRicercaSalvata(Preferenze preferenza) {
					Intent eventiIntent = new Intent();
					eventiIntent.setClass(getBaseContext(), SearchEventsResultActivity.class);
					Bundle extras = new Bundle();
					if(preferenza.getCategoryIdentifier() >= 0)
						extras.putInt("CategoryIdentifier", preferenza.getCategoryIdentifier());
		            extras.putString("category", preferenza.getCategoryKey());
		            extras.putString("locationcode", preferenza.getLocationCodeKey());
		            if(preferenza.getSelectedTimeInterval() != null)
		            	extras.putString("TimeInterval", preferenza.getSelectedTimeInterval().toString());
		            if(preferenza.getDateBeginKey() != null)
		            	extras.putLong("datebegin", preferenza.getDateBeginKey().getTime());
		            extras.putString("city", preferenza.getCityKey());
		            extras.putString("TitleOrArtist", preferenza.getSelectedTitleOrArtist());
		            eventiIntent.putExtras(extras);
		            startActivity(eventiIntent);
				}
	        });
		
		// Runs after the adapter is attached, since the worker clears and fills
		// ricercaPreferencesAdapter.
		new BackgroundWorker(appSharedPrefs).execute();
		
		registerForContextMenu(lv);
}

public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	
    super.onCreateContextMenu(menu, v, menuInfo);
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_context_ricerche_salvate_activity, menu);
}

@Override
public boolean onContextItemSelected(MenuItem item) {

    // Kept in a field so the removal steps below can read the pressed row's position.
    info = (AdapterContextMenuInfo) item.getMenuInfo();
    adapter = (ArrayAdapter<Preferenze>) lv.getAdapter();
    boolean onclickContextItemSelected = true;

    switch (item.getItemId()) {
    case R.ricercheSalvate.CancellaRicerca:
	    prova = "CancellaRicerca: elemento " + preferenzeArrayList.get(info.position).toString();
	    prova = "";
	    Toast.makeText(this, getResources().getString(R.string.PreferenzaRimossa), Toast.LENGTH_LONG).show();
	    // Both the adapter and the preference removal read get(info.position) before the list
	    // removal shifts later entries down one index.
	    adapter.remove(preferenzeArrayList.get(info.position));
	    // Deleting the stored key keeps the next load from bringing the search back.
	    rimuoviPreferenza(preferenzeArrayList.get(info.position).getNamePreferences());
	    preferenzeArrayList.remove(info.position);
	    break;
	
    case R.ricercheSalvate.AnnullaCancellazioneRicerca:
	    break;
    default:
	   onclickContextItemSelected = super.onContextItemSelected(item);
    }
    return onclickContextItemSelected;
}

public void rimuoviPreferenza(String NamePreferencesDaEliminare){
		
		SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaRicerche",MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove(NamePreferencesDaEliminare);
		// commit writes synchronously, so the key is gone before any later reload.
		prefsEditor.commit();
	}
		

@Override
protected void onStart() {
   super.onStart();
   // Starts screen-view tracking on every onStart; onStop pairs it with StopTrackView.
   CommonUtilities.StartTrackView(this,this,"");
}

@Override
protected void onStop() {
 super.onStop();
 CommonUtilities.StopTrackView(this,this);
}
	
private class BackgroundWorker extends AsyncTask<Void, Preferenze, Void>{
	 
	public SharedPreferences appSharedPrefs;
	
	public BackgroundWorker(SharedPreferences appSharedPrefs){
		this.appSharedPrefs=appSharedPrefs;
	}
		  
	@Override
	protected void onPreExecute() {
		// Clearing on the UI thread before loading keeps a re-run from appending duplicates.
		ricercaPreferencesAdapter.clear();
	    super.onPreExecute();
	}
 
	@Override
	protected Void doInBackground(Void... values) {
		preferenzeArrayList.clear();
		int numeroDiPreferenzeSalvate = 0;
		Gson gson = new Gson();
		// The total number of entries in the file is taken as the number of searches to find.
		if(!appSharedPrefs.getAll().isEmpty()){
			numeroDiPreferenzeSalvate =appSharedPrefs.getAll().size();
			/*appSharedPrefs.getAll() - per ottenere il numero delle preferenze salvate*/
		}
		/*Le chiavi salvate non sono necessariamente continue: si prova ogni indice a partire da zero
		 * e, quando la chiave esiste, si recupera la preferenza e si diminuisce il numero di quelle
		 * ancora da trovare, finché non arriva a zero.*/
		int indice =0;
		// Example: keys Preferenze1 and Preferenze2 give a count of 2; index 0 misses, 1 hits (1
		// left), 2 hits (0 left), and the loop stops.
		while (numeroDiPreferenzeSalvate>0 )
		{
			String nomepreferenza="Preferenze";
			if(appSharedPrefs.contains(nomepreferenza+indice)){
				numeroDiPreferenzeSalvate--;
				nomepreferenza= "Preferenze"+indice;
				String json = appSharedPrefs.getString(nomepreferenza, "");            
			    oggettoPreferenza = gson.fromJson(json, Preferenze.class);
		  		preferenzeArrayList.add(oggettoPreferenza);
			}
			indice++;
		}
	    // A fresh Preferenze serves as the Comparator that fixes the display order.
	    Collections.sort(preferenzeArrayList, new Preferenze());
		for(int ii=0; ii<preferenzeArrayList.size(); ii++)
			publishProgress(preferenzeArrayList.get(ii));    
			
	    return null;
	}  
		
	@Override
	protected void onProgressUpdate(Preferenze... values) {
		// Each publishProgress call passes exactly one search, so values[0] is appended in sorted
		// order.
		ricercaPreferencesAdapter.add(values[0]);
		super.onProgressUpdate(values);
	}
	
}
	
}
