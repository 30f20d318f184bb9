/*
 * Stand-in for Google Play services (Smart Lock), which these machines lack: see README.md.
 */
package com.google.android.gms.auth.api.credentials;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the saved credentials in memory, one list per application, the newest last.
 */
public class CredentialsApi {

    private final Map<Context, ArrayList<Credential>> stores = new WeakHashMap<>();

    /**
     * Answers with the credential saved most recently, or, with none, a failure that needs no
     * resolution.
     */
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        ArrayList<Credential> store = store(client);
        if (store.isEmpty() || !request.isPasswordLoginSupported()) {
            return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), null));
        }
        return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.SUCCESS), store.get(store.size() - 1)));
    }

    /**
     * A credential with the same id and name is replaced.
     */
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        ArrayList<Credential> store = store(client);
        for (int i = store.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(store.get(i).getId(), credential.getId()) && TextUtils.equals(store.get(i).getName(), credential.getName())) {
                store.remove(i);
            }
        }
        store.add(credential);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    private ArrayList<Credential> store(GoogleApiClient client) {
        Context application = client.getContext().getApplicationContext();
        ArrayList<Credential> store = stores.get(application);
        if (store == null) {
            store = new ArrayList<>();
            stores.put(application, store);
        }
        return store;
    }
}
