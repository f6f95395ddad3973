package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.database.SQLException;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.StatisticsObject;

import java.util.List;

public class StatisticsUtil {
    /**
     * Minimum gap between statistics uploads: 1000 * 60 = 60000 ms, one minute.
     */
    public final static long STATUPLOAD_THREASHOLD_MS = 1000 * 60;

    //Local variables
    private static long lastUploadTimeMs = 0;

    //Local Objects
    private static final Logger logger = Logger.getLogger(StatisticsUtil.class);

    //Stat names

    //Scanner Related
    public static final String CAMERA_STARTED_ID = "CAMERA_STARTED";
    public static final String SCAN_QR_DONE_ID = "QR_SCAN_COMPLETED";
    public static final String SCANNER_LICENSE_ACQUIRED_ID = "SCANNER_LICENSE_ACQUIRED";

    //Registration Related


    //Registration Request
    public static final String REGISTRATION_SUBMIT_DONE_ID = "REQUEST_COMPLETED:"+ PaymentBrokerPayerMessages.SubmitRegistrationRequest.getDescriptor().getName();
    /**
     * Request IDs combine a status prefix with the request message's descriptor name, giving
     * REQUEST_COMPLETED:<name> or REQUEST_ERROR:<name>. Each request has one done ID and one error
     * ID sharing that name.
     */
    public static final String REGISTRATION_SUBMIT_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.SubmitRegistrationRequest.getDescriptor().getName();

    //Acknowledge Registration
    public static final String ACK_REGISTRATION_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.PayerRequest.RequestType.acknowledgeRegistration.name();
    /**
     * Request types carried inside PayerRequest use the enum constant name instead of a descriptor
     * name.
     */
    public static final String ACK_REGISTRATION_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.PayerRequest.RequestType.acknowledgeRegistration.name();

    //Activate Registration
    public static final String REGISTRATION_ACTIVATION_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.ActivateRegistrationRequest.getDescriptor().getName();
    public static final String REGISTRATION_ACTIVATION_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.ActivateRegistrationRequest.getDescriptor().getName();


    //Invoice Payment Related
    //Get Invoice
    public static final String GET_INVOICE_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.GetInvoiceBriefRequest.getDescriptor().getName();
    public static final String GET_INVOICE_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.GetInvoiceBriefRequest.getDescriptor().getName();

    //Pay Invoice
    public static final String PAY_INVOICE_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.PayInvoiceRequest.getDescriptor().getName();
    public static final String PAY_INVOICE_ERROR_ID =  "REQUEST_ERROR:"+PaymentBrokerPayerMessages.PayInvoiceRequest.getDescriptor().getName();

    //Invoice Process completion
    public static final String PAYMENT_PROCESS_DONE_ID = "PAYMENT_PROCESS_COMPLETED";

    //Get Authorization Request
    public static final String GET_AUTH_STATUS_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.GetAuthorizationRequest.getDescriptor().getName();
    public static final String GET_AUTH_STATUS_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.GetAuthorizationRequest.getDescriptor().getName();

    //Do Authorization
    public static final String DO_AUTHORIZATION_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.AuthorizeRequest.getDescriptor().getName();
    public static final String DO_AUTHORIZATION_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.AuthorizeRequest.getDescriptor().getName();

    //Authroization Process completion
    public static final String AUTORIZATION_PROCESS_DONE_ID = "AUTHORIZATION_PROCESS_COMPLETED";

    //P2P Payment Related
    //Lookup
    public static final String LOOKUP_RECEIVER_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.LookupReceiverRequest.getDescriptor().getName();
    public static final String LOOKUP_RECEIVER_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.LookupReceiverRequest.getDescriptor().getName();


    //P2P Transfer
    public static final String P2P_TRANSFER_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.TransferRequest.getDescriptor().getName();
    public static final String P2P_TRANSFER_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.TransferRequest.getDescriptor().getName();

    //Transfer Notification
    public static final String CREATE_TRANSER_NOTICATION_DONE_ID = "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.CreateTransferNotificationRequest.getDescriptor().getName();
    public static final String CREATE_TRANSER_NOTICATION_ERROR_ID = "REQUEST_ERROR:"+PaymentBrokerPayerMessages.CreateTransferNotificationRequest.getDescriptor().getName();


    //P2P Process Completion

    public static final String P2P_PROCESS_DONE_ID = "TRANSFER_PROCESS_COMPLETED";

    //Get Recipt Request
    public static final String GET_RECEIPT_DONE_ID =  "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.GetReceiptListRequest.getDescriptor().getName();
    public static final String GET_RECEIPT_ERROR_ID =  "REQUEST_ERROR:"+PaymentBrokerPayerMessages.GetReceiptListRequest.getDescriptor().getName();

