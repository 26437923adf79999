/*
 * Builds a three-tab screen of menu, purchase history and contacts, where each tab hosts its own
 * activity. It reopens the tab last viewed, whose tag is kept in the private "TabPref" file: the
 * tag is read in onCreate and written in onPause. On resume, a static flag can force the purchases
 * tab once. At creation it also reads a stored push-notification state: when unset, a yes/no
 * dialog either starts registration or records the refusal; when "attivato", registration is
 * re-run if a network is connected.
 */
package com.brarivel.vivaticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.brarivel.vivaticket.utilities.PushNotification;

@SuppressLint("ResourceAsColor")
public class VivaTicketActivity extends TabActivity  {
	/**
	 * Static, so it holds the host from the most recent onCreate; the other methods here fetch the
	 * host through getTabHost() instead.
	 */
	static TabHost tabHost;
	/**
	 * When true, the next onResume selects the "acquisti" tab and resets the flag, so one setting
	 * causes exactly one switch.
	 */
	public static boolean whenResumingMoveFocusToAcquisti=false;
	AlertDialog alertDialog;
	/**
	 * Reassigned to the "VivaTicketActivity" preferences file each time the push state is read or
	 * written; key "TokenRegistrato" is compared against "non_configurato", "attivato" and
	 * "disattivato".
	 */
	public SharedPreferences registrazioneTokenPreferenza=null;
	
	/**
	 * CONFIRM_PUSH_DIALOG is a dialog id for showDialog/onCreateDialog, while the next two are
	 * choice codes passed to eseguiAzioneAttivaDisattiva, not dialog ids.
	 */
	static final int CONFIRM_PUSH_DIALOG=0;
	static final int ATTIVA_PUSH_DIALOG=1;
	static final int NON_ATTIVARE_PUSH_DIALOG=2;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
                
        tabHost = getTabHost();
        
        // Resources object
        Resources res = getResources(); 
        
