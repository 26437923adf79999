/*
 * Shows a toast built from a caller-supplied layout that holds an image view and a text view. It
 * keeps the toast visible for a chosen time by showing it again and again. The constructor does
 * all the work: it stores its arguments and then runs the image or no-image variant. Each variant
 * fills imageView1 and textView1, shows the toast once, and starts a timer that shows it again.
 */
package com.brarivel.vivaticket.utilities;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarivel.vivaticket.R;

public class CustomToast extends Activity {


	int logoPagamentoId;
	Activity activity;
	LayoutInflater inflater;
	View layout;
	int durata;
	String messaggio;
	/**
	 * Holds the timer started by either variant. It stays null until one of them runs.
	 */
	CountDownTimer myTimer=null;

	/** 
	 * Genera un toast personalizzato 
	 * @param ac (Activity) 
	 * @param layout (View) 
	 * @param durata (int) 
	 * @param logoPagamentoId (int) 
	 * @param messaggio (String) 
	 * Se viene passato -1 per logoPagamentoId non viene stampata l'immagine
	 * */ 

	public CustomToast(Activity ac,View layout,int durata,int logoPagamentoId,String messaggio) {
		this.activity=ac;
		this.layout=layout;
		this.durata=durata;
		this.messaggio=messaggio;
		
		// Only -1 hides the image. Any other id, even 0, is set as the image's background.
		if (logoPagamentoId!=-1)
		{
			this.logoPagamentoId=logoPagamentoId;
			this.CreaCustomToast();
		}
		else
			this.CreaCustomToastNoImage();
	}

	/** 
	 * Genera un toast personalizzato con il logo del pagamento
	 */ 

	public void CreaCustomToast(){


		final Toast toast = new Toast(activity);
		((ImageView) layout.findViewById(R.id.imageView1)).setBackgroundResource(logoPagamentoId);
		((TextView) layout.findViewById(R.id.textView1)).setText(messaggio);
		toast.setView(layout);
		toast.show();
		

		// durata is in milliseconds. With 3500, ticks fall at about 0, 1 and 2 seconds, and
		// onFinish fires near 3.5 seconds. Each one calls show() on the same toast so it stays up
		// about as long as durata.
		myTimer=new CountDownTimer(durata,1000) {

			@Override
			public void onTick(long millisUntilFinished) {toast.show();
			}

			@Override
			public void onFinish() {toast.show();
			}
		}.start();



	}


	public void CreaCustomToastNoImage(){

		final Toast toast = new Toast(activity);
		((ImageView) layout.findViewById(R.id.imageView1)).setVisibility(View.GONE);
		((TextView) layout.findViewById(R.id.textView1)).setText(messaggio);
		toast.setView(layout);
		toast.show();
		myTimer=new CountDownTimer(durata,1000) {

			@Override
			public void onTick(long millisUntilFinished) {toast.show();
			}

			@Override
			public void onFinish() {toast.show();
			}
		}.start();

	}
}
