/*
 * Lets the user pick push-notification criteria (city, place, category) from a list, where each
 * row opens a picker activity whose result fills both the row and the matching field.
 * criterioSelezionato counts the criteria that are set, and salvaPush only moves on once two are
 * chosen. It then opens SalvaPushActivity, and the label that comes back triggers
 * salvaProfilazione: a server request built from a Profilazioni snapshot, whose reply is stored as
 * JSON under the first free "Profilazioni<n>" key. On creation the saved token state may prompt
 * for activation; the options menu offers deactivation, which also wipes the locally saved
 * profiles.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brarivel.CommonDialogs;
import com.google.gson.Gson;
import com.brarivel.vivaticket.adapter.PushSelectionAdapter;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.PushNotification;
import com.brarivel.vivaticket.utilities.SearchSelection;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.xml.XMLDowload;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The activity is its own listener: list rows use onItemClick, the title/artist dialog buttons use
 * onClick(DialogInterface, int), and that dialog's text field uses onKey.
 */
public class PushEventsActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		DialogInterface.OnClickListener, View.OnKeyListener {

	/**
	 * Properties
	 */
	

	static final int ATTIVA_PUSH_DIALOG = 1;
	/**
	 * ATTIVA_PUSH_DIALOG and DISATTIVA_PUSH_DIALOG are choices passed to
	 * eseguiAzioneAttivaDisattiva, not ids given to showDialog.
	 */
	static final int DISATTIVA_PUSH_DIALOG = 2;
	/**
	 * Request code for SalvaPushActivity; onActivityResult compares against it to tell a save
	 * apart from a filter pick.
	 */
	private static final int PROFILAZIONE_SALVATA = 100;
	/**
	 * Checked in onActivityResult whatever the request code; it only logs and keeps the current
	 * criteria.
	 */
	static final int RESULT_NO_SALVATO = 99;
	/**
	 * Item ids for the long-press menu, handled in onContextItemSelected.
	 */
	private static final int REMOVE = Menu.FIRST + 1;
	private static final int CANCEL = Menu.FIRST + 0;
	private static final String PROPERTY_SEND_TO_WS_REG_TOKEN = "SentToWSRegToken";
	
	/**
	 * Reopened from the "VivaTicketActivity" file; its "TokenRegistrato" key holds "attivato",
	 * "disattivato", or nothing when push was never configured.
	 */
	public SharedPreferences registrazioneTokenPreferenza = null;
	public SharedPreferences registrazioneTokenPreferenzaBis = null;
	
	/**
	 * A row's position is also its request code and its index into filtriListActivity, so the
	 * three must stay in the same order.
	 */
	private List<SearchSelection> filtriList;
	private List<Class<?>> filtriListActivity;
	private ListView filtriListView;
	private ArrayAdapter<SearchSelection> filtroArrayAdapter;
	
	AlertDialog alertDialog;
	
	/**
	 * Ids handled by onCreateDialog: the activation prompt shown from onCreate and the
	 * deactivation prompt shown from the options menu.
	 */
	static final int CONFIRM_PUSH_DIALOG = 0;
	static final int CONFIRM_PUSH_DIALOG_DISATTIVAZIONE = 3;
	
	/**
	 * Number of criteria currently set; a second pick of the same filter decrements and then
	 * increments, so replacing a value never counts twice.
	 */
	public int criterioSelezionato=0;

	/**
	 * Request codes double as row positions in filtriList and filtriListActivity.
	 */
	private final int CittaRequestCode = 0;
	private final int LuogoRequestCode = 1;
	private final int PeriodoRequestCode = 3;
	private final int CategoriaRequestCode = 2;
	private final int TitoloArtistaRequestCode = 4;
	
	private String selectedCity = "";
	
	private String selectedLocationCodes;

	private Date selectedDate;

	private VivaTicketServer.TimeInterval selectedTimeInterval;

	/**
	 * -1 means no category is chosen; onActivityResult, getOggettoProfilazioni and onItemClick all
	 * test for it.
	 */
	private int selectedCategoryIdentifier = -1;

	private String selectedCategoryName;

