/*
 * Builds a search form as a list of five filters (city, location, period, category, title or
 * artist) and then either runs the search or saves it. Tapping a row opens a picker activity for
 * that filter, using the row position as the request code, except the title or artist row, which
 * opens a text dialog. onActivityResult copies each picker's extras into the matching selected*
 * fields and shows the chosen label in the row. The search button packs those fields into extras
 * for the results screen. The options menu can also store the same fields as a JSON Preferenze
 * entry in the "SalvaRicerche" shared preferences.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brarivel.vivaticket.adapter.SearchSelectionAdapter;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.SearchSelection;
import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SearchEventsActivity extends Activity implements android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener, DialogInterface.OnClickListener, View.OnKeyListener {

	/**
	 * Costanti assegnate per gli eventi dei context menu
	 */
	private static final int CANCEL = Menu.FIRST;
	/**
	 * Menu item id for clearing one filter from its context menu; CANCEL has no case in
	 * onContextItemSelected, so picking it only closes the menu.
	 */
	private static final int REMOVE = Menu.FIRST + 1;
	/**
	 * Request code for the save-search screen, kept above the filter codes 0–4 so onActivityResult
	 * can tell the two kinds of result apart.
	 */
	private static final int RICERCA_SALVATA = 100;
	/**
	 * Selezioni di ricerca sulla vista
	 */
	private List<SearchSelection> filtriList;
	/**
	 * Picker activity classes indexed by the same positions as filtriList; it has only four
	 * entries, so the title or artist position (4) must never be looked up here.
	 */
	private List<Class<?>> filtriListActivity;
	private ListView filtriListView;
	/**
	 * Adapter che permette di fare il bind tra la selezione e la vista
	 */
	private ArrayAdapter<SearchSelection> filtroArrayAdapter;
	/**
	 * Valori dell'oggetto di selezione: città, luogo, data, categoria e ricerca per nome
	 */
	private String selectedLocationCodes;
	private String selectedCity;
	private Date selectedDate;
	private String selectedCategoryName;
	private String selectedTitleOrArtist;
	/**
	 * At most one of selectedTimeInterval and selectedDate is set after a period result; the other
	 * is cleared.
	 */
	private VivaTicketServer.TimeInterval selectedTimeInterval;
	/**
	 * RequestCode delle activity filtri
	 */
	private final int CittaRequestCode = 0;
	/**
	 * Each request code equals the row position of its filter in filtriList, so one index serves
	 * as list position, request code and switch case.
	 */
	private final int LuogoRequestCode = 1;
	private final int PeriodoRequestCode = 2;
	private final int CategoriaRequestCode = 3;
	private final int TitoloArtistaRequestCode = 4;
	/**
	 * Finestra di dialogo del titolo o artista
	 */
	private AlertDialog titleArtistDialog;
	private EditText titleArtistEditText;
	String[] periodoArray;
	Spinner periodoSpinnerView;
	public String nomeRicercaSalvata;
	public String luogoStringa="";
	public String PeriodoStringa="";
	public String selectedDateStringa="";
	/**
	 * -1 means no category chosen; only values of 0 or more are passed on as the category
	 * identifier.
	 */
	private int selectedCategoryIdentifier=-1;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchevents);
		
		CommonUtilities.inizializzazioneEasyTracker(this);
    	CommonUtilities.inizializzazioneCampaing(this);
		
		
		// ##################### codice per creare i filtri per la ricerca ##################
		filtriListActivity = new LinkedList<Class<?>>();
		filtriListActivity.add(SearchSelectCityActivity.class);
		filtriListActivity.add(SearchSelectLocationActivity.class);
		filtriListActivity.add(SearchSelectTimeActivity.class);
		filtriListActivity.add(SearchSelectCategoryActivity.class);
		filtriList = new ArrayList<SearchSelection>();
		filtriList.add(new SearchSelection(R.string.city));
		filtriList.add(new SearchSelection(R.string.location));
		filtriList.add(new SearchSelection(R.string.timePeriod));
		filtriList.add(new SearchSelection(R.string.category));
		filtriList.add(new SearchSelection(R.string.titleOrArtist));
		filtriListView = (ListView)findViewById(R.id.selectionsListView);
		// The adapter reads filtriList directly, so rows change only after a field's selected
		// value is set and notifyDataSetChanged is called.
		filtroArrayAdapter = new SearchSelectionAdapter (this, R.search.selectionNameTextView, filtriList);
		filtriListView.setAdapter(filtroArrayAdapter);
		// registro il menu contestuale
		registerForContextMenu(filtriListView);
		// registro il listener per il click della lista
		filtriListView.setOnItemClickListener(this);
		// assegno il listener al bottone cerca che avvia la ricerca degli eventi
		Button bttRicerca = (Button)findViewById(R.id.searchButton);
		bttRicerca.setOnClickListener(this);
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Cancelled results are ignored, so the previous selection stays. For filter results,
		// requestCode doubles as the index into filtriList.
		if(resultCode ==Activity.RESULT_OK && requestCode!=RICERCA_SALVATA){
			SearchSelection currentFilro = filtriList.get(requestCode);
			String filterSelection = null;
			// gestisco in modo diverso le activity che restituiscono risultati
			// e registro i risultati nel giusto campo
			switch (requestCode) {
			case CittaRequestCode:
				filterSelection = resultIntent.getStringExtra("name");
				selectedCity = filterSelection;
				break;
			case LuogoRequestCode:
				selectedLocationCodes = resultIntent.getStringExtra("codes");
				filterSelection=resultIntent.getStringExtra("name");
				luogoStringa = filterSelection;
				break;
			case PeriodoRequestCode:
				filterSelection = resultIntent.getStringExtra("OptionName");
				PeriodoStringa = filterSelection;
				String timeIntervalString = resultIntent.getStringExtra("TimeInterval");
				if (!TextUtils.isEmpty(timeIntervalString)) {
					// valueOf requires the extra to be the exact name of an enum constant; any
					// other non-empty string throws IllegalArgumentException.
					selectedTimeInterval = VivaTicketServer.TimeInterval.valueOf(timeIntervalString);
					selectedDate = null;
					selectedDateStringa = "";
				} else {
					selectedTimeInterval = null;
					// A missing "datebegin" extra gives -1, and 0 also fails the check below, so
					// both leave no date selected.
					long time = resultIntent.getLongExtra("datebegin", -1);
					if (time>0) {
						selectedDate = new Date(time);
						selectedDateStringa=selectedDate.toGMTString();
					} else {
						selectedDate = null;
					}
				}
				break;
			case CategoriaRequestCode:
				selectedCategoryName = resultIntent.getStringExtra("name");
				filterSelection = selectedCategoryName;
				 // The category id comes with its name; -1 here keeps the category out of the
				 // search extras.
				 selectedCategoryIdentifier = resultIntent.getIntExtra("_id", -1);
				break;
			}
			// assegno al campo di selezione la stringa che mi identifica la stessa
			currentFilro.setSelectedValue(filterSelection);
			filtroArrayAdapter.notifyDataSetChanged();
		}else if(resultCode ==Activity.RESULT_OK && requestCode==RICERCA_SALVATA){
			// This local variable shadows the field of the same name; the label comes from the
			// save screen's result.
			String nomeRicercaSalvata = resultIntent.getStringExtra("etichettaRicercaSalvata");
			Preferenze preferenza= getOggettoPreferenza();
			scriviInSharedPreferences(preferenza,nomeRicercaSalvata);
		}
	}
	
	public Preferenze getOggettoPreferenza(){
		Preferenze preferenze = new Preferenze();
		// Only setCategoryIdentifier depends on this check; the next line runs every time.
		// Likewise, after the selectedDate check only setDateBeginKey is conditional.
		if (selectedCategoryIdentifier>=0)
			preferenze.setCategoryIdentifier(selectedCategoryIdentifier);
			preferenze.setCategoryKey(selectedCategoryName);
		preferenze.setLocationCodeKey(selectedLocationCodes);
		if (selectedTimeInterval != null)
			preferenze.setSelectedTimeInterval(selectedTimeInterval);
		if (selectedDate != null)
			preferenze.setDateBeginKey(selectedDate);
			preferenze.setCityKey(selectedCity);
			preferenze.setSelectedTitleOrArtist(selectedTitleOrArtist);
			preferenze.setLuogoStringa(luogoStringa);
			preferenze.setSelectedTimeIntervalString(PeriodoStringa);
			preferenze.setDateBeginKeyString(selectedDateStringa);
			return preferenze;
	}
	
	/**
	 * Writes p as JSON under a newly chosen free key, and stores both the user's label and that
	 * key inside the object before it is serialized.
	 */
	public void scriviInSharedPreferences(Preferenze p, String nomeRicercaSalvata){
		SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences(
	                "SalvaRicerche", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		String nomepreferenza= getNomePreferecesLibero(appSharedPrefs);
		p.userPreferecesName=nomeRicercaSalvata;
		p.namePreferences=nomepreferenza;
        String json =creaOggettoJsonEReturnStringa(p);
		prefsEditor.putString(nomepreferenza, json);
        // commit writes synchronously and returns a success flag, which is not checked here; the
        // toast is shown either way.
        prefsEditor.commit();
        Toast.makeText(this,this.getResources().getString(R.string.PreferenzaSalvata),Toast.LENGTH_LONG).show();
	}

	private String creaOggettoJsonEReturnStringa(Preferenze p) {
		Gson gson = new Gson();
        String json = gson.toJson(p);
		return json;
	}

	/**
	 * Tries the keys "Preferenze0" to "Preferenze"+n, where n is the number of stored entries.
	 * That is n+1 candidates against at most n existing keys, so one is always free. Example: with
	 * keys Preferenze0 and Preferenze2, n is 2; index 0 is taken and "Preferenze1" is returned.
	 */
	private String getNomePreferecesLibero(SharedPreferences appSharedPrefs) {
		int numeroDiPreferenzeSalvate=0;
		if(!appSharedPrefs.getAll().isEmpty())
			numeroDiPreferenzeSalvate= appSharedPrefs.getAll().size();
		String nomepreferenza = "Preferenze";
		for(int indice=0; indice<=numeroDiPreferenzeSalvate; indice++){
			boolean isContains = appSharedPrefs.contains(nomepreferenza+indice);
				if(!isContains){
					nomepreferenza="Preferenze"+indice;
					break;
				}
		}
		return nomepreferenza;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
			super.onOptionsItemSelected(item);	
			// The two save-related items are handled here and return false. Other ids are passed
			// to the superclass again, and its result is returned.
			switch (item.getItemId()) {
			// apri activity per salvare la ricerca corrente
			case R.ricercheSalvate.salvaRicerca:
				salvaRicerche();
				break;
			// apri activity con tutte le ricerche salvate
			case R.ricercheSalvate.ricercheSalvate:
				ricercheSalvate();
				break;
					// consento a quelli di default di essere eseguiti
					default:
				return super.onOptionsItemSelected(item);
			}
			return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_events_activity, menu);
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			int filterIndex = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			SearchSelection currentFilter = filtriList.get(filterIndex);
			// visulizzo il menu contesuale solo se ho un valore diverso da null
			if (currentFilter.getSelectedValue()!=null) {
				menu.setHeaderTitle(currentFilter.getName());
				// aggiungo le voci al menu
				menu.add(Menu.NONE, REMOVE, Menu.NONE, R.string.deleteSearchSelection);
				menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
			}
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Beyond clearing the row's label, the matching fields are reset so later searches and
		// saves no longer include the removed value.
		super.onContextItemSelected(item);
		boolean valueToReturn = false;
		switch (item.getItemId()) {
		case REMOVE:
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int index = menuInfo.position;
			// devo resettare sia SearchSelection sia i valori locali in modo da eseguire ricerche successive al valore cancellato
			SearchSelection filtroDaRimuovere = filtriList.get(index);
			filtroDaRimuovere.setSelectedValue(null);
			// The category index is reset to -1 as well as its name.
			switch (index) {
			case CittaRequestCode:
				selectedCity = null;
				break;
			case LuogoRequestCode:
				selectedLocationCodes = null;
				luogoStringa = "";
				break;
			case PeriodoRequestCode:
				selectedTimeInterval = null;
				selectedDate = null;
				PeriodoStringa = "";
				selectedDateStringa = "";
				break;
			case CategoriaRequestCode:
				selectedCategoryIdentifier=-1;
				selectedCategoryName = null;
				break;
			case TitoloArtistaRequestCode:
				selectedTitleOrArtist = null;
				break;
				}
			filtroArrayAdapter.notifyDataSetChanged();
			valueToReturn = true;
			break;
		}
		return valueToReturn;
	}
	
	/**
	 * The dialog and its EditText are built once on first use and then reused; the activity is the
	 * listener for both buttons and for Enter in the text field.
	 */
	@SuppressWarnings("deprecation")
	private void showTitleArtistDialog() {
		// è stato selezionato titoloeartista, verifico se la dialog è già stata
		// creata
		// oppure bisogna crearla da zero
		if (titleArtistDialog == null) {
			Resources res = getResources();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			titleArtistEditText = new EditText(this);
			alertDialogBuilder.setTitle(R.string.titleOrArtist);
			alertDialogBuilder.setView(titleArtistEditText);
			alertDialogBuilder.setPositiveButton(res.getString(R.string.ok), this);
			alertDialogBuilder.setNegativeButton(res.getString(R.string.cancel), this);
			titleArtistDialog = alertDialogBuilder.create();
			titleArtistEditText.setOnKeyListener(this);
		}
		// prendo il titolo e artista e lo leggo su titleArtistEditText
		String selectedTitle = filtriList.get(TitoloArtistaRequestCode).getSelectedValue();
		titleArtistEditText.setText(selectedTitle);
		titleArtistDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the search button has this listener. Values that are null go into the extras as
		// null strings, while the category id, time interval and date are added only when set.
		Intent eventiIntent = new Intent();
		eventiIntent.setClass(getBaseContext(), SearchEventsResultActivity.class);
		// passo all'activity eventi i valori di selezione
		Bundle extras = new Bundle();
		if (selectedCategoryIdentifier>=0) {
			extras.putInt("CategoryIdentifier", selectedCategoryIdentifier);
		}
		extras.putString("category", selectedCategoryName);
		extras.putString("locationcode", selectedLocationCodes);
		if (selectedTimeInterval != null) {
			extras.putString("TimeInterval", selectedTimeInterval.toString());
		}
		if (selectedDate != null) {
			extras.putLong("datebegin", selectedDate.getTime());
		}
		extras.putString("city", selectedCity);
		extras.putString("TitleOrArtist", selectedTitleOrArtist);
		eventiIntent.putExtras(extras);
		startActivity(eventiIntent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// avvio l'activity in funzione dell'indice passato dal click
		Bundle intentExtras = new Bundle();
		// Each case hands the picker the current value so it can show it as selected. The location
		// picker gets selectedLocationCodes under "name", plus the city.
		switch (index) {
		case CittaRequestCode:
			// devo settare l'oggetto extra con l'attuale valore selezionato per poterlo
			// visualizzare nella ListView e poterlo selezionare tramite radiobutton
			intentExtras.putString("name", selectedCity);
			break;
		case LuogoRequestCode:
			intentExtras.putString("name", selectedLocationCodes);
			intentExtras.putString("city", selectedCity);
			break;
		case PeriodoRequestCode:
			if (selectedTimeInterval != null) {
				intentExtras.putString("TimeInterval", selectedTimeInterval.toString());
			}
			if (selectedDate != null) {
				intentExtras.putLong("datebegin", selectedDate.getTime());
			}
			break;
		case CategoriaRequestCode:
			if (selectedCategoryIdentifier>=0) {
				intentExtras.putInt("_id", selectedCategoryIdentifier);
			}
			break;
		case TitoloArtistaRequestCode:
			// Returning here is required because filtriListActivity has no entry at position 4, so
			// the lookup below would fail.
			showTitleArtistDialog();
			return;
		}
		Intent filterActivityIntent = new Intent();
		filterActivityIntent.setClass(this, filtriListActivity.get(index));
		filterActivityIntent.putExtras(intentExtras);
		// The row index becomes the request code that onActivityResult uses to route the result
		// back.
		startActivityForResult(filterActivityIntent, index);
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button changes anything; the negative button just lets the dialog
		// close.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// leggo il valore nel campo di testo della dialog
			SearchSelection titleArtistFilter = filtriList.get(TitoloArtistaRequestCode);
			// Trimmed text is stored, so a blank entry becomes an empty string rather than null,
			// and the row still shows a (blank) value.
			selectedTitleOrArtist = titleArtistEditText.getText().toString().trim();
			titleArtistFilter.setSelectedValue(selectedTitleOrArtist);
			filtroArrayAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter is handled on key-down only. It commits the text the same way as the OK button and
		// closes the dialog, and returning true stops the key from reaching the EditText.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// verifico che sia stato premuto il tasto invio
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// leggo il valore nel campo di testo della dialog
				SearchSelection titleArtistFilter = filtriList.get(TitoloArtistaRequestCode);
				String sel = titleArtistEditText.getText().toString().trim();
				selectedTitleOrArtist = sel;
				titleArtistFilter.setSelectedValue(sel);
				filtroArrayAdapter.notifyDataSetChanged();
				titleArtistDialog.dismiss();
				return true;
			}
		}
		return false;
	}
	
	public void ricercheSalvate(){
			Intent ricercheSalvateIntent = new Intent(this, RicercheSalvateActivity.class);
			startActivity(ricercheSalvateIntent);
	}
	
	public void salvaRicerche(){
		// A tracking event is logged before the save screen opens; its result is handled under
		// RICERCA_SALVATA in onActivityResult.
		CommonUtilities.StartTrackEvent(this,this,"Ricerca","Salvata",null, Long.valueOf("0"));
		Intent salvaRicercheActivity=new Intent(this,SalvaRicercaActivity.class);
		startActivityForResult(salvaRicercheActivity,RICERCA_SALVATA);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
    	// StartTrackView here pairs with StopTrackView in onStop, so each visible period is
    	// tracked once.
    	CommonUtilities.StartTrackView(this,this,"");
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	 	}
}
