/*
 * Screen for storing, fetching and updating a domain credential through the shared
 * CredentialManager singleton. onCreate registers this activity's callbacks on the manager and
 * builds its Google API client against this activity. The save-state, start and activity-result
 * lifecycle steps are forwarded so the manager keeps its state and sees results delivered here.
 * Button clicks read the domain, email and password fields and pass them to the manager. Answers
 * come back through fillCredential, which writes the email and password fields.
 */
package com.ixvovo.timeclock.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvovo.timeclock.R;
import com.ixvovo.timeclock.common.CredentialManager;
import com.ixvovo.timeclock.model.ApiCredential;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleCredActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = "GoogleCredActivity";
    private ProgressDialog mProgressDialog;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_cred);

        // Each setter returns the manager so calls chain; the lambdas hold this activity, and
        // buildGoogleApiClient gets the same bundle that onSaveInstanceState filled through the
        // manager.
        CredentialManager.get()
                .setApiCredentialListener(credential -> this.fillApiCredential(credential))
                .setCredentialListener(credential -> this.fillCredential(credential))
                .setOnShowProgressListener(() -> this.showProgress())
                .setOnHideProgressListener(() -> this.hideProgress())
                .buildGoogleApiClient(this, savedInstanceState);

        // Set up buttons
        findViewById(R.id.button_email_sign_in).setOnClickListener(this);
        findViewById(R.id.button_email_set).setOnClickListener(this);
        findViewById(R.id.button_email_update).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager writes its own entries into this bundle, and onCreate hands them back to
        // buildGoogleApiClient.
        CredentialManager.get().onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        CredentialManager.get().onStart(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        // All results are passed on without checking requestCode; the manager decides which ones
        // are its own.
        CredentialManager.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The text is taken as typed, so empty fields become empty strings in the stored
            // credential; nothing is checked here.
            case R.id.button_email_set: {
                String domain = ((EditText) findViewById(R.id.edit_text_domain)).getText().toString();
                String email = ((EditText) findViewById(R.id.edit_text_email)).getText().toString();
                String password = ((EditText) findViewById(R.id.edit_text_password)).getText().toString();

                ApiCredential apiCredential = new ApiCredential(domain, email, password);
                CredentialManager.get().setApiCredential(apiCredential);
                break;
            }
            // Only the domain is read; any answer arrives later through the listeners registered
            // in onCreate.
            case R.id.button_email_sign_in: {
                String domain = ((EditText) findViewById(R.id.edit_text_domain)).getText().toString();
                CredentialManager.get().getApiCredential(this, domain);
                break;
            }
            case R.id.button_email_update: {
                CredentialManager.get().updateApiCredential(this);
                break;
            }
        } // switch
    }

    private void fillApiCredential(ApiCredential apiCredential) {

    }

    /**
     * The credential's id is used as the email, and both values overwrite whatever the fields
     * held.
     */
    private void fillCredential(Credential cr) {
        String email = cr.getId();
        String password = cr.getPassword();

        ((EditText) findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) findViewById(R.id.edit_text_password)).setText(password);
    }

    private void showProgress() {
        // The dialog is built once and reused, so repeated show calls reuse one dialog instead of
        // stacking new ones.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Loading...");
        }

        mProgressDialog.show();
    }

    private void hideProgress() {
        // Calling hide before any show, or twice in a row, does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
