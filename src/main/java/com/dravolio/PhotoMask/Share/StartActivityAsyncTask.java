/*
 * Shows an untitled "Loading <name>..." progress dialog as soon as the task is constructed, starts
 * the intent in doInBackground, and closes the dialog in onPostExecute once startActivity has
 * returned.
 */
package com.dravolio.PhotoMask.Share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Window;

/**
 * Shows a loading dialog while starting the given activity
 */
public class StartActivityAsyncTask extends AsyncTask<Void, Void, Void>{
    private Intent intent=null;
    private Context context=null;
    private ProgressDialog mDialog=null;
    private String name=null;

    public StartActivityAsyncTask(Intent intent, Context context, String name) {
        this.intent=intent;
        this.context=context;
        this.name =name;
        mDialog=new ProgressDialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setMessage("Loading " + name + "...");

        // The dialog appears here, before execute is called, so the task has to be created on a
        // thread that can show dialogs, as SocialAuthAdapter does from its click handler.
        mDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        context.startActivity(intent);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

   }

    @Override
    protected void onPostExecute (Void v) {
        super.onPostExecute(v);

        // onPostExecute runs on the UI thread, so the dialog is closed on the thread that showed
        // it.
        mDialog.dismiss();
        mDialog=null;
    }
}
