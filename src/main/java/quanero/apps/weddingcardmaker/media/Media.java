/*
 * A Parcelable holder for an id, a name and one Uri string, used to pass an item between
 * components. Three accessor pairs read and write the same field, so setPath changes what getUri
 * and getUrl return. Fields are plain and mutable, and writeToParcel and the Parcel constructor
 * must stay in the same order.
 */
package quanero.apps.weddingcardmaker.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved card or video of the app: its MediaStore id, display name and content Uri string.
 * Callers name the Uri string "uri", "path" or "url"; it is one field.
 */
public class Media implements Parcelable {

    private Long id;
    private String name;
    private String uri;

    public Media() {
    }

    protected Media(Parcel in) {
        // A leading flag byte records whether id is null: 0 means null and no long follows,
        // otherwise a long follows. Then come name and uri, in that order.
        id = in.readByte() == 0 ? null : in.readLong();
        name = in.readString();
        uri = in.readString();
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPath() {
        return uri;
    }

    public void setPath(String path) {
        this.uri = path;
    }

    public String getUrl() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the Parcel constructor exactly; changing the order here without changing it
        // there shifts every field that is read.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeString(uri);
    }
}
