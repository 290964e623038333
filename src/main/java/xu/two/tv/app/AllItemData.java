/*
 * Parcelable holder for one store entry's thirteen string fields, so entries can travel between
 * components inside an Intent or Bundle. Getters turn a null field into an empty string, and
 * writeToParcel and the Parcel constructor serialize the same fields in one fixed order.
 */
package xu.two.tv.app;

import android.os.Parcel;
import android.os.Parcelable;

public class AllItemData implements Parcelable {
    public String searchkey;
    public String versionName;
    public String packageName;
    public String apkName;
    public String label;
    public String appSize;
    public String imgName;
    public String imgurl;
    /**
     * Held as a string, so any numeric comparison must parse it first.
     */
    public String versionCode;
    public String downloadUrl;
    public String display;
    public String areadisplay;
    public String areasearchkey;

    /**
     * Each getter returns an empty string for null, so callers can concatenate or compare without
     * null checks; the public fields themselves may still be null.
     */
    public String getpackageName() {
        if (packageName == null) {
            return "";
        }
        return packageName;
    }

    public String getapkName() {
        if (apkName == null) {
            return "";
        }
        return apkName;
    }

    public String getlabel() {
        if (label == null) {
            return "";
        }
        return label;
    }

    public String getappSize() {
        if (appSize == null) {
            return "";
        }
        return appSize;
    }

    public String getimgName() {
        if (imgName == null) {
            return "";
        }
        return imgName;
    }

    public String getImgUrl() {
        if (imgurl == null) {
            return "";
        }
        return imgurl;
    }

    public String getVersionCode() {
        if (versionCode == null) {
            return "";
        }
        return versionCode;
    }

    public String getdownloadUrl() {
        if (downloadUrl == null) {
            return "";
        }
        return downloadUrl;
    }

    public String getversionName() {
        if (versionName == null) {
            return "";
        }
        return versionName;
    }

    public String getSearchkey() {
        if (searchkey == null) {
            return "";
        }
        return searchkey;
    }

    public String getDisplay() {
        if (display == null) {
            return "";
        }
        return display;
    }

    public String getAreadisplay() {
        if (areadisplay == null) {
            return "";
        }
        return areadisplay;
    }

    public String getAreasearchkey() {
        if (areasearchkey == null) {
            return "";
        }
        return areasearchkey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; moving or adding a field on one side alone shifts every later value.
        dest.writeString(this.searchkey);
        dest.writeString(this.versionName);
        dest.writeString(this.packageName);
        dest.writeString(this.apkName);
        dest.writeString(this.label);
        dest.writeString(this.appSize);
        dest.writeString(this.imgName);
        dest.writeString(this.imgurl);
        dest.writeString(this.versionCode);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.display);
        dest.writeString(this.areadisplay);
        dest.writeString(this.areasearchkey);
    }

    /**
     * The no-arg constructor leaves every field null, and callers fill the public fields directly.
     */
    public AllItemData() {
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them; readString restores null
     * for any field that was written as null.
     */
    protected AllItemData(Parcel in) {
        this.searchkey = in.readString();
        this.versionName = in.readString();
        this.packageName = in.readString();
        this.apkName = in.readString();
        this.label = in.readString();
        this.appSize = in.readString();
        this.imgName = in.readString();
        this.imgurl = in.readString();
        this.versionCode = in.readString();
        this.downloadUrl = in.readString();
        this.display = in.readString();
        this.areadisplay = in.readString();
        this.areasearchkey = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<AllItemData> CREATOR = new Creator<AllItemData>() {
        @Override
        public AllItemData createFromParcel(Parcel source) {
            return new AllItemData(source);
        }

        @Override
        public AllItemData[] newArray(int size) {
            return new AllItemData[size];
        }
    };
}
