package com.brarivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.brarivel.vivaticket.R;

/**
 * This class represents a static class useful for creatng common dialogs
 *
 */
public class CommonDialogs {

	/**
	 * All methods are static, and every dialog is returned unshown, so the caller must call
	 * show().
	 */
	private CommonDialogs() {
		//private constructor for disabling instantiation of this static class
	}

	/**
	 * Creates an error dialog to show the generic connection error message.
	 * @param activity
	 * @return an unshown dialog which tells the user that a connection error occurred
	 */
	public static AlertDialog connectionErrorDialog(Activity activity)
	{
		// A connection error never finishes the activity.
		return errorDialog(activity,activity.getResources().getString(R.string.errormessage),false);
	}

	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialog(Activity activity,int errorMessage)
	{
		// getString throws Resources.NotFoundException for an unknown resource id.
		return errorDialog(activity,activity.getResources().getString(errorMessage),false);
	}

	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialog(Activity activity,String errorMessage)
	{
		return errorDialog(activity,errorMessage,false);
	}
	
	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialogPaypalLibrary(Activity activity,String errorMessage)
	{
		// Unlike the other two-argument overloads, this one finishes the activity on dismissal and
		// sets result code 401.
		return errorDialogPaypalLibrary(activity,errorMessage,true);
	}

	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialog(final Activity activity,String errorMessage,final boolean finishActivityWhenDismissingDialog)
	{
		// The title is always the errordialogtitle resource, and the button label is the literal
		// "Ok", not a resource.
		AlertDialog alert=new AlertDialog.Builder(activity).create();
		alert.setTitle(R.string.errordialogtitle);
		alert.setMessage(errorMessage);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is dismissed before finish(), so the activity is not finished while
				// the dialog is still showing.
				if(finishActivityWhenDismissingDialog){
					activity.finish();
				}
			}
		});
		return alert;
	}
	
	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialogPaypal(final Activity activity,String errorMessage,final boolean finishActivityWhenDismissingDialog)
	{
		// This behaves exactly like errorDialog(Activity, String, boolean).
		AlertDialog alert=new AlertDialog.Builder(activity).create();
		alert.setTitle(R.string.errordialogtitle);
		alert.setMessage(errorMessage);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finishActivityWhenDismissingDialog){
					activity.finish();
				}
			}
		});
		return alert;
	}
	
	/**
	 * Creates a dialog to show a text
	 * @param activity
	 * @param message the message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which shows the message
	 */
	public static AlertDialog successDialog(final Activity activity,String message,final boolean finishActivityWhenDismissingDialog)
	{
		// The success dialogs use the same title resource as the error dialogs.
		AlertDialog alert=new AlertDialog.Builder(activity).create();
		alert.setTitle(R.string.errordialogtitle);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finishActivityWhenDismissingDialog){
					activity.finish();
				}
			}
		});
		return alert;
	}
	
	/**
	 * Creates a dialog to show a text
	 * @param activity
	 * @param message the message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which shows the message
	 */
	public static AlertDialog successDialogPaypal(final Activity activity,String message,final boolean finishActivityWhenDismissingDialog)
	{
		AlertDialog alert=new AlertDialog.Builder(activity).create();
		alert.setTitle(R.string.errordialogtitle);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finishActivityWhenDismissingDialog){
					activity.finish();
				}
			}
		});
		return alert;
	}
	
	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialogPaypalLibrary(final Activity activity,String errorMessage,final boolean finishActivityWhenDismissingDialog)
	{
		AlertDialog alert=new AlertDialog.Builder(activity).create();
		alert.setTitle(R.string.errordialogtitle);
		alert.setMessage(errorMessage);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finishActivityWhenDismissingDialog){
					// setResult must come before finish(), because the result is only delivered
					// when the activity finishes; the caller's onActivityResult then receives 401.
					activity.setResult(401);
					activity.finish();
				}
			}
		});
		return alert;
	}
	
	/**
	 * Creates a dialog to show a text
	 * @param activity
	 * @param message the message
	 * @return an unshown dialog which shows the message
	 */
	public static AlertDialog successDialogPaypal(Activity activity,String message)
	{
		// Never finishes the activity.
		AlertDialog alert=CommonDialogs.successDialogPaypal(activity,message,false);
		return alert;
	}
	
	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialogPaypal(Activity activity,String errorMessage)
	{
		// Never finishes the activity.
		AlertDialog alert=CommonDialogs.errorDialogPaypal(activity,errorMessage,false);
		return alert;
	}
	
	
	/**
	 * Creates an error dialog to show an error text
	 * @param activity
	 * @param errorMessage the error message
	 * @param finishActivityWhenDismissingDialog indicates whether the passed activity has to be finished when the dialog is dismissed
	 * @return an unshown dialog which tells the user that an error occurred
	 */
	public static AlertDialog errorDialog(final Activity activity,int errorMessage,final boolean finishActivityWhenDismissingDialog)
	{
		// The resource id is resolved here, so an invalid id throws before any dialog is built.
		return CommonDialogs.errorDialog(activity,activity.getResources().getString(errorMessage),finishActivityWhenDismissingDialog);
	}


	/**
	 * Creates a progress dialog to show when the system is updating the information. By default the generic updating messagge is shown.
	 * @param context a valid context
	 * @return the progress dialog
	 */
	public static ProgressDialog updatingInfoProgressDialog(Context context)
	{
		// With a null title, only the default updating message is shown.
		return updatingInfoProgressDialog(context,null,context.getResources().getString(R.string.updatingmessage));
	}



	/**
	 * Creates a progress dialog to show when the system is updating the information
	 * @param context a valid context
	 * @param title the title of the dialog
	 * @param message the message of the dialog
	 * @return the progress dialog
	 * @throws IllegalArgumentException if both the parameters title and message are null or empty
	 */
	public static ProgressDialog updatingInfoProgressDialog(Context context,String title,String message) throws IllegalArgumentException 
	{
		// TextUtils.isEmpty treats null and "" alike, so two empty strings also throw.
		if(TextUtils.isEmpty(title)&&TextUtils.isEmpty(message))
		{
			throw new IllegalArgumentException("Both title and message were null when creating a progress dialog");
		}
		ProgressDialog progressDialog=new ProgressDialog(context);
		if(!TextUtils.isEmpty(title))
		{
			progressDialog.setTitle(title);
		}
		if(!TextUtils.isEmpty(message))
		{
			progressDialog.setMessage(message);
		}
		// The back key cannot dismiss this dialog; the caller must dismiss it when the update
		// ends.
		progressDialog.setCancelable(false);
		return progressDialog;
	}
}
