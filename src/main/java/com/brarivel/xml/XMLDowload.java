/*
 * Downloads an XML document from a URL on a background thread and hands the parsed DOM, or the
 * error, to a delegate. The constructor stores the delegate and URL and starts the AsyncTask right
 * away. doInBackground opens, parses and closes the stream, keeping any exception instead of
 * throwing it. onPostExecute passes the result back to asyncTaskCompleted, which calls exactly one
 * delegate method.
 */
package com.brarivel.xml;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XMLDowload {

    /**
     * Delegate
     */
    private Delegate delegate;

    private URL url;

    public XMLDowload(Delegate delegate, URL url ){

        this.delegate = delegate;
        this.url = url;

        // The fields are set before the task starts, so the callback can read them when the
        // download completes.
        new AsyncDownloadAndParsingTask(this).execute(url);

    }

    private void asyncTaskCompleted(Document document, Exception exception){

        // Success depends only on whether an exception was recorded, so a failed download never
        // reaches xmlParsingFinished.
        if (exception == null) {
            Log.d("XMLDOWLOAD", "AVVIO CHIAMATA AL METODO");
            delegate.xmlParsingFinished(url,document);
        } else {
            delegate.xmlParsingFailed(url,exception);
        }

    }

    /**
     * Delegate che informa il controllore della conclusione dell'operazione
     */
    public interface Delegate{

        public void xmlParsingFinished(URL url, Document document);

        public void xmlParsingFailed(URL url, Exception e);

    }

    class AsyncDownloadAndParsingTask extends AsyncTask<URL,Void,Document> {

        private Exception throwedException;
        private XMLDowload controller;

        protected AsyncDownloadAndParsingTask(XMLDowload controller) {

            this.controller = controller;

        }


        @Override
        protected Document doInBackground(URL... url) {

            Document document;

            try {

                // Only the first URL given to execute is used.
                URL downloadUrl = url[0];
                InputStream stream = downloadUrl.openStream();
                InputStream is = new BufferedInputStream(stream);

                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                // Entità esterne disattivate dove il parser lo consente
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                // If a feature is unsupported, its exception is ignored and parsing goes on with
                // the parser's defaults.
                DocumentBuilder db = dbf.newDocumentBuilder();

                try {
                    document = db.parse(is);
                } finally {
                    // Closing the buffered wrapper also closes the network stream, even when
                    // parsing throws.
                    is.close();
                }

            } catch (Exception e) {
                // Keeping the exception lets onPostExecute, on the main thread, route it to the
                // delegate.
                throwedException = e;
                document = null;
            }

            return document;
        }

        @Override
        protected void onPostExecute(Document document) {

            super.onPostExecute(document);
            controller.asyncTaskCompleted(document, throwedException);

        }
    }

}
