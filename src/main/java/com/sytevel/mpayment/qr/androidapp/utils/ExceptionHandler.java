/*
 * Adds device details to an uncaught crash. The constructor captures whichever default handler is
 * installed at that moment. uncaughtException builds text from the SDK level, the device model and
 * a stored "termId" preference, logs it, then passes the captured handler a RuntimeException
 * carrying that text, with the original throwable as its cause.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final Logger logger = Logger.getLogger(ExceptionHandler.class);
  private Context context;
  private Thread.UncaughtExceptionHandler defaultUEH;

  public ExceptionHandler(Context context) {
    this.context = context;
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {

    final StringBuilder sb = new StringBuilder();

    sb.append("SDK Version: " + android.os.Build.VERSION.SDK_INT)
      .append("\n");
    sb.append("Model: " + android.os.Build.MODEL).append("\n");

    SharedPreferences settings = context.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
    String termId = settings.getString("termId", null);
    // When no termId is stored, that line is skipped and the text holds only the SDK and model
    // lines.
    if (termId != null) {
      sb.append(termId).append("\n");
    }

    final String detailMessage = sb.toString();
    logger.debug("Crash Information:\n" + detailMessage);
    // The previous default handler reports the crash and ends the process.
    defaultUEH.uncaughtException(t, new RuntimeException(detailMessage, e));
  }

}
