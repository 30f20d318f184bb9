/*
 * Wraps the Play services Credentials API in a process-wide singleton so activities can read and
 * save stored sign-in credentials. An activity first calls buildGoogleApiClient, which restores
 * saved state and creates an auto-managed client. A read runs through requestCredentials, possibly
 * a resolution dialog that returns through onActivityResult, and ends in handleCredential, which
 * notifies the listeners. A save goes through saveCredentialIfConnected, which queues the
 * credential so onConnected can send it later. mIsResolving keeps a second dialog from opening
 * while one is showing.
 */
package com.ixvovo.timeclock.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvovo.timeclock.model.ApiCredential;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;

public class CredentialManager {

	private static final String TAG = CredentialManager.class.getSimpleName();

	private OnShowProgress onShowProgressListener;
	private OnHideProgress onHideProgressListener;
	private OnCredential onCredentialListener;
	private OnApiCredential onApiCredentialListener;
	private OnCredentialSaved onCredentialSavedListener;

	private static final String
			KEY_IS_RESOLVING = "is_resolving",
			KEY_CREDENTIAL = "key_credential",
			KEY_CREDENTIAL_TO_SAVE = "key_credential_to_save",
			KEY_API_CREDENTIAL = "key_api_credential";

	/**
	 * Request codes given to startResolutionForResult; the host activity must forward its results
	 * to onActivityResult, which uses them to tell a read dialog from a save dialog.
	 */
	private static final int RC_CREDENTIALS_READ = 6571;
	private static final int RC_CREDENTIALS_SAVE = 6572;

	/**
	 * Created lazily by get() and kept for the life of the process, so listeners and state set for
	 * one activity are still there for the next.
	 */
	private static CredentialManager instance;
	private GoogleApiClient mGoogleApiClient;
	private Credential mCredential;
	private Credential mCredentialToSave;
	/**
	 * Non-null while an API credential request is pending; onStart re-requests while it is set,
	 * and handleCredential answers the API listener only then.
	 */
	private ApiCredential mApiCredential;

	/**
	 * Held so cancel() can stop requests still in flight; each result callback nulls its own
	 * handle.
	 */
	private PendingResult<CredentialRequestResult> requestCred;
	private PendingResult<Status> saveRequest;
	/**
	 * True only while a dialog started by resolveResult is showing; onActivityResult clears it.
	 */
	private boolean mIsResolving = false;

	public interface OnShowProgress {
		void show();
	}

	public interface OnHideProgress {
		void hide();
	}

	public interface OnCredential {
		void onGetCredential(Credential credential);
	}

	public interface OnApiCredential {
		void onGetApiCredential(ApiCredential apiCredential);
	}

	public interface OnCredentialSaved {
		void onSave();
	}

	/**
	 * Each setter returns this, so calls can be chained off get().
	 */
	public CredentialManager setOnShowProgressListener(OnShowProgress onShowProgressListener) {
		this.onShowProgressListener = onShowProgressListener;
		return this;
	}

	public CredentialManager setOnHideProgressListener(OnHideProgress onHideProgressListener) {
		this.onHideProgressListener = onHideProgressListener;
		return this;
	}

	public CredentialManager setCredentialListener(OnCredential onCredentialListener) {
		this.onCredentialListener = onCredentialListener;
		return this;
	}

	public CredentialManager setApiCredentialListener(OnApiCredential onApiCredentialListener) {
		this.onApiCredentialListener = onApiCredentialListener;
		return this;
	}

	public CredentialManager setCredentialSavedListener(OnCredentialSaved onCredentialSavedListener) {
		this.onCredentialSavedListener = onCredentialSavedListener;
		return this;
	}

	public static CredentialManager get() {
		if (instance == null) {
			instance = new CredentialManager();
		}
		return instance;
	}

