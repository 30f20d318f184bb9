package com.ixvovo.timeclock.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.UUID;

public class InjectionRule implements Parcelable {

    private final UUID uuid;
    private final String url;
    private final String head;
    private final String body;
    private final boolean isIgnoreXFrame;

    public InjectionRule(String url, String head, String body) {
        uuid = UUID.randomUUID();
        this.url = url;
        this.head = head;
        this.body = body;
        this.isIgnoreXFrame = false;
    }

    public InjectionRule(String url, boolean isIgnoreXFrame) {
        uuid = UUID.randomUUID();
        this.url = url;
        this.head = null;
        this.body = null;
        this.isIgnoreXFrame = isIgnoreXFrame;
    }

    public String getUrl() {
        return url;
    }

    public String getHead() {
        return head;
    }

    public String getBody() {
        return body;
    }

    public boolean isIgnoreXFrame() {
        return isIgnoreXFrame;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Host: %s\tIsXFrame: %s\tHead: %s\tBody: %s", url, isIgnoreXFrame, head, body);
    }

    @Override
    public boolean equals(Object obj) {
        return !(obj == null || !(obj instanceof InjectionRule)) && obj.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        return uuid.hashCode() + url.hashCode() + (head != null ? head.hashCode() : 0) + (body != null ? body.hashCode() : 0);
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
        dest.writeString(uuid.toString());
        dest.writeString(url);
        dest.writeString(head);
        dest.writeString(body);
        dest.writeByte(isIgnoreXFrame ? (byte) 1 : (byte) 0);
    }

    private InjectionRule(Parcel in) {
        uuid = UUID.fromString(in.readString());
        url = in.readString();
        head = in.readString();
        body = in.readString();
        isIgnoreXFrame = in.readByte() != 0;
    }

    public static final Parcelable.Creator<InjectionRule> CREATOR = new Parcelable.Creator<InjectionRule>() {
        @Override
        public InjectionRule createFromParcel(Parcel in) {
            return new InjectionRule(in);
        }

        @Override
        public InjectionRule[] newArray(int size) {
            return new InjectionRule[size];
        }
    };
}