	private String selectedTitleOrArtist;

	private AlertDialog titleArtistDialog;

	private EditText titleArtistEditText;

	/**
	 * Display name of the chosen place; its emptiness decides whether a new place pick replaces
	 * one already counted.
	 */
	public String luogoStringa="";
	
	public String PeriodoStringa = "";
	
	public String selectedDateStringa="";
	
	public Profilazioni oggettoProfilazioni;
	
	Spinner periodoSpinnerView;
	
	public String nomePushSalvata="";
	
	String[] periodoArray;
	
	/**
	 * Last URL sent to the server, kept only so the reply callbacks can log it.
	 */
	public String comandourleffettuato;

	/**
	 * Methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can locate the list.
		setContentView(R.layout.pushevents);
		
		CommonUtilities.inizializzazioneEasyTracker(this);		
		CommonUtilities.inizializzazioneCampaing(this);
		
		// Picker classes in the same order as the rows added below, so a clicked position selects
		// the matching activity.
		filtriListActivity = new LinkedList<Class<?>>();
		filtriListActivity.add(SearchSelectCityActivity.class);
		filtriListActivity.add(SearchSelectLocationActivity.class);
		filtriListActivity.add(SearchSelectCategoryActivity.class);
		
		filtriList = new ArrayList<SearchSelection>();
		filtriList.add(new SearchSelection(R.string.city));
		filtriList.add(new SearchSelection(R.string.location));
		filtriList.add(new SearchSelection(R.string.category));

		filtriListView = (ListView) findViewById(R.id.ProfilazioniSelectionsListView);
		
		filtroArrayAdapter = new PushSelectionAdapter(this,R.search.selectionNameTextView, filtriList);
		filtriListView.setAdapter(filtroArrayAdapter);
		// Enables long-press on rows, which leads to the remove menu built in onCreateContextMenu.
		registerForContextMenu(filtriListView);
		
		filtriListView.setOnItemClickListener(this);
		
		// Runs last, so the activation prompt can appear over a screen that is already built.
		gestioneAttivazioneDisattivazionePushNotifications();
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		/**
		 * Il requestCode corrisponde all'indice del filtro selezionato;
		 * PROFILAZIONE_SALVATA arriva dalla schermata di salvataggio della push
		 */
		if (resultCode == RESULT_OK && requestCode != PROFILAZIONE_SALVATA) {

			// requestCode equals the row position, so it picks the row that started the picker.
			SearchSelection currentFilro = filtriList.get(requestCode);
			String filterSelection = null;

			switch (requestCode) {
			case CittaRequestCode:
				// Example: the first city pick finds selectedCity "" and raises the count from 0
				// to 1; a second pick lowers it to 0 and raises it back to 1.
				if (selectedCity != null && selectedCity.length() != 0) {
					criterioSelezionato--;
					Log.d("CRITERIO_VERIFICA","selectedCity -- "+criterioSelezionato);
				}
				
				filterSelection = data.getStringExtra("name");
				
				selectedCity = filterSelection;
				
				criterioSelezionato++;
				Log.d("CRITERIO_VERIFICA","selectedCity ++ "+criterioSelezionato);
				break;
			case LuogoRequestCode:
				if(luogoStringa !=null && luogoStringa.length()!=0){
					criterioSelezionato--;
					Log.d("CRITERIO_VERIFICA","luogoStringa -- "+" INTERNO:"+luogoStringa +" ->"+criterioSelezionato);
				}
				
				 // Place codes and display name arrive as separate extras; the codes go to
				 // getOggettoProfilazioni, and the name is what the save URL sends.
				 selectedLocationCodes = data.getStringExtra("codes");
				 
				 filterSelection = data.getStringExtra("name");
				 luogoStringa = filterSelection;
				 criterioSelezionato++;
				 Log.d("CRITERIO_VERIFICA","luogoStringa ++ "+criterioSelezionato);
				break;
			case CategoriaRequestCode:
				if(selectedCategoryIdentifier != -1){
					criterioSelezionato--;
					Log.d("CRITERIO_VERIFICA","selectedCategoryIdentifier -- "+criterioSelezionato);
				}
				 
				selectedCategoryName = data.getStringExtra("name");
				 
				 filterSelection = selectedCategoryName;
				 
				// Falls back to -1, the "no category" marker, when the picker returns no "_id".
				selectedCategoryIdentifier = data.getIntExtra("_id", -1);
				 
				 criterioSelezionato++;
				 Log.d("CRITERIO_VERIFICA","selectedCategoryIdentifier ++ "+criterioSelezionato);				 
				break;
			// A period pick never changes criterioSelezionato, so it does not count toward the
			// two-criteria minimum.
			case PeriodoRequestCode:
					filterSelection = data.getStringExtra("OptionName");
					PeriodoStringa = filterSelection;

					String timeIntervalString = data.getStringExtra("TimeInterval");
				 if (!TextUtils.isEmpty(timeIntervalString)) {
					 // valueOf throws IllegalArgumentException if the text matches no TimeInterval
					 // constant; an interval clears any begin date, so the two never coexist.
					 selectedTimeInterval = VivaTicketServer.TimeInterval.valueOf(timeIntervalString);
					 selectedDate = null;
				 } else {
					 selectedTimeInterval = null;
					 long time = data.getLongExtra("datebegin", -1);					 
					 // Only a positive timestamp counts as a date; the default -1 leaves
					 // selectedDate null.
					 if (time > 0) {
						 selectedDate = new Date(time);
						 selectedDateStringa = selectedDate.toGMTString();
					 } else {
						 selectedDate = null;
					 }
				 }
				break;
			// filterSelection stays null here, so the row below is given a null value.
			case TitoloArtistaRequestCode:				
				break;
			}

			currentFilro.setSelectedValue(filterSelection);

			filtroArrayAdapter.notifyDataSetChanged();

		}
		else if (resultCode == RESULT_OK && requestCode == PROFILAZIONE_SALVATA ){
			// The label the user typed in SalvaPushActivity, later stored in the saved profile as
			// its user-facing name.
			nomePushSalvata = data.getStringExtra("etichettaPushSalvata");

			// The count is zeroed before the request is sent, regardless of whether the server
			// reply is a success or an error.
			criterioSelezionato = 0;
			Log.d("CRITERIO_VERIFICA", "salvaPush diventa risposta server" + criterioSelezionato);
			salvaProfilazione();
		}
		else if (resultCode == RESULT_NO_SALVATO ){
			Log.d("CRITERIO_VERIFICA", "salvaPush ritorno senza salvataggio" + criterioSelezionato);
		}
	}

	
	
	/**
	 * Builds the save URL from the current fields, sends it, and on a valid reply stores the
	 * profile locally under the server's id.
	 */
	public void salvaProfilazione() {
		// Registration id written by PushNotification's preferences; an empty string when
		// registration never completed.
		String registrationId = getGCMPreferences(this).getString("registration_id", ""); 
		// Only city, place name, category id and a tag string resource go into the URL; period and
		// title/artist are not sent.
		URL urlSalvaProfilazione=VivaTicketServer.getInsOAggProfilazioneURL(registrationId,"",getOggettoProfilazioni().getCityKey(),getOggettoProfilazioni().getLuogoStringa(),getOggettoProfilazioni().getCategoryIdentifier(),getApplicationContext().getResources().getString(R.string.pushtagprod));
		
		comandourleffettuato = urlSalvaProfilazione.toString();
		
		XMLDowload.Delegate delegate = new XMLDowload.Delegate() {
			
			@Override
			public void xmlParsingFinished(URL url, Document xml) {
			        
			        try {
			        	// Throws ReplyErrorException when the server answers with an error, which
			        	// sends control to the catch below.
			        	String idProfila = ResultParser.getProfilaId(xml);
						
			        	// getOggettoProfilazioni is called again at reply time; resettaCriteri has
			        	// not touched the fields, so the snapshot still holds the chosen criteria.
			        	scriviInSharedPreferences(getOggettoProfilazioni(), nomePushSalvata, idProfila);
			        	Toast.makeText(PushEventsActivity.this, getResources().getString(R.string.profilazioneSalvataMsg), Toast.LENGTH_LONG).show();
						
			        	azzeraCampi();
			        	
			        	Log.d("token: ", "1Add prof: Salva profilazione  su ws");

			        	Log.d("token: comando per ws", ""+comandourleffettuato);						
						
					} catch (ReplyErrorException re) {
						// Nothing is stored; the criteria are cleared as on success, since the
						// count restarted from zero and the list no longer shows them.
						azzeraCampi();
						CommonDialogs.errorDialog(PushEventsActivity.this, re.getDescription()).show();
					}
				
			}
			// Clears city, place and category fields, but leaves period, date and title/artist
			// values as they were.
			public void azzeraCampi() {
				selectedCity = null;
				selectedCategoryIdentifier = -1;
				selectedCategoryName = null;
				selectedLocationCodes = null;
				luogoStringa =null;
			}
			@Override
			public void xmlParsingFailed(URL url, Exception e) {
				// On a network or parse failure nothing is stored and the same fields are cleared.
				azzeraCampi();
				CommonDialogs.connectionErrorDialog(PushEventsActivity.this).show();
			}
		};
		// The instance is not kept; the outcome reaches the activity only through the delegate
		// callbacks.
		new XMLDowload(delegate, urlSalvaProfilazione);
		
		// Runs right after the request is created, and clears only the values shown in the list;
		// the server's answer shows the saved toast or an error, and azzeraCampi clears the fields.
		resettaCriteri();
		
	}
	
	/**
	 * Empties the shown value of every row, while the fields and criterioSelezionato are left
	 * untouched.
	 */
	public void resettaCriteri() {
		int tutti = filtriList.size();
		for (int i = 0; i < tutti; i++) {
			//prendo uno ad uno i criteri
			SearchSelection currentFilter = filtriList.get(i);
			if (currentFilter != null) {
				filtroArrayAdapter.notifyDataSetChanged();
				//e li cancello anche dal localArray
				filtriList.get(i).setSelectedValue(null);
			}
		}
	}



	private SharedPreferences getGCMPreferences(Context context) {

		// File named after PushNotification's simple class name, where the "registration_id" key
		// is read.
		return context.getSharedPreferences(PushNotification.class.getSimpleName(), Context.MODE_PRIVATE);

	}



	/**
	 * Builds a new object on each call; category id, interval and date are set only when chosen,
	 * while the other values are copied even when null.
	 */
	public Profilazioni getOggettoProfilazioni() {
		Profilazioni profilazioni =new Profilazioni();
		
		if(selectedCategoryIdentifier>=0){
			profilazioni.setCategoryIdentifier(selectedCategoryIdentifier);
		}

		profilazioni.setCategoryKey(selectedCategoryName);
		profilazioni.setLocationCodeKey(selectedLocationCodes);
		
		if (selectedTimeInterval != null) {
			profilazioni.setSelectedTimeInterval(selectedTimeInterval);
		}
			
		if (selectedDate != null) {
			profilazioni.setDateBeginKey(selectedDate);
		}
		
		profilazioni.setCityKey(selectedCity);
		
		profilazioni.setSelectedTitleOrArtist(selectedTitleOrArtist);
		profilazioni.setLuogoStringa(luogoStringa);
		profilazioni.setSelectedTimeIntervalString(PeriodoStringa);
		profilazioni.setDateBeginKeyString(selectedDateStringa);
		return profilazioni;
	}



	public void scriviInSharedPreferences(Profilazioni p, String nomePushSalvata, String idProfilazione) {
		// Saved profiles live in the "SalvaProfilazioni" file, one JSON string per key.
		SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni", Context.MODE_PRIVATE);
		//prendo l'editore per scrivere
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		
		String nomeprofilazione = getNomeProfilazioniLibero(appSharedPrefs);
		
		//scrivo nell'oggetto profilazione sia il nome usato come chiave nelle SharedPreferences sia il nome scelto dall'utente
		p.userProfilazioniName = nomePushSalvata;
		// The free key is stored inside the object, so the JSON carries the key that
		// eseguiAzioneEliminaProfilazioni later removes.
		p.nameProfilazioni = nomeprofilazione;
		//Assegno l'id restituitomi dal server
		p.setIdProfilazione(idProfilazione);
		
		String json = creaOggettoJsonEReturnStringa(p);
		
		prefsEditor.putString(nomeprofilazione, json);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}
	
	private String creaOggettoJsonEReturnStringa(Profilazioni p) {
		Gson gson = new Gson();
		String json = gson.toJson(p);
		return json;
	}

	/**
	 * Returns "Profilazioni" plus the lowest unused index. Example: keys Profilazioni0 and
	 * Profilazioni2 (size 2) are checked at 0, then 1, giving "Profilazioni1".
	 */
	private String getNomeProfilazioniLibero(SharedPreferences appSharedPrefs) {
		int numeroDiProfilazioniSalvate = 0;
		if (appSharedPrefs.getAll().isEmpty()){
		}else{
			numeroDiProfilazioniSalvate = appSharedPrefs.getAll().size();
		}
		
		String nomeprofilazione = "Profilazioni";
		
		//la profilazione verrà salvata con ... Profilazioni0    Profilazioni1   Profilazioni2
		
		for (int indice = 0; indice <= numeroDiProfilazioniSalvate; indice++) {
			if (appSharedPrefs.contains(nomeprofilazione + indice)) {

			}else{
				nomeprofilazione = nomeprofilazione+indice;
				break;
			}
			
		}
		return nomeprofilazione;
	}
	
	
	
	
	/**
	 * Options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Deactivation asks for confirmation first; the actual work happens in the dialog's
		// positive button.
		case R.disattivaPush.disattivaPush:
			showDialog(CONFIRM_PUSH_DIALOG_DISATTIVAZIONE);
			break;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_push_events_activity, menu);

		return true;
	}



	/**
	 * Context Menu long press 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only list long-presses carry AdapterContextMenuInfo, which provides the pressed row's
		// position.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {

			int filterIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

			SearchSelection currentFilter = filtriList.get(filterIndex);

			// Rows with no value get an empty menu, so REMOVE is only offered for a row that is
			// set.
			if (currentFilter.getSelectedValue() != null) {

				menu.setHeaderTitle(currentFilter.getName());

				menu.add(Menu.NONE, REMOVE, Menu.NONE, R.string.deleteSearchSelection);
				menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean selected = false;

		switch (item.getItemId()) {


		case REMOVE:

			// Each removal lowers the count, which salvaPush checks against two.
			criterioSelezionato--;			
			Log.d("CRITERIO_VERIFICA","REMOVE"+criterioSelezionato);

			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int index = menuInfo.position;

			SearchSelection filtroDaRimuovere = filtriList.get(index);

			filtroDaRimuovere.setSelectedValue(null);
			
			// Positions match the request codes, so each case clears the fields belonging to that
			// row.
			switch (index) {
			case CittaRequestCode:
				selectedCity = null;
				break;
			case LuogoRequestCode:
				selectedLocationCodes = null;
				luogoStringa  =null;
				break;
			case CategoriaRequestCode:
				selectedCategoryIdentifier = -1;
				selectedCategoryName = null;
				break;
			case PeriodoRequestCode:
				selectedTimeInterval = null;
				selectedDate = null;
				break;
			case TitoloArtistaRequestCode:
				selectedTitleOrArtist = null;
				break;
			}

			filtroArrayAdapter.notifyDataSetChanged();

			// Returning true marks the menu item as handled; CANCEL returns false.
			selected = true;
			break;

		case CANCEL:
			break;

		}

		return selected;
	}

	
	
	
	/**
	 * TitleArtistDialog
	 */
	private void showTitleArtistDialog() {
		// Built on first use and reused afterwards; the text field is kept so later calls can
		// refill it.
		if (titleArtistDialog == null) {

			Resources res = getResources();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			titleArtistEditText = new EditText(this);

			builder.setTitle(R.string.titleOrArtist);
			builder.setView(titleArtistEditText);
			builder.setPositiveButton(res.getString(R.string.ok), this);
			builder.setNegativeButton(res.getString(R.string.cancel), this);

			titleArtistDialog = builder.create();
			titleArtistEditText.setOnKeyListener(this);

		}

		// Prefills the field with the row's current value, so reopening shows the last entry.
		String selectedValue = filtriList.get(TitoloArtistaRequestCode).getSelectedValue();

		titleArtistEditText.setText(selectedValue);
		titleArtistDialog.show();

	}
	
	@Override
	public void onClick(View v) {

	}

	
	/**
	 * onItemClick dalla ListView: apre l'activity di selezione del filtro
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		// Extras pass the current selection so the picker can show it as chosen.
		Bundle acticvityExtra = new Bundle();
		switch (position) {
		// Title/artist opens the text dialog instead of a picker, so no activity result comes
		// back.
		case TitoloArtistaRequestCode:
			showTitleArtistDialog();
			return;
		case CittaRequestCode:
			acticvityExtra.putString("name", selectedCity);
			break;
		case LuogoRequestCode:
			// The place picker gets the location codes under "name" and the selected city under
			// "city".
			acticvityExtra.putString("name",selectedLocationCodes);
			acticvityExtra.putString("city",selectedCity);
			break;
		case CategoriaRequestCode:
			if(selectedCategoryIdentifier >=0){
				acticvityExtra.putInt("_id",selectedCategoryIdentifier);
			}
			break; 
		case PeriodoRequestCode:
			if(selectedTimeInterval != null){ 
			 acticvityExtra.putString("TimeInterval",selectedTimeInterval.toString());
			}
			
			if(selectedDate != null){
			acticvityExtra.putLong("datebegin",selectedDate.getTime());
			}
			break;
		}
		Intent filtroIntent = new Intent();
		filtroIntent.setClass(this, filtriListActivity.get(position));
		filtroIntent.putExtras(acticvityExtra);
		// Using the position as request code is what lets onActivityResult find the row again.
		startActivityForResult(filtroIntent, position);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// The cancel button matches no case and keeps the previous value. The text is trimmed
		// before being stored.
		case DialogInterface.BUTTON_POSITIVE:
			// Sets both the field and the row, but leaves criterioSelezionato unchanged.
			SearchSelection titleArtistFilter = filtriList.get(TitoloArtistaRequestCode);
			selectedTitleOrArtist = titleArtistEditText.getText().toString().trim();
			titleArtistFilter.setSelectedValue(selectedTitleOrArtist);
			filtroArrayAdapter.notifyDataSetChanged();
			break;
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean eventConsumed = false;

		// Enter on key-down stores the text as typed, untrimmed, into the row only, then closes
		// the dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {

			SearchSelection titleArtistFilter = filtriList.get(TitoloArtistaRequestCode);
			String sel = titleArtistEditText.getText().toString();
			titleArtistFilter.setSelectedValue(sel);
			filtroArrayAdapter.notifyDataSetChanged();

			titleArtistDialog.dismiss();

			// Consuming the Enter key keeps the field from acting on it as well.
			eventConsumed = true;
		}

		return eventConsumed;
	}

	
	//evento aggiunta azioni bottoni
	///
		/// salvaPush
		///
		public void salvaPush(View v){
			
			// With fewer than two counted criteria only a toast is shown and no save screen opens.
			if(criterioSelezionato<2){
				Toast.makeText(this, getResources().getString(R.string.pushCriteriNecessari), Toast.LENGTH_SHORT).show();
				Log.d("CRITERIO_VERIFICA", "salvaPush minore di 2 " + criterioSelezionato);
			} else{
				Log.d("CRITERIO_VERIFICA", "salvaPush >=2 " + criterioSelezionato);
				Intent salvaPushActivity = new Intent(this, SalvaPushActivity.class);
				// The result returns to onActivityResult with PROFILAZIONE_SALVATA.
				startActivityForResult(salvaPushActivity , PROFILAZIONE_SALVATA);
				Log.d("CRITERIO_VERIFICA", "salvaPush diventa" + criterioSelezionato);
				Log.d("CRITERIO_VERIFICA", "salvaPush diventa prima senza server" + criterioSelezionato);	
			}
		}
		
		///
		/// pushSalvate
		///
		public void pushSalvate(View v){
			// Opens the saved-profiles list; no result is expected.
			Intent pushSalvateIntent =  new Intent(this, PushSalvateActivity.class);
			startActivity(pushSalvateIntent);
		}
		
	/**
	 * onStart & onStop
	 */
	  @Override
	  protected void onStart() {
	    super.onStart();
		// Tracking starts and stops with visibility, paired in onStart and onStop.
		CommonUtilities.StartTrackView(this,this,"");
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
		CommonUtilities.StopTrackView(this, this);
	  }
	  
	  public void gestioneAttivazioneDisattivazionePushNotifications() {
		/**
		 * Se il token non e' configurato o e' disattivato
		 * mostra la popup di attivazione
		 */
		  String REGISTRAZIONE_DA_FARE = "non_configurato";

		  registrazioneTokenPreferenza = getSharedPreferences("VivaTicketActivity", Context.MODE_PRIVATE);

		  String registrazioneToken = registrazioneTokenPreferenza.getString("TokenRegistrato", REGISTRAZIONE_DA_FARE);
		  
		  // compareTo equal to zero means the strings are equal; a missing key reads as
		  // "non_configurato" and also prompts.
		  if( registrazioneToken.compareTo(REGISTRAZIONE_DA_FARE) ==0 || registrazioneToken.compareTo("disattivato") ==0) {
			  Log.d("sharepreferenze pushEventActivity stato", "non_configurato o disattivato");
			  showDialog(CONFIRM_PUSH_DIALOG);		    
		  } else if(registrazioneToken.compareTo("attivato") ==0) {		    	
			  Log.d("sharepreferenze pushEventActivity sharepreferenze stato", "attivato");
		  }
	  }
	  
	  /**
	   * Scelta is ATTIVA_PUSH_DIALOG or DISATTIVA_PUSH_DIALOG; the activate branch writes nothing
	   * to preferences here.
	   */
	  public void eseguiAzioneAttivaDisattiva(int Scelta) {
				
		  registrazioneTokenPreferenza = getSharedPreferences("VivaTicketActivity", Context.MODE_PRIVATE);
		  
		  SharedPreferences.Editor editor = registrazioneTokenPreferenza.edit();

		  switch (Scelta) {			
			case ATTIVA_PUSH_DIALOG:
				registrazioneToken();
				break;
			case DISATTIVA_PUSH_DIALOG:
				Toast.makeText(this, getResources().getString(R.string.pushNonAttivareMsg), Toast.LENGTH_LONG).show();
				// Recording "disattivato" makes the next opening of this screen prompt again.
				editor.putString("TokenRegistrato", "disattivato");
				editor.commit();
			default:
				break;
			}
		}
		
	public void registrazioneToken() {
		// Registration is attempted only with a connection; otherwise the screen closes after a
		// toast.
		if(isOnline()){
			PushNotification.notificationManager(getApplicationContext()).registerForNotifications();
			
		}else {
			Toast.makeText(this, getResources().getString(R.string.pushNonAttivabiliMsg), Toast.LENGTH_LONG).show();
			finish();
		}
		

	}
		
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
		
	/**
	 * Activity.showDialog creates each id once through this method and then reuses the same
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch(id) {
		case CONFIRM_PUSH_DIALOG:
			builder = new AlertDialog.Builder(this);
			
			String testo = getResources().getString(R.string.pushDialogAttivaDisattivaMsg);
			builder.setMessage(testo);
			// Not cancelable, so the user has to answer yes or no.
			builder.setCancelable(false);
			
			//Richiede la conferma
			builder.setPositiveButton(getResources().getString(R.string.LabelSI), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						eseguiAzioneAttivaDisattiva(ATTIVA_PUSH_DIALOG);
					}
		        });
			
			//Nega la conferma per registrare il token
			builder.setNegativeButton(getResources().getString(R.string.LabelNO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						eseguiAzioneAttivaDisattiva(DISATTIVA_PUSH_DIALOG);
						// Declining records the refusal and then closes this screen.
						PushEventsActivity.this.finish();
					}
		        });
			
			dialog = builder.create();
			break;
		case CONFIRM_PUSH_DIALOG_DISATTIVAZIONE:
			builder = new AlertDialog.Builder(this);
			
			builder.setMessage(getResources().getString(R.string.pushDialogDisattivaMsg));
			builder.setCancelable(false);
			
			//Conferma la disattivazione delle push
			builder.setPositiveButton(getResources().getString(R.string.LabelSI), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Confirming unregisters and removes saved profiles, or shows a toast when
						// offline.
						delRegistrazioneToken();
					}
		        });
			
			//Annulla la disattivazione
			builder.setNegativeButton(getResources().getString(R.string.LabelNO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		        });
			
			dialog = builder.create();
			break;
		default:
			// Unknown ids return null.
			dialog = null;
		}
		return dialog;
    }
	
	 /**
	  * Both branches close the screen; profiles are removed only when online.
	  */
	 public void delRegistrazioneToken() {
			if(isOnline()){
			  PushNotification.notificationManager(getApplicationContext()).delRegisterNotifications();
			  eseguiAzioneEliminaProfilazioni();
			  finish();
			}else {
			  Toast.makeText(this, getResources().getString(R.string.pushNonDisattivabiliMsg), Toast.LENGTH_LONG).show();
			  finish();
			}
		}
		
		public void eseguiAzioneEliminaProfilazioni() {
			SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni", Context.MODE_PRIVATE);
			Gson gson = new Gson();
			
			// An empty file skips the loop.
			if (appSharedPrefs.getAll().isEmpty()){
			}else{
				int numeroDiProfilazioniSalvate = appSharedPrefs.getAll().size();
				int indice = 0;
				String nomeprofilazioni;
				
				// Walks indices until as many profile keys are found as entries exist. Example:
				// keys Profilazioni0 and Profilazioni2 give count 2, found at 0 (1 left) and 2 (0
				// left).
				while (numeroDiProfilazioniSalvate > 0) {
					nomeprofilazioni = "Profilazioni";
					if (appSharedPrefs.contains(nomeprofilazioni + indice)) {
						numeroDiProfilazioniSalvate = numeroDiProfilazioniSalvate-1;
						nomeprofilazioni = "Profilazioni"+indice;
						
						String json = appSharedPrefs.getString(nomeprofilazioni,"");
						oggettoProfilazioni = gson.fromJson(json, Profilazioni.class);
						// Removes the key named inside the stored JSON; only local entries are
						// deleted here, with no server request.
						rimuoviPreferenzaDaSharedPreferences(oggettoProfilazioni.getNameProfilazioni());
					}
					indice = indice+1;
				}
			}	
		}
		
		/**
		 * Sends a delete request for the profile's server id together with the registration id.
		 */
		public void eliminaProfilazioneEsistente(Profilazioni oggettoProfilazioni){
			String registrationId = getGCMPreferences(this).getString("registration_id", ""); 
			URL urlDelProfilazione=VivaTicketServer.getDelProfilazioneURL(registrationId,oggettoProfilazioni.getIdProfilazione());
			
			comandourleffettuato = urlDelProfilazione.toString();
			XMLDowload.Delegate delegate = new XMLDowload.Delegate() {
				
				@Override
				public void xmlParsingFinished(URL url, Document xml) {
				        
				        	Log.d("token: ", "Del profilazione su ws");
				        	Log.d("token: comando per ws", ""+comandourleffettuato);					
						
					
				}

				@Override
				public void xmlParsingFailed(URL url, Exception e) {
					// A failed delete shows nothing to the user.
					e.getCause();
				}
			};
			new XMLDowload(delegate, urlDelProfilazione);
		}
		
		public void rimuoviPreferenzaDaSharedPreferences(String NameProfilazioniDaEliminare){
			SharedPreferences appSharedPrefs = VivaTicketApplication.getAppContext().getSharedPreferences("SalvaProfilazioni", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			// Removes one saved profile by key and commits synchronously.
			prefsEditor.remove(NameProfilazioniDaEliminare);
			prefsEditor.commit();
		}

		
}