	/**
	 * Must run before any read or save, because those use mGoogleApiClient; a non-null bundle
	 * overwrites the resolving flag and both credential fields.
	 */
	public void buildGoogleApiClient(@NonNull final AppCompatActivity activity, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING, false);
			mCredential = savedInstanceState.getParcelable(KEY_CREDENTIAL);
			mCredentialToSave = savedInstanceState.getParcelable(KEY_CREDENTIAL_TO_SAVE);
		}

		GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();

		// Stops auto-management for this activity before a new client is built, since rebuilding
		// for the same activity would otherwise register a second auto-managed client.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.stopAutoManage(activity);
		}

		// Create and configure the Credentials and Auth APIs.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle bundle) {
						Log.d(TAG, "OnConnected to SmartLock");

						// A save queued while disconnected is sent as soon as the client connects.
						if (mCredentialToSave != null) {
							saveCredentialIfConnected(activity, mCredentialToSave);
						}
					}

					@Override
					public void onConnectionSuspended(int i) {
						Log.d(TAG, "OnConnectionSuspended from SmartLock");
					}
				})
				.enableAutoManage(
						activity,
						connectionResult ->
								Log.w(TAG, "onConnection to SmartLock Failed:" + connectionResult))
				.addApi(Auth.CREDENTIALS_API)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso.build())
				.build();
	}

	/**
	 * The host activity calls this from its own onSaveInstanceState; mApiCredential is not written
	 * to the bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_IS_RESOLVING, mIsResolving);
		outState.putParcelable(KEY_CREDENTIAL, mCredential);
		outState.putParcelable(KEY_CREDENTIAL_TO_SAVE, mCredentialToSave);
	}

	/**
	 * Resumes a pending API credential request when the activity starts, unless a dialog is
	 * already showing; with nothing pending, nothing happens.
	 */
	public void onStart(AppCompatActivity activity) {
		if (!mIsResolving && mApiCredential != null) {
			get().requestCredentials(activity);
		}
	}

	/**
	 * Marks an API request as pending before reading, so handleCredential will answer
	 * onApiCredentialListener; throws when that listener is missing, as the result would have
	 * nowhere to go.
	 */
	public void getApiCredential(AppCompatActivity activity, String apiName) {
		mApiCredential = new ApiCredential(apiName);

		if (onApiCredentialListener == null) {
			throw new RuntimeException("Please, set ApiCredential listener");
		}

		requestCredentials(activity);
	}

	/**
	 * Holds the credential for a later updateApiCredential call to save.
	 */
	public void setApiCredential(ApiCredential apiCredential) {
		Log.d(TAG, "Credential Set: " + apiCredential);
		this.mApiCredential = apiCredential;
	}

	/**
	 * Saves only a non-null credential that passes isValid(); once it is handed to
	 * saveCredentialIfConnected it is cleared, so a later read will not call the API listener.
	 */
	public void updateApiCredential(AppCompatActivity activity) {
		if (mApiCredential == null) {
			Log.w(TAG, "ApiCred == null");
		} else if (!mApiCredential.isValid()) {
			Log.w(TAG, "ApiCred. Not valid.");
		} else {
			Log.d(TAG, "Credential Confirm: " + mApiCredential);
			saveCredentialIfConnected(activity, mApiCredential.getCredential());
			mApiCredential = null;
		}
	}

	/**
	 * Result codes other than the two request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RC_CREDENTIALS_READ) { // Credential Read
			// Credential Read was completed, successfully or not
			mIsResolving = false;
			if (resultCode == Activity.RESULT_OK) {
				// The credential picked in the dialog comes back in the Credential.EXTRA_KEY
				// extra.
				Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
				handleCredential(credential);
			}
		} else if (requestCode == RC_CREDENTIALS_SAVE) { // Credential Save
			// Credential Save was completed, successfully or not
			mIsResolving = false;
			// The dialog has dealt with the queued credential, saved or not, so onConnected does
			// not save it again.
			mCredentialToSave = null;
			if (resultCode == Activity.RESULT_OK) {
				// The Credential was successfully saved.
				Log.d(TAG, "Credential saved.");
				if (onCredentialSavedListener != null) {
					onCredentialSavedListener.onSave();
				}
			} else {
				Log.w(TAG, "Credential save failed.");
			}
		}
	}

	/**
	 * Progress shows until the callback runs. A stored credential answers the read with no dialog,
	 * so mIsResolving is false then; only a resolution dialog sets it, until onActivityResult.
	 */
	private void requestCredentials(@NonNull final AppCompatActivity activity) {
		// Asks for stored password credentials; no account types are added to the request.
		CredentialRequest.Builder builder = new CredentialRequest.Builder().setPasswordLoginSupported(true);
		CredentialRequest credentialRequest = builder.build();

		// Progress is shown before the asynchronous request and hidden first thing in its
		// callback.
		if (onShowProgressListener != null) onShowProgressListener.show();
		requestCred = Auth.CredentialsApi.request(mGoogleApiClient, credentialRequest);
		requestCred.setResultCallback(
				asyncResult -> {
					// Cleared first so cancel() no longer touches a finished request.
					requestCred = null;
					if (onHideProgressListener != null) onHideProgressListener.hide();
					Status status = asyncResult.getStatus();

					if (status.isSuccess()) {
						// There is Stored Credential, successfully resolved it!
						mIsResolving = false;
						Credential credential = asyncResult.getCredential();
						handleCredential(credential);
					} else
					if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
						// Opens the picker dialog; its outcome arrives in onActivityResult under
						// RC_CREDENTIALS_READ.
						resolveResult(activity, status, RC_CREDENTIALS_READ);
					}
				});
	}

	/**
	 * Stored first so that, when the client is not connected, onConnected saves it later. Both
	 * result callbacks clear it, and so does the save dialog's result.
	 */
	private void saveCredentialIfConnected(@NonNull final AppCompatActivity activity, @NonNull Credential credential) {
		mCredentialToSave = credential;
		// When not connected, nothing is sent now; onConnected later finds mCredentialToSave and
		// calls back in here.
		if (mGoogleApiClient.isConnected()) {
			saveRequest = Auth.CredentialsApi.save(mGoogleApiClient, mCredentialToSave);
			saveRequest.setResultCallback(
					new ResolvingResultCallbacks<Status>(activity, RC_CREDENTIALS_SAVE) {
						@Override
						public void onSuccess(@NonNull Status status) {
							// Credential Saved successfully.
							saveRequest = null;
							Log.d(TAG, "save:SUCCESS:" + status);
							mCredentialToSave = null;
						}

						@Override
						public void onUnresolvableFailure(@NonNull Status status) {
							// Credential Save has failed.
							saveRequest = null;
							Log.w(TAG, "save:FAILURE:" + status);
							mCredentialToSave = null;
						}
					});
		}
	}

	private void resolveResult(@NonNull AppCompatActivity activity, Status status, int requestCode) {
		// Skipped while a dialog is already showing, so repeated results open only one.
		if (!mIsResolving) {
			try {
				Log.d(TAG, "Resolving Required");
				status.startResolutionForResult(activity, requestCode);
				// Set only after the dialog starts; if starting throws, the flag stays false and a
				// later read can try again.
				mIsResolving = true;
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "Failed to send Credentials intent.", e);
				mIsResolving = false;
			}
		}
	}

	/**
	 * Reached from both the silent read and the dialog read. The general listener is always told;
	 * the API listener is told only while a request is pending, gets the credential wrapped in
	 * ApiCredential, and the pending marker is then cleared so one request gets one answer.
	 */
	private void handleCredential(@NonNull Credential credential) {
		this.mCredential = credential;
		Log.d(TAG, "HANDLE!!");
		Log.d(TAG, "handleCredential:" +
				"AccountType: " + credential.getAccountType() + ", " +
				"Id:" + credential.getId() + ", " +
				"Name: " + credential.getName());

		if (onCredentialListener != null) {
			onCredentialListener.onGetCredential(credential);
		}

		if (onApiCredentialListener != null && mApiCredential != null) {
			onApiCredentialListener.onGetApiCredential(new ApiCredential(credential));
			mApiCredential = null;
		}
	}

	/**
	 * Cancels whichever requests are still outstanding; handles already nulled by their callbacks
	 * are skipped, and the queued credential and flags are left unchanged.
	 */
	public void cancel() {
		if (requestCred != null && !requestCred.isCanceled()) {
			requestCred.cancel();
		}
		if (saveRequest != null && !saveRequest.isCanceled()) {
			saveRequest.cancel();
		}
	}
}
