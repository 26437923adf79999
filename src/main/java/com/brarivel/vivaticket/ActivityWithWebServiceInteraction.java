/*
 * Base activity that shows one "updating info" progress dialog and turns web-service exceptions
 * into error dialogs. Subclasses call a show method before a request and a dismiss method
 * afterwards. Both pairs share one field, and onDestroy dismisses any dialog still open.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.ProgressDialog;

import com.brarivel.CommonDialogs;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;

import java.io.IOException;

public abstract class ActivityWithWebServiceInteraction extends Activity {
	
	/**
	 * Null when no dialog is tracked; each dismiss method clears it, so dismissing twice does
	 * nothing.
	 */
	private ProgressDialog cacheUpdateProgressDialog;
	
	/**
	 * Passed to CommonDialogs.errorDialog for web-service errors only; showErrorDialogNoResults
	 * always passes true instead.
	 */
	protected boolean shouldCloseActivityAfterDisplayingError = true;
	
	protected void showProgressDialog()
	{
		cacheUpdateProgressDialog = CommonDialogs.updatingInfoProgressDialog(this);
		cacheUpdateProgressDialog.show();
	}
	
	/**
	 * Builds the dialog on the given activity but stores it in the same field, so either dismiss
	 * method closes it.
	 */
	protected void showProgressDialogAroundMe(Activity ac)
	{
		cacheUpdateProgressDialog = CommonDialogs.updatingInfoProgressDialog(ac);
		cacheUpdateProgressDialog.show();
	}
	
	protected void dismissProgressDialog()
	{
		if(cacheUpdateProgressDialog != null)
		{
			cacheUpdateProgressDialog.dismiss();
			cacheUpdateProgressDialog = null;
		}
	}
	
	protected void dismissProgressDialogAroundMe()
	{
		if(cacheUpdateProgressDialog != null)
		{
			cacheUpdateProgressDialog.dismiss();
			cacheUpdateProgressDialog = null;
		}
	}
	
	
	@Override
	 protected void onDestroy()
	{
		// Closes any open dialog before the activity is torn down.
		dismissProgressDialog();
		super.onDestroy();
	}
	
	protected void showErrorDialogWithWebServiceException(Exception e)
	{
		String errorMessage = "";
		
		// ReplyErrorException is checked first so the server's own description wins; other
		// IOExceptions get the connection message, anything else the generic service message.
		if(e instanceof ReplyErrorException)
		{
			ReplyErrorException replyException = (ReplyErrorException)e;
			errorMessage = replyException.getDescription();
		}
		//internet related errors
		else if((e instanceof IOException))
		{	
			errorMessage = getResources().getString(R.string.connectionerror);
		}
		else
		{
			errorMessage = getResources().getString(R.string.serviceerror);
		}
		
		CommonDialogs.errorDialog(this, errorMessage, shouldCloseActivityAfterDisplayingError).show();
	}
	
	protected void showErrorDialogNoResults(int messageID)
	{
		CommonDialogs.errorDialog(this, getResources().getString(messageID), true).show();
	}
}
