package com.brarivel.facebookmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

/**
 * Once the user logs in, it opens a feed dialog with the given description, caption, link and
 * picture, then reports to the listener.
 */
public class FacebookManager {
	
	/**
	 * Permessi per la rete sociale
	 */
	private static final String[] FACEBOOK_PERMISSION = new String[] {"publish_actions", "publish_stream"};

	private FacebookManagerListener listener;
	
	private Activity activity;
	
	
	private Facebook mFacebook;
	/**
	 * Listener per quando si ritorna dall'autenticazione dell'utente
	 */
	private SampleAuthListener authListener;
	

	/**
	 * riferimento al dialogo di progresso
	 */
	private ProgressDialog mProgress;
	
	private AsyncFacebookRunner mAsyncRunner;
	
	private String description;
	private String link;
	private String image;
	private String caption;
	private String appId;
	
	
	
	/**
	 * @return the mFacebook
	 */
	public Facebook getmFacebook() {
		return mFacebook;
	}



	/**
	 * @param mFacebook the mFacebook to set
	 */
	public void setmFacebook(Facebook mFacebook) {
		this.mFacebook = mFacebook;
	}



	/**
	 * Costruttore della classe
	 * @param description_ descrizione del post da scrivere sul social sulla bacheca
	 * @param caption_ titolo da mettere nel post sulla bacheca
	 * @param link_ indirizzo web del contenuto
	 * @param activity_ riferimento all'attività dalla quale si può usare questa classe
	 * @param myButton riferimento al pulsante del login di facebook
	 */
	public FacebookManager(String description_, String caption_,String link_,Activity activity_,String facebook_app_id, LoginButton myButton,String image_){
		
		this.description = description_;
		this.caption = caption_;
		this.link = link_;
		this.activity = activity_;
		this.appId = facebook_app_id;
		
		mProgress = new ProgressDialog(this.activity);
		
		// The Facebook instance must exist before the runner wraps it and before the button is
		// initialized with it.
		mFacebook = new Facebook(this.appId);
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    
	    SessionStore.restore(mFacebook, this.activity);
	    authListener = new SampleAuthListener();
	    // Each instance adds its own auth listener; cleanUpListenerOnActivityDestroy removes it.
	    SessionEvents.addAuthListener(authListener);
	    
	  
	    

	    myButton.init(activity,mFacebook, FACEBOOK_PERMISSION);
	    
	    image = image_;
	   
	}

	
	/**
	 * Costruttore della classe
	 * @param description_ descrizione del post da scrivere sul social sulla bacheca
	 * @param caption_ titolo da mettere nel post sulla bacheca
	 * @param link_ indirizzo web del contenuto
	 * @param activity_ riferimento all'attività dalla quale si può usare questa classe
	 * @param myButton riferimento al pulsante del login di facebook
	 */
	public FacebookManager(String description_, String caption_,String link_,Activity activity_,String facebook_app_id, LoginButton myButton,String image_,int imageResource){
		
		this.description = description_;
		this.caption = caption_;
		this.link = link_;
		this.activity = activity_;
		this.appId = facebook_app_id;
		
		mProgress = new ProgressDialog(this.activity);
		
		mFacebook = new Facebook(this.appId);
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    
	    SessionStore.restore(mFacebook, this.activity);
	    authListener = new SampleAuthListener();
	    SessionEvents.addAuthListener(authListener);
	   
	    // Same as the first constructor, except that imageResource is passed to the button.
	    myButton.init(activity,mFacebook, FACEBOOK_PERMISSION,imageResource);
	    
	    image = image_;
	   
	}
	
	/**
	 * Costruttore della classe
	 * @param description_ descrizione del post da scrivere sul social sulla bacheca
	 * @param caption_ titolo da mettere nel post sulla bacheca
	 * @param link_ indirizzo web del contenuto
	 * @param activity_ riferimento all'attività dalla quale si può usare questa classe
	 * @param myButton riferimento al pulsante del login di facebook
	 */
	public FacebookManager(String description_, String caption_,String link_,Activity activity_,String facebook_app_id, LoginButton myButton,String image_,boolean stato){
		
		this.description = description_;
		this.caption = caption_;
		this.link = link_;
		this.activity = activity_;
		this.appId = facebook_app_id;
		
		mProgress = new ProgressDialog(this.activity);
		
		mFacebook = new Facebook(this.appId);
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    
	    SessionStore.restore(mFacebook, this.activity);
	    authListener = new SampleAuthListener();
	    SessionEvents.addAuthListener(authListener);
	   
	    // Same as the first constructor, except that stato is passed to the button.
	    myButton.init(activity,mFacebook, FACEBOOK_PERMISSION,stato);
	    
	    image = image_;
	   
	}
	
	
	
	/**
	 * Metodo da chiamare quando si deve far partire l'autenticazione su facebook
	 */
	public void start(LoginButton myButton){
		 // This always uses the three-argument button init, whichever constructor built this
		 // manager.
		 myButton.init(activity,mFacebook, FACEBOOK_PERMISSION);
	}

	
	/**
	 * Metodo da chiamare quando la classe chiamante viene distrutta
	 */
	public void cleanUpListenerOnActivityDestroy(){
		// Call this once per instance; the listener it removes is the one added in the
		// constructor.
		SessionEvents.removeAuthListener(authListener);
	}
	
	
	/**
	 * This is a sample implementation of AuthListener
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {

	    
	    public void onAuthSucceed() {
	    	 
	        Log.d("FacebookManager", "You have logged in! ");
	       
	        Bundle b = new Bundle();
	        
			// The feed dialog is given an empty message. A null image, description, caption or
			// link is stored as null.
			b.putString("picture",image);
			b.putString("description", description);
			b.putString("caption", caption);
			b.putString("message", "");
			b.putString("link", link);
	        
	        
	        // A failure to open the dialog is only logged; the listener is not told.
	        try {
	        	mFacebook.dialog(activity,"feed",b, new SampleDialogListener());
	        } catch (Exception ex) {
	        	Log.e("FacebookManager", "Errore " + ex.getMessage());
	        }
	       
	    }



		public void onAuthFail(String error) {
			Log.d("FacebookManager", "Login Failed: " + error);
			// Listener callbacks happen only when a listener is set.
			if(listener != null)
				listener.FacebookManagerDidFailed("Login Failed");
		}
	}
	
	
	
	/**
	 * This is a sample implementation of DialogListener
	 */
    public class SampleDialogListener extends BaseDialogListener {
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            // Without a post_id, no request is made, and no completion callback follows.
            if (postId != null) {
                // The created post is fetched by its id; the reply triggers the "Completed"
                // callback.
                mAsyncRunner.request(postId, new WallPostRequestListener());
            }
        }
    }
	
    
    /**
	 * This is a sample implementation of WallPostRequestListener
	 */
    public class WallPostRequestListener extends BaseRequestListener {

		public void onComplete(final String response, final Object state) {
		    // The response text is only logged; the listener always receives "Completed".
		    Log.d("FacebookManager", "Got response: " + response);
		    if(listener != null)
				listener.FacebookManagerDidFinish("Completed");
		}
	}
    
    
    
  
}
