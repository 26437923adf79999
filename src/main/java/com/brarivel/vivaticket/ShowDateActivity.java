package com.brarivel.vivaticket;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;

import com.brarivel.vivaticket.adapter.ShowDateAdapter;
import com.brarivel.vivaticket.adapter.ShowTreeAdapter;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

/** 
 * <b>ShowDateActivity</b> visualizza sia gli spetacoli di un titolo sia i gorni in cui viene rappresentato. Ha in
 * input il Title.getId() dell'evento del quale ci interessano gli spettacoli. <br>
 * L'activity necessita di connettività e sfrutta il Cache manager per ricevere i
 * dati degli spettacoli dal web serivce sotto forma di callback
 * {@link CacheLoadingObserver}. Gli spettacoli vengono visualizzati in una lista;
 * quando un utente seleziona un singolo spettacolo intende acquistare dei biglietti per quello
 * spettacolo e viene a tale scopo lanciata l'activity {@link BuyEventActivity} alla quale
 * vengono passati i parametri del titolo e del singolo spettacolo selezionato.
 */
public class ShowDateActivity extends ActivityWithWebServiceInteraction 
implements AdapterView.OnItemClickListener, CacheLoadingObserver, ExpandableListView.OnChildClickListener,
ExpandableListView.OnGroupClickListener
{

	private Cursor showCursor;
	private Cursor showDateOnlyCursor;	

	private int titleIdentifier;
	private SimpleCursorTreeAdapter showAdapter;
	public  ExpandableListView expandableList; 
	private int showIdentifier;
	/**
	 * When true ("fasceOrarie"), shows are grouped by date in an expandable tree. When false, they
	 * appear as a flat list.
	 */
	private Boolean mMostre;

	public static Cursor currentcursorsSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMostre 		  = getIntent().getBooleanExtra("fasceOrarie", false);
		titleIdentifier = getIntent().getIntExtra("_id", -1);
		showIdentifier = getIntent().getIntExtra("_id", -1);

		// Flat list: every show of the title goes in one ListView and availability is fetched for
		// all rows at once.
		if (!mMostre)
		{
			setContentView(R.layout.generallistview);

			//riempio lista di spettacoli (showCursor)
			ListView listView = (ListView)findViewById(R.generic.generalListView);
			//recupero URI con gli spettacoli
			Uri contentUri = DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(titleIdentifier);
			Log.d("ice_contentUriShows",contentUri.toString());
			//Eseguo un reset degli availableplaces
			resetAvailablePlaces(contentUri);
			//Richiedo al content resolver
			showCursor = managedQuery(contentUri, null,null,null,null);
			//creo l'adapter
			ShowDateAdapter adapter = new ShowDateAdapter(this, showCursor);
			//Controllo la cache non abbia già prelevato e inserito in locale le date/posti
			if (Cache.Reader.isSpettacoliCacheUpdated(titleIdentifier))
				//già aggiornata, controllo subito i posti disponibili
				reloadNumberOfPlacesAvailable();
			else
			{
				//non aggiornata, la carico
				showProgressDialog();
				Cache.Updater.updateShows(titleIdentifier, this);
			}

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);  	

		}
		else
		{

			////////////////////////////////////////////////////
			// Esegui Prima reload e poi setContentView // 

			if (Cache.Reader.isSpettacoliCacheUpdated(titleIdentifier))
			{
				Uri contentUri = DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(titleIdentifier);
				Log.d("ice_contentUriShows",contentUri.toString());
				//Eseguo un reset degli availableplaces
				resetAvailablePlaces(contentUri);		
			}
			else
			{
				showProgressDialog();
				Cache.Updater.updateShows(titleIdentifier, this);
			}


			// Per Mostre 

			setContentView(R.layout.generaltreelistview);

			//recupero date Spettacoli, utile per popolare il gruppo della lista
			Uri prelevaDateMostreUri = DatabaseMetaData.ShowTableMetadata
			.contentUriPerAcquisireDateMostreDalTitolo(titleIdentifier);

			//Interrogo il DB per recuperare il dati dell'operazione Uri
			showCursor = managedQuery(prelevaDateMostreUri,null, null, null, null);

			//Inizializzo la lista con un ShowTreeAdapter, senza giorni già visitati
			ShowTreeAdapter.gruppiVisitati.clear();
			showAdapter=new ShowTreeAdapter(this, showCursor, "dateOnly");

			expandableList = (ExpandableListView) findViewById( R.generic.expandableListView );
			expandableList.setAdapter(showAdapter);
			expandableList.setOnChildClickListener(this);//listener per figlio
		}


		// Tracker 
		CommonUtilities.inizializzazioneEasyTracker(this) ;
		CommonUtilities.inizializzazioneCampaing(this);


		Log.d("ICE_MOSTRE",mMostre.toString());

	}


	// viene chiamato quando un utente seleziona un singolo spettacolo intende acquistare dei biglietti per quello
	// spettacolo e viene a tale scopo lanciata l'activity {@link BuyEventActivity} alla quale
	// vengono passati i parametri del titolo e del singolo spettacolo selezionato.
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only the flat list uses this listener. The tree uses onChildClick.
		if (!mMostre){
			//sposto il cursore alla riga selezionata
			showCursor.moveToPosition(position);
			//creo l'intent per l'acquisto dell'evento
			Intent acquistaEventoIntent = new Intent();
			acquistaEventoIntent.setClass(this, BuyEventActivity.class);

			//Prelevo id dello spettacolo
			int showID = showCursor.getInt(showCursor.getColumnIndex("_id"));
			//inserisco uri dello spettacolo
			acquistaEventoIntent.putExtra("ShowUri" , ContentUris.withAppendedId(DatabaseMetaData.ShowTableMetadata.ContentUri, showID).toString());
			//inserisco uri del titolo
			acquistaEventoIntent.putExtra("TitleUri" ,ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, titleIdentifier).toString());			
			//lancio il BuyEventActivity
			startActivity(acquistaEventoIntent);
		}

	}
	// resetta l'availableplaces prima di rivere aggiornati i dati tramite il callback Cache obsrver
	private void resetAvailablePlaces(Uri showUri)
	{
		// The update applies to every row the URI matches, so one call resets all shows of the
		// title.
		ContentValues spettacoloDaAggiornare = new ContentValues();
		spettacoloDaAggiornare.put("availableplaces", -1);
		getContentResolver().update(showUri, spettacoloDaAggiornare, null, null);
	}

	//ricarica il numero di posti disponibili
	private void reloadNumberOfPlacesAvailable()
	{
		//lista degli spettacoli di cui si chiede il numero di posti disponibili
		List<String> showCodes = new ArrayList<String>();
		List<String> locationCodes = new ArrayList<String>();

		//prelevo l'indice della colonna del codice spettacolo
		int indiceColonnaCodiceSpettacolo = showCursor.getColumnIndex("code");
		//e quella del codice luogo
		int indiceColonnaCodiceLuogo = showCursor.getColumnIndex("locationcode");

		//itero con il cursore per ogni spettacolo; senza spettacoli non c'è nulla da chiedere
		if (!showCursor.moveToFirst())
			return;
		// The do-while reads the first row before testing moveToNext, so every row, the first
		// included, is collected.
		do
		{
			//popolo le due liste
			showCodes.add(showCursor.getString(indiceColonnaCodiceSpettacolo));
			locationCodes.add(showCursor.getString(indiceColonnaCodiceLuogo));
		}
		while (showCursor.moveToNext());

		//invoco il web service per il controllo del numero di posti disponibili
		Cache.Updater.updateAvailabilityFor(showCodes, locationCodes, null);
	}

	//callback del CacheLoadingObserver
	public void loadingOfCacheFinished(Uri identifier, int nrInserted) {
		//tolgo il dialog di loading
		dismissProgressDialog();
		//forzo un aggiornamento della lista
		showCursor.requery();
		// In tree mode availability is not fetched here. It is fetched per group from
		// onGroupClick.
		if (!mMostre)
		{
			//chiedo i posti disponibili per ogni spettacolo
			reloadNumberOfPlacesAvailable();
		}
	}
	//callback del CacheLoadingObserver
	public void loadingOfCacheFailed(Exception exc) {
		//tolgo il dialog di loading	
		dismissProgressDialog();
		//mostro il dialog di errore
		showErrorDialogWithWebServiceException(exc);
	}

	@Override
	protected void onStart() {
		super.onStart();
		CommonUtilities.StartTrackView(this, this,"");
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}	


	/////////////////////////////////////////////////////////
	// Inizio Codice per Reperire Spetacoli Date //
	/////////////////////////////////////////////////////////


	/**Invocato dopo un click su un figlio, occorre rimandare alla prenotazione del singolo evento*/
	//Quando un utente seleziona un singolo spettacolo intende acquistare dei biglietti per quello
	//spettacolo e viene a tale scopo lanciata l'activity BuyEventActivity alla quale
	//vengono passati i parametri del titolo e del singolo spettacoli
	public boolean onChildClick( ExpandableListView parent, 
			View v, int groupPosition,int childPosition,long id )
	{
		// showCursor is reassigned to the child cursor, so later uses of showCursor see this row's
		// cursor.
		showCursor = showAdapter.getChild(groupPosition, childPosition);
		Intent acquistaEventoIntent = new Intent();
		acquistaEventoIntent.setClass(this, BuyEventActivity.class);
		int showID = showCursor.getInt(showCursor.getColumnIndex("_id"));
		acquistaEventoIntent.putExtra("ShowUri" , 
				ContentUris.withAppendedId(DatabaseMetaData.ShowTableMetadata.ContentUri, showID).toString());
		acquistaEventoIntent.putExtra("TitleUri" ,
				ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, titleIdentifier).toString());
		startActivity(acquistaEventoIntent);

		// Returning true marks the click as handled.
		return true;

	}


	/** Invocato quando un utente tenta la selezione di un gruppo,
	 * ricarico i posti ma solamente la prima volta
	 */	
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) 
	{
		// gruppiVisitati holds the days visited since this screen built its adapter.
		if (!ShowTreeAdapter.gruppiVisitati.contains(showAdapter.getGroupId(groupPosition)))
		{
			ShowTreeAdapter ta = (ShowTreeAdapter) parent.getAdapter();
			Cursor c = ta.getCursordatesingole();
			reloadNumberOfPlacesAvailable(c);
		}
		else
		{
			//se già è stata invocato mi limito ad aggiungere il gruppo all'elenco,
			//in modo da poter recuperare posizioni e numero di posti
			ShowTreeAdapter.gruppiVisitati.add(showAdapter.getGroupId(groupPosition));
		}
		return true;

	}

	//ricarica il numero di posti disponibili
	private void reloadNumberOfPlacesAvailable(Cursor pCursor)
	{
		//lista degli spettacoli di cui si chiede il numero di posti disponibili
		List<String> showCodes = new ArrayList<String>();
		List<String> locationCodes = new ArrayList<String>();

		//prelevo l'indice della colonna del codice spettacolo
		int indiceColonnaCodiceSpettacolo = pCursor.getColumnIndex("code");
		//e quella del codice luogo
		int indiceColonnaCodiceLuogo = pCursor.getColumnIndex("locationcode");
		//itero con il cursore per ogni spettacolo
		pCursor.moveToFirst();
		// Same row walk as reloadNumberOfPlacesAvailable(), applied to the given cursor instead of
		// showCursor.
		do
		{
			//popolo le due liste
			showCodes.add(pCursor.getString(indiceColonnaCodiceSpettacolo));
			locationCodes.add(pCursor.getString(indiceColonnaCodiceLuogo));
		}
		while (pCursor.moveToNext());

		//invoco il web service per il controllo del numero di posti disponibili
		Cache.Updater.updateAvailabilityFor(showCodes, locationCodes, null);
	}



	/////////////////////////////////////////////////////////
	// Fine Codice per Reperire Spetacoli Date //
	/////////////////////////////////////////////////////////

}
