package com.brarivel.download;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("hiding")
class AsyncDownloadTask extends AsyncTask<URL, Void, byte[]>{

	/**
	 * The ASyncDownload which asked for the download
	 */
	private ASyncDownload controller;
	/**
	 * The exception eventually thrown during downloading
	 */
	private IOException throwedException;
	/**
	 * The constructor for this class
	 * @param controller_ The ASyncDownload which asked for the download
	 */
	protected AsyncDownloadTask(ASyncDownload controller_){
		this.controller=controller_;
	}
	
	/**
	 * Runs on a worker thread; only params[0] is downloaded.
	 */
	@Override
	protected byte[] doInBackground(URL... params) {
		InputStream is=null;
		BufferedInputStream buf=null;
		//byte array for downloaded data
		byte[] downloadedBytes;
		try{
			// Create a URL for the desired page
		     URL url = params[0];
		    
		     //open connection
	        is=url.openStream();
	        
	        // read the data
	        buf=new BufferedInputStream(is);
	        // 0x1000 is 4096 bytes. That is both the read chunk and the buffer's starting
	        // capacity, which grows as data is appended.
	        int bufferSize=0x1000;
	        ByteArrayBuffer content=new ByteArrayBuffer(bufferSize);
	        byte[] buffer = new byte[bufferSize];
	        int current;
	        // read returns -1 at end of stream; otherwise it returns the byte count, so only the
	        // first current bytes are valid.
	        while((current=buf.read(buffer, 0, bufferSize))!=-1){
	        	content.append(buffer, 0, current);
	        }
	        downloadedBytes=content.toByteArray();
		}catch(IOException ex){
        	// The exception is kept for onPostExecute, which passes it along with the null result.
        	this.throwedException=ex;
        	downloadedBytes=null;
        }finally{
        	if(buf!=null){
        		try{ buf.close(); }catch(IOException ignored){}
        	}
        }
		return downloadedBytes;
	}
	
	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
		// onPostExecute runs on the main thread, so the delegate callbacks run there too.
		controller.asyncTaskCompleted(result,this.throwedException);
	}

}
