package com.ixvovo.timeclock.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvovo.timeclock.common.Const;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPage implements Parcelable {

    private static final String TAG = WebPage.class.getSimpleName();

    private final Uri uri;
    private boolean isViewPortEnabled = false;
    private boolean isShowAction = true;
    private String title;
    private boolean isLeft = false;
    private boolean isIgnoreXFrame = false;
    private ArrayList<InjectionRule> injectionRuleList = new ArrayList<>();

    private WebPage(Parcel parcel) {
        this.uri = parcel.readParcelable(Uri.class.getClassLoader());
        this.isViewPortEnabled = parcel.readByte() != 0;
        this.isShowAction = parcel.readByte() != 0;
        this.title = parcel.readString();
        this.isLeft = parcel.readByte() != 0;
        this.isIgnoreXFrame = parcel.readByte() != 0;
        Bundle b = parcel.readParcelable(Bundle.class.getClassLoader());
        b.setClassLoader(InjectionRule.class.getClassLoader());
        this.injectionRuleList = b.getParcelableArrayList(Const.Extra.InjectionRules);
    }

    public WebPage(String url) {
        this.uri = Uri.parse(url);
        title = null;
    }

    public WebPage(String url, String jsonWebPage) {
        this.uri = Uri.parse(url);
        if (jsonWebPage != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonWebPage);
                if (!jsonObject.isNull("viewPort")) this.isViewPortEnabled = jsonObject.getBoolean("viewPort");
                if (!jsonObject.isNull("isAction")) this.isShowAction = jsonObject.getBoolean("isAction");
                if (!jsonObject.isNull("title")) this.title = jsonObject.getString("title");
                if (!jsonObject.isNull("leftOrRight")) this.isLeft = jsonObject.getBoolean("leftOrRight");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isViewPortEnabled() {
        return isViewPortEnabled;
    }

    public boolean isShowAction() {
        return isShowAction;
    }


    public String getTitle() {
        return title;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isIgnoreXFrame() {
        return isIgnoreXFrame;
    }

    public void setIgnoreXFrame(boolean isIgnoreXFrame) {
        this.isIgnoreXFrame = isIgnoreXFrame;
    }

    public void addInjectionRule(InjectionRule injectionRule) {
        if (injectionRuleList.contains(injectionRule)) {
            return;
        }
        injectionRuleList.add(injectionRule);
    }

    public List<InjectionRule> getInjectionRules() {
        return injectionRuleList;
    }

    public boolean isHome() {
        return uri.toString().equals("home");
    }

    public static WebPage parse(String webPage) {
        return new WebPage(webPage);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WebPage && hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return "Url: " + uri.toString() + ", Title: " + title + ", IsLeft: " + isLeft + ", IsViewPort: " + isViewPortEnabled;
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
        dest.writeParcelable(uri, flags);
        dest.writeByte(isViewPortEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(isShowAction ? (byte) 1 : (byte) 0);
        dest.writeString(title);
        dest.writeByte(isLeft ? (byte) 1 : (byte) 0);
        dest.writeByte(isIgnoreXFrame ? (byte) 1 : (byte) 0);
        Bundle b = new Bundle();
        b.putParcelableArrayList(Const.Extra.InjectionRules, injectionRuleList);
        dest.writeParcelable(b, flags);
    }

    public static final Parcelable.Creator<WebPage> CREATOR = new Parcelable.Creator<WebPage>() {
        @Override
        public WebPage createFromParcel(Parcel in) {
            return new WebPage(in);
        }

        @Override
        public WebPage[] newArray(int size) {
            return new WebPage[size];
        }
    };
}
