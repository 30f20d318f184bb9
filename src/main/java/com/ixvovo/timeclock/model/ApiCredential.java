package com.ixvovo.timeclock.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;

public class ApiCredential implements Parcelable{

    String domain;
    String username;
    String password;

    public ApiCredential(String domain) {
        this.domain = domain;
    }

    public ApiCredential(String domain, String username, String password) {
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    public ApiCredential(Credential credential) {
        username = credential.getId();
        domain = credential.getName();
        password = credential.getPassword();
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "domain: " + domain + ", username: " + username + ", password: " + password;
    }

    public Credential getCredential() {
        return new Credential.Builder(username).setName(domain).setPassword(password).build();
    }

    /**************************************************************************
     * Parcelable Utils
     *************************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeString(username);
        dest.writeString(password);
    }


    public boolean isValid() {
        return !(domain == null || username == null || password == null);
    }

    protected ApiCredential(Parcel in) {
        domain = in.readString();
        username = in.readString();
        password = in.readString();
    }

    public static final Creator<ApiCredential> CREATOR = new Creator<ApiCredential>() {
        @Override
        public ApiCredential createFromParcel(Parcel in) {
            return new ApiCredential(in);
        }

        @Override
        public ApiCredential[] newArray(int size) {
            return new ApiCredential[size];
        }
    };
}
