package com.brarivel.download;

import java.io.IOException;
import java.net.URL;

/**
 * Asynchronously download a file, giving the possibility to know when the download started, when it failed and when it ended
 *
 */
public class ASyncDownload {

	/**
	 * Interface callback for download
	 */
	public static interface Delegate{

		/**
		 * The callback to be called when the download finished
		 * @param url
		 * @param fileData Byte array for the downloaded file
		 */
		public void downloadFinished(URL url,byte[] fileData);

		/**
		 * Callback to be called when a download fails
		 * @param url
		 * @param exception The IException that made the download fail
		 */
		public void downloadFailed(URL url,IOException exception);
	}

	/**
	 * The entity who wants to be known that the file was downloaded or that it failed
	 */
	private Delegate delegate;
	/**
	 * The url to download
	 */
	private URL url;

	/**
	 * The constructor to use for asynchronously download a file
	 * @param delegate_ Who wants to be known that the file was downloaded or that it failed
	 * @param url_ The url to download
	 */
	public ASyncDownload(Delegate delegate_,URL url_){
		this.delegate=delegate_;
		this.url=url_;
		// The download starts inside the constructor. Both fields are set first because
		// asyncTaskCompleted reads them. The task is an AsyncTask, so construct this on the main
		// thread.
		AsyncDownloadTask task=new AsyncDownloadTask(this);
		task.execute(url);
	}

	/**
	 * Called by the internal class thread to warn that the download/failed succeeded
	 * @param downloadedData
	 * @param throwedException
	 */
	protected void asyncTaskCompleted(byte[] downloadedData,IOException throwedException){
		// Exactly one delegate callback runs per download: the exception decides which, and on
		// failure the data is null.
		if(throwedException==null)
			delegate.downloadFinished(url, downloadedData);
		else
			delegate.downloadFailed(url, throwedException);
	}

	
}
