/*
 * Records an uncaught exception before passing it on. The stack trace is rendered to text and sent
 * as a statistics row, with the cause and the trace each shortened by prepareMessage. Only if that
 * call throws is the full trace written to a timestamped file by writeToFile. The handler that was
 * the thread default at construction time always receives the exception last.
 */
package com.sytevel.mpayment.qr.androidapp.model.exceptions;

import android.content.Context;
import android.os.Environment;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ApplicationCrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static final Logger logger = Logger.getLogger(ApplicationCrashExceptionHandler.class);
	private static String LOGFILE_DIRECTORY = null;
	private static final int MAX_MESSAGE_LENGTH = 254;
	
    private Context activityContext;
    private String localPath;
    private Thread.UncaughtExceptionHandler defaultUEH;
     
    public ApplicationCrashExceptionHandler(Context context) {
        activityContext = context;
        // Captured here so uncaughtException can forward to it; it is whichever handler was the
        // default when this object was built.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        LOGFILE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/SEQR/log/";
        localPath = LOGFILE_DIRECTORY;
    }
     
    public void uncaughtException(Thread t, Throwable e) {
    	logger.error("Application crash. Cause: "+e.getCause());
    	
        e.printStackTrace();
         
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // Printing into a StringWriter gives the trace as text, reused for both the statistics row
        // and the fallback file.
        e.printStackTrace(printWriter);
        
        String stacktrace = result.toString();
        printWriter.close();
        
        try {
    		// The first message is the cause when present, else the exception itself; both strings
    		// pass through prepareMessage, so each is at most 254 characters.
    		StatisticsUtil.addStatRow("APPLICATION_CRASH", System.currentTimeMillis(), System.currentTimeMillis(), 
    				prepareMessage((e.getCause() != null ? e.getCause() : e).toString()), 
    				prepareMessage(stacktrace), 
    				null, activityContext);
    	} catch (Exception ex) {
    		logger.error("Application crash statistics sending has failed("+ex.getCause()+"). Storing in a file");

    		ex.printStackTrace();
    		
    		Format formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timestamp = formatter.format(Calendar.getInstance().getTime());
            // The pattern gives date then time to the second, so two crashes in the same second
            // share a name and FileWriter's truncating open makes the later overwrite the earlier.
            String filename = timestamp + ".stacktrace";
            if (LOGFILE_DIRECTORY != null) {
                writeToFile(stacktrace, filename);
            }
    	}
        
        defaultUEH.uncaughtException(t, e);
    }
     
    /**
     * Creates the directory when absent, then writes the untruncated trace; any failure is only
     * printed, so nothing is thrown back into uncaughtException.
     */
    private void writeToFile(String stacktrace, String filename) {
        try {
            File f = new File(localPath);
            if(!f.exists()) {
            	f.mkdirs();
            }
            BufferedWriter bos = new BufferedWriter(new FileWriter(localPath+"/"+filename));
            try {
                bos.write(stacktrace);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String prepareMessage(String message){
		message = message.replace('\'', '"').replace('\n',' ');
		
		// Caps the length at MAX_MESSAGE_LENGTH: a 300-character message keeps its first 254
		// characters, while a 40-character one is returned whole.
		message = message.substring(0, (message.length() < MAX_MESSAGE_LENGTH) ? message.length():MAX_MESSAGE_LENGTH);
		return message;
	}
}
