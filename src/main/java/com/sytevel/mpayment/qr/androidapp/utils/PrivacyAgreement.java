/*
 * Asks the user to accept the terms shown behind a privacy-policy link. Agreeing saves the
 * acceptance, and declining opens a deregistration prompt whose cancel button reopens the terms
 * dialog. Confirming deregistration clears the saved acceptance and asks the server client to
 * deregister. The success callback and the error callback both close the spinner, deregister
 * locally and return to MainActivity. showEulaOptionDialog creates the spinner, so a
 * deregistration started without it runs with no spinner.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;

/**
 * Shows the terms dialog and drives deregistration when the user declines. It is its own
 * deregistration callback, so the progress dialog saved by the last showEulaOptionDialog call
 * and the context of the last callForDeregistration call are what the callbacks use.
 */
public class PrivacyAgreement implements IServerConnection.DeregisterCallback{

    private static final Logger logger = Logger.getLogger(PrivacyAgreement.class);
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PrivacyAgreement INSTANCE = null;
    /**
     * Null until showEulaOptionDialog runs; each call to it replaces the spinner with one bound to
     * the new context.
     */
    private ProgressDialog progressBar;
    private Context context;


    public static  PrivacyAgreement getInstance(){
        if(INSTANCE == null){
            INSTANCE = new PrivacyAgreement();
        }

        return INSTANCE;
    }

    public void showEulaOptionDialog(final Context context){

        this.context = context;
        createProgressBar(this.context);
        //Dialog
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.eula_option_layout, null);

        TextView eulaLinkView = (TextView) view.findViewById(R.id.eula_link);
        eulaLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        // Builds an HTML anchor from the privacy URL and the label; the LinkMovementMethod set
        // above makes it open on tap.
        StringBuffer sb = new StringBuffer();
        sb.append("<a href=\"");
        sb.append(CommonUtil.getPrivacyUrl(context, true));
        sb.append("\">");
        sb.append(context.getString(R.string.terms_link_label));
        sb.append("</a>");

        eulaLinkView.setText(Html.fromHtml(sb.toString()));

        dialog.setView(view);

        // With cancel disabled, back or an outside tap cannot dismiss it, so the user must pick
        // agree or disagree.
        dialog.setCancelable(false);
        // show() below builds the dialog again from this builder, so the buttons added after this
        // line still appear.
        dialog.create();

        //Agree Button on DIalog
        dialog.setPositiveButton(R.string.agree_button_title, new OnClickListener()	{
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtil.saveEulaAccepted(context);
            }
        });

        //Disagree Button on DIalog
        dialog.setNegativeButton(R.string.disagree_button_title, new OnClickListener()	{
            public void onClick(DialogInterface dialog, int which) {
                showDeRegistrationOptionPrivacyPolicy(context);
            }
        });

        // An exception from show is only logged, and then no terms dialog is displayed.
        try{
            dialog.show();
        }
        catch(Exception e){
            logger.debug("Exception s showing dialog: "+e.getMessage());
        }
    }

    //Creates an alert box for the user to deregister
    public void showDeRegistrationOptionPrivacyPolicy(final Context context) {
        AlertDialog.Builder deRegisterDialog = new AlertDialog.Builder(context);
        deRegisterDialog.setMessage(context.getString(R.string.deregister_upon_privacy_alert_title));
        deRegisterDialog.setCancelable(false);
        deRegisterDialog.setNegativeButton(android.R.string.cancel, new OnClickListener()	{
            public void onClick(DialogInterface dialog, int which) {
                // Going back rebuilds the terms dialog and also replaces the saved progress
                // dialog.
                showEulaOptionDialog(context);
            }
        });
        // Passes true so the server is also asked to remove subscriber information.
        deRegisterDialog.setPositiveButton(R.string.deregister_button_title, new OnClickListener()	{
            public void onClick(DialogInterface dialog, int which) {
                //Make server de-register call
                callForDeregistration(context, true);
            }
        });
        deRegisterDialog.show();
    }

    //Makes a call to the server to deregister
    public void callForDeregistration(final Context context, boolean removeSubscriberInfo){

        // The spinner exists only if showEulaOptionDialog ran first; otherwise the request runs
        // without one.
        if (progressBar != null) {
            progressBar.show();
        }
        // The callbacks get no context and navigate with this one.
        this.context = context;

        // Cleared before the request, so acceptance is revoked even when the server call fails.
        PreferenceUtil.saveEulaNotAccepted(context);
        IServerConnection connectionClient = ConnectionClientFactory.getClient(context);

        // The result comes back through onDeregistrationDone or onDeregistrationError on this
        // object.
        connectionClient.deRegisterUser(context, this, removeSubscriberInfo);
    }

    @Override
    public void onDeregistrationDone() {

        if(progressBar != null){
            progressBar.cancel();
        }
        deregisterUser(context);
    }

    @Override
    public void onDeregistrationError(int errorCode, String errorMessage) {
        if(progressBar != null){
            progressBar.cancel();
        }

        // Same steps as on success, so the device is deregistered locally whatever the server
        // answers.
        deregisterUser(context);
    }

    public void deregisterUser(Context context){

        PreferenceUtil.deRegisterUser(context, false);
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished and it
        // returns to the front.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private ProgressDialog createProgressBar(Context ctx){
        progressBar = new ProgressDialog(ctx);
        // The user can dismiss the spinner; the callbacks still run and navigate when the server
        // answers.
        progressBar.setCancelable(true);
        progressBar.setMessage(ctx.getString(R.string.android_msg_wait_processing));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return progressBar;
    }


}