    //Get Account Status
    public static final String GET_ACCOUNT_STATUS_DONE_ID =  "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.PayerRequest.RequestType.status.name();
    public static final String GET_ACCOUNT_STATUS_ERROR_ID =  "REQUEST_ERROR:"+PaymentBrokerPayerMessages.PayerRequest.RequestType.status.name();

    //Get New Account Choices
    public static final String GET_NEW_ACCOUNT_CHOICE_DONE_ID =  "REQUEST_COMPLETED:"+PaymentBrokerPayerMessages.GetNewAccountChoicesRequest.getDescriptor().getName();
    public static final String GET_NEW_ACCOUNT_CHOICE_ERROR_ID =  "REQUEST_ERROR:"+PaymentBrokerPayerMessages.GetNewAccountChoicesRequest.getDescriptor().getName();


    //App Crash ID
    public static final String APP_CRASH_ID = "APPLICATION_CRASH";



  /*************************************************************************************
    *
   *  This function adds the stats to a database
   *  @param -id = The statistic that needs to be added
   *  @param - startTime  = The start time; the duration is endTime - startTime
   *  @param - endTime    = The time of recording the stats
   *
   *
   ********************************************************************************************/
    public static void addStatRow(String id, long startTime, long endTime, String invoiceReference, String qrCode,  String ersReference, Context context){

        // A null context makes this a silent no-op, so no row is written and nothing is logged.
        if(context == null){
            return;
        }



        try{

            // The duration is cast to int. With start 1000 and end 3500 it stores 2500 ms. A gap
            // over about 24.8 days wraps, and start after end gives a negative value. The end time
            // is the row's timestamp, and 0 is passed as the id.
            StatisticsObject statObject =  new StatisticsObject(0 , endTime, id, (int)(endTime-startTime), invoiceReference, qrCode, ersReference);
            SQLManager sqlManager = SQLManager.sharedManager(context);
            sqlManager.addStatRow(statObject);
        }catch(SQLException e){
            // Only SQLException is caught, so other runtime exceptions reach the caller.
            logger.error("Failed to add stat row",e);
        }
    }



    /*******************************************************************************
     *  This function retuns a list of stats object from a database based on a limit
     *
     *  @param - maxLimit   = The number of stat object that should be returned
     *  @return The list of stats object, or null on a database error.
     *******************************************************************************/
    public static List<StatisticsObject> getStatsWithLimit(Context context, long maxLimit){
        // Stays null if the query throws, so callers must check for null rather than only for an
        // empty list.
        List<StatisticsObject> statsObjects = null;
        try{
            SQLManager sqlManager = SQLManager.sharedManager(context);
            statsObjects = sqlManager.getStatsWithLimit(maxLimit);
        }catch(SQLException e){
            logger.error("Failed to get stats with limit: "+maxLimit, e);
        }


        return statsObjects;
    }

    /************************************************************************************
     *  This function deletes stats from the database up to a given max time
     *
     *  @param - timeMs   = the max time used to select the stats to delete
     *  @return The number of deleted rows, or 0 on a database error.
     **************************************************************************************/
    public static int deleteStatsForMaxTime(Context context, long timeMs){
        // Zero is returned both when the database fails and when nothing matched, so callers
        // cannot tell the two cases apart.
        int count = 0;
        try{
            SQLManager sqlManager = SQLManager.sharedManager(context);
            count = sqlManager.deleteStatsForMaxTime(timeMs);
        }catch(SQLException e){
            logger.error("Failed to delete stats for max time: "+timeMs, e);
        }

        return count;
    }

    /*************************************************************************************
     * This function sends request to a server to upload statistics,
     * at most once per STATUPLOAD_THREASHOLD_MS
     *  @param - context   = The application context
     *
     *
     ********************************************************************************************/
    public static void sendStatIfNeeded(Context context){
        long now = System.currentTimeMillis();
        // Throttle: with the last upload at 100000 and now at 150000, the gap is 50000, below
        // 60000, so nothing is sent. If the clock moves backwards, the difference goes negative
        // and uploads stay blocked until time catches up.
        if(now - lastUploadTimeMs < STATUPLOAD_THREASHOLD_MS)
            return;

        // The timestamp is set before the request, so a failed upload still blocks retries for one
        // full threshold. The read and write are unsynchronized, so concurrent callers may both
        // upload.
        lastUploadTimeMs = now;

        logger.debug("sendStatIfNeeded - Request upload of statistics logs");
        IServerConnection connectionClient = ConnectionClientFactory.getClient(context);
        connectionClient.uploadStatistics(context);
    }
}
