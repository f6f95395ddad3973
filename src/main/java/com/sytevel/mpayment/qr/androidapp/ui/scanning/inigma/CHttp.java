/*
 * Runs a blocking HTTP GET on a worker thread while a second thread waits LICENSE_TIME_OUT
 * seconds, and the first of the two to finish reports to the Observer. Request records both thread
 * ids in wrid and toid, and each thread clears the other's id when it ends, so the slower one
 * fails its id check and stays silent. Notify takes SDK.sync, clears both ids through Stop and
 * hands the body as bytes, or null on failure or timeout, to HttpResults.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class CHttp {
	
    public interface Observer
    {
    	void HttpResults(byte data[]);
    };

	Thread wrthread = null;
	long wrid = 0;

	Thread tothread = null;
	long toid = 0;
	
	static final int LICENSE_TIME_OUT = 60;
	
	Observer observer = null;
	
	public CHttp(Observer observer)
	{
		this.observer = observer;
	}
	
	/**
	 * Calling Stop first zeroes the ids of any earlier request, so its threads, still running, can
	 * no longer report. A null url is answered by Notify(null) at once, on the caller's thread.
	 */
	public void Request(final String url)
	{
		Stop();

		if (url == null) {
			Notify(null);
			return;
		}

		try {

			wrthread = new Thread() {

				public void run() {
					String res = null;
					try {
						res = HTTPGET(url);
					} catch (Throwable t) {
						res = null;
					}
					toid = 0;
					tothread = null;
					// Reports only if this thread is still the current request; a timeout, Stop or
					// a newer Request will have changed wrid.
					if (wrid == Thread.currentThread().getId()) {
						Notify(res);
					}
				}
			};

			wrid = wrthread.getId();
			wrthread.start();

			// Timeout

			tothread = new Thread() {
				public void run() {
					try {
						Thread.sleep(LICENSE_TIME_OUT * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					wrid = 0;
					wrthread = null;

					// After the worker has answered, this thread still sleeps its full time, then
					// finds toid zeroed and stays silent.
					if (toid == Thread.currentThread().getId()) {
						Notify(null);
					}
				}
			};

			toid = tothread.getId();
			tothread.start();

		} catch (Throwable t) {
			Notify(null);
		}
	}
	
    /**
     * Reads the body in 256-byte chunks, each decoded with the platform default charset, and
     * returns null if anything throws.
     */
    String HTTPGET(String url)
    {
    	String response = null;
        try
        {
        	HttpClient httpclient = new DefaultHttpClient();

        	HttpRequestBase httpRequest = null;
            HttpResponse httpResponse = null;
            InputStream inputStream = null;

            int contentLength = -1;
            httpRequest = new HttpGet(url);
            StringBuffer buffer = new StringBuffer();

            httpResponse = httpclient.execute(httpRequest);
            inputStream = httpResponse.getEntity().getContent();
            contentLength = (int) httpResponse.getEntity().getContentLength();
            {
                byte[] data = new byte[256];
                int len = 0;
                while (-1 != (len = inputStream.read(data)))
                {
                	buffer.append(new String(data, 0, len)); //converting to string and appending  to stringbuffer…
                }
                inputStream.close();
            }
            response = buffer.toString();
        }
        catch(Throwable t)
        {
        	System.out.println(t);
        }
        return response;
    }    
	
	public void Stop()
	{
		wrid = 0;
		wrthread = null;
		toid = 0;
		tothread = null;
	}

	/**
	 * Under SDK.sync; null stays null, so the observer can tell a failure from an empty body,
	 * which arrives as a zero-length array.
	 */
	void Notify(String result)
	{
		synchronized (SDK.sync) {

			Stop();

			byte[] res = null;

			if (result != null)
				res = result.getBytes();

			observer.HttpResults(res);
		}
	}
}