        Intent intent;  // Reusable Intent for each tab
                     
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, MenuActivity.class);
    
        // Initialize a TabSpec for each tab
        TabHost.TabSpec specMenu = tabHost.newTabSpec("menu");
    	// Inflating against the tab widget with attachToRoot false gives the view layout params
    	// suited to that parent without adding it; addTab attaches it through setIndicator.
    	View vw=LayoutInflater.from(this).inflate(R.layout.layout_tab_menu,getTabWidget(),false);
    	TextView textView=(TextView)vw.findViewById(R.tabLayout.testoTab);
    	textView.setText(res.getString(R.string.menu));
    	ImageView imageView=(ImageView)vw.findViewById(R.tabLayout.immagineTab);
    	imageView.setImageResource(R.drawable.menu_tab_icon);
        // The custom view replaces the default text label, so every tab shows the same
        // testoTab/immagineTab layout.
        specMenu.setIndicator(vw);
        specMenu.setContent(intent);
        
        // Do the same for the other tabs
        intent = new Intent().setClass(this, PurchaseHistoryActivity.class);
        TabHost.TabSpec specAcquisti = tabHost.newTabSpec("acquisti");
        vw=LayoutInflater.from(this).inflate(R.layout.layout_tab_acquisti,getTabWidget(),false);
        textView=(TextView)vw.findViewById(R.tabLayout.testoTab);
    	textView.setText(res.getString(R.string.purchaseHistory));
    	imageView=(ImageView)vw.findViewById(R.tabLayout.immagineTab);
    	imageView.setImageResource(R.drawable.acquisti_tab);
        specAcquisti.setIndicator(vw);
        specAcquisti.setContent(intent);
        
        
        intent = new Intent().setClass(this, ContactsActivity.class);
        TabHost.TabSpec specContatti = tabHost.newTabSpec("contatti");
        vw=LayoutInflater.from(this).inflate(R.layout.layout_tab_info,getTabWidget(),false);
        textView=(TextView)vw.findViewById(R.tabLayout.testoTab);
    	textView.setText(res.getString(R.string.contacts));
    	imageView=(ImageView)vw.findViewById(R.tabLayout.immagineTab);
    	imageView.setImageResource(R.drawable.info);
        specContatti.setIndicator(vw);  
        specContatti.setContent(intent);
        
                
        // Add tabs to tabspec
        tabHost.addTab(specMenu);
        tabHost.addTab(specAcquisti);
        tabHost.addTab(specContatti);
        
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		// Runs after all three addTab calls so that the saved tag can match an existing tab; with
		// nothing saved, the "menu" default opens the first tab.
		tabHost.setCurrentTabByTag(readCurrentTabTagFromPref());
		
   	    TabWidget tabWidget=getTabWidget();
   	 	
		int tabCount=tabWidget.getChildCount();
		for(int i=0;i<tabCount;i++){
			View tabView=tabWidget.getChildAt(i);	
			// Splits the screen width evenly, e.g. 720 px gives 240 px per tab, and 721 px also
			// gives 240 because of integer division; the fixed 50 px height is replaced by
			// WRAP_CONTENT a few lines later.
			tabView.setLayoutParams(new LinearLayout.LayoutParams(width/3, 50));
			
			tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabhostselector));
			    
			//imposto dimensione altezza tab in base al contnuto al suo interno
			tabView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		 
		 // Called after the tabs exist, so any confirmation dialog opens over the built screen.
		 gestioneAttivazioneDisattivazionePushNotifications();
				     
    }
    
    @Override
    protected void onPause() {
    	
    	//Scrivo nel file di preferenze la tabView che stavo visualizzando
    	writeCurrentTabTagInPref();
    	// Saves the tag before the activity is paused, so the next onCreate reopens the same tab.
    	super.onPause();
    	 
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
		//Riabilito il focus su tab acquisti per eventuale sessione di pagamento conclusa
    	if(whenResumingMoveFocusToAcquisti==true){
    		
    		// Takes precedence over the tab restored from preferences in onCreate.
    		getTabHost().setCurrentTabByTag("acquisti");
    		
    		whenResumingMoveFocusToAcquisti=false;
    	}
	}
    
    
    //funzioni per salvare e recuperare il tag della tab corrente che si sta visualizzando
    private String readCurrentTabTagFromPref() {
		
    	SharedPreferences tabPref = getSharedPreferences("TabPref", MODE_PRIVATE);
		return tabPref.getString("currentTab", "menu");
	}
    
    
    private void writeCurrentTabTagInPref() {
		String currentTabTag=getTabHost().getCurrentTabTag();
		writeTabTagInPref(currentTabTag);
	}
    
    private void writeTabTagInPref(String currentTabtag) {
		
    	// Uses the application context but the same "TabPref" name and mode, so it writes the same
    	// file that readCurrentTabTagFromPref reads.
    	SharedPreferences tabPref = VivaTicketApplication.getAppContext().getSharedPreferences("TabPref", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = tabPref.edit();
		
		prefEdit.putString("currentTab", currentTabtag);
		// commit writes synchronously, so the tag is on disk before onPause continues.
		prefEdit.commit();
		 
	}
    
    
    
  	
  	//richiamato dalla onCreate: in base allo stato salvato nelle preferenze ("non_configurato", "attivato", "disattivato")
  	//chiede se attivare le notifiche, riverifica il token oppure non fa nulla
  		public void gestioneAttivazioneDisattivazionePushNotifications(){
  			
  			registrazioneTokenPreferenza = getSharedPreferences("VivaTicketActivity", MODE_PRIVATE);
  			// A missing key counts as "non_configurato", so the first launch shows the dialog; a
  			// value matching none of the three branches does nothing.
  			String registrazioneToken=registrazioneTokenPreferenza.getString("TokenRegistrato", "non_configurato");
  			
  			// compareTo returning 0 means exact, case-sensitive equality.
  			if (registrazioneToken.compareTo( "non_configurato")==0){
  				
  				Log.d("sharepreferenze vivaTicketActivity stato", "non_configurato");
  				
  				//aprire dialog di selezione  
  				showDialog(CONFIRM_PUSH_DIALOG);
  					
  				
  			}else if (registrazioneToken.compareTo( "attivato")==0){
  				
  				Log.d("vivaTicketActivity sharepreferenze stato", "attivato");
  				if(isOnline()){
  					Log.d("token:", "riverifica token");
  					
  					//esiste un token già creato lo riverifico per sicurezza 
  					PushNotification.notificationManager(getApplicationContext()).registerForNotifications();
  				}else{
  					Log.d("token:", "impossibile verificare validità token");
  				}
  				
  			}else if (registrazioneToken.compareTo( "disattivato")==0){
  				//non fare nulla
  				Log.d("sharepreferenze vivaTicketActivity  stato", "disattivato");
  			}
  		}
  		 
  		
  		public boolean isOnline() {
  			// getActiveNetworkInfo returns null when there is no active network, and the null
  			// check turns that case into false.
  			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  			NetworkInfo netInfo = cm.getActiveNetworkInfo();
  			if (netInfo != null && netInfo.isConnected()) {
  				return true;
  			}
  			return false;
  		}
  		
  		/**
  		 * ATTIVA_PUSH_DIALOG starts registration and writes nothing here, NON_ATTIVARE_PUSH_DIALOG
  		 * shows a toast and stores "disattivato" so later launches skip the dialog, and any other
  		 * value does nothing.
  		 */
  		public void eseguiAzioneAttivaDisattiva(int Scelta){
  			registrazioneTokenPreferenza = getSharedPreferences("VivaTicketActivity", MODE_PRIVATE);
  			SharedPreferences.Editor editor = registrazioneTokenPreferenza.edit();
  			
  			switch(Scelta){
  			
  			case ATTIVA_PUSH_DIALOG:
  				registrazioneToken();
  				break;
  				
  			case NON_ATTIVARE_PUSH_DIALOG:
  				Toast.makeText(this, getResources().getString(R.string.pushNonAttivareMsg), Toast.LENGTH_LONG).show();
  				
  				editor.putString("TokenRegistrato", "disattivato");
  				editor.commit();
  				break;
  			}
  		}	
  		
  		
  		/**
  		 * When offline, only a toast is shown and no preference is written, so a state still at
  		 * "non_configurato" brings the dialog back on the next onCreate.
  		 */
  		public void registrazioneToken(){
  			
  			if(isOnline()){
  				PushNotification.notificationManager(getApplicationContext()).registerForNotifications();
  				 
  			}else{
  				Toast.makeText(this, getResources().getString(R.string.pushNonAttivabiliMsg), Toast.LENGTH_LONG).show();
  			}
  		}
  		
  		
  		
  		
  		
  		@Override
  		protected Dialog onCreateDialog(int id) {
  	        Dialog dialog;
  	        	        
  	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	        
  	        switch(id) {
  	            
  	        case CONFIRM_PUSH_DIALOG:
  	        	
  	        	builder.setMessage(getResources().getString(R.string.pushDialogAttivaDisattivaMsg));
  	        	// Not cancelable, so the back key cannot close the dialog; the user must press yes
  	        	// or no, and each button calls eseguiAzioneAttivaDisattiva.
  	        	builder.setCancelable(false);
  	        	
  	        	
  	        	//Se scelgo si eseguo funzione di attivazione push
  	        	builder.setPositiveButton(getResources().getString(R.string.LabelSI),new DialogInterface.OnClickListener(){
  	        		public void onClick(DialogInterface dialog,int id){
  	        			
  	        			eseguiAzioneAttivaDisattiva(ATTIVA_PUSH_DIALOG);
  	    				dialog.dismiss();
  	    			
  	        		}
  	        	});
  	        		
  	        	//Se scelgo no eseguo funzione di disattivazione push
  	        	
  	        	builder.setNegativeButton(getResources().getString(R.string.LabelNO), new DialogInterface.OnClickListener() {
  	    			public void onClick(DialogInterface dialog, int id) {
  	    				
  	    				eseguiAzioneAttivaDisattiva(NON_ATTIVARE_PUSH_DIALOG);
  	    				dialog.dismiss();
  	    			}
  	    		});
  	        	
  	        	dialog=builder.create();
  	   
  	        	break;
  	        	
  	        	
  	        default:
  	            // Unknown ids yield null, so no dialog is shown for them.
  	            dialog = null;
  	        }
  	        return dialog;
  	    }
  		
}
