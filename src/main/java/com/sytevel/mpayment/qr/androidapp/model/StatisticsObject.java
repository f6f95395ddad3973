/*
 * Public-field record of one timed request: sequence number, timestamp, id and duration, plus an
 * optional invoice reference, QR code and ERS reference. The longer constructors chain to the
 * four-argument one and then fill their extra fields, so any field a constructor leaves out stays
 * null or zero.
 */
package com.sytevel.mpayment.qr.androidapp.model;

import java.text.DateFormat;
import java.util.Date;

public class StatisticsObject {
  public long requestSequence;
  public long timeStamp;
  public String id;
  public int duration;
  public String invoiceReference;
  public String qrCode;
  public String ersReference;

  public StatisticsObject() {

  }

  public StatisticsObject(long requestSequence, long timeStamp, String id, int duration) {
    this.requestSequence = requestSequence;
    this.timeStamp = timeStamp;
    this.id = id;
    this.duration = duration;
  }

  public StatisticsObject(long requestSequence, long timeStamp, String id, int duration,
      String invoiceReference) {
    // Chaining first keeps the four core fields set in one place for every longer constructor.
    this(requestSequence, timeStamp, id, duration);
    this.invoiceReference = invoiceReference;
  }

  public StatisticsObject(long requestSequence, long timeStamp, String id, int duration,
      String invoiceReference, String qrCode, String ersReference) {
    this(requestSequence, timeStamp, id, duration);
    this.invoiceReference = invoiceReference;
    this.qrCode = qrCode;
    this.ersReference = ersReference;
  }

  @Override
  public String toString() {
    // The timestamp is printed as its raw long value, not through printStandardDate.
    return "StatisticsObject [requestSequence=" + requestSequence + ", timeStamp=" + timeStamp
        + ", id=" + id + ", duration=" + duration + ", invoiceReference=" + invoiceReference
        + ", qrCode=" + qrCode + ", ersReference=" + ersReference + "]";
  }

  /**
   * Uses a short date style and a long time style in the default locale.
   */
  private String printStandardDate(Date date) {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(date);
  }
}
