/*
 * Carries one thread partner between screens as a Parcelable; nick and id are fixed at
 * construction, while the picture and the sex have setters. writeToParcel and the Parcel
 * constructor must keep the same field order (nick, id, photo_url, female), or the values are read
 * back into the wrong fields.
 */
package velrotra.bigdream.com.velrotra.StorageHelper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The other user of a message thread as kept in Storage: nick, account name (id), picture id or
 * URL and sex. Passed between screens as a Parcelable.
 */
public class BUser implements Parcelable {

    private String nick;
    private String id;
    private String photo_url;
    private boolean female;

    public BUser(String nick, String id, String photo_url, boolean female) {
        this.nick = nick;
        this.id = id;
        this.photo_url = photo_url;
        this.female = female;
    }

    protected BUser(Parcel in) {
        nick = in.readString();
        id = in.readString();
        photo_url = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes 1 or 0.
        female = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild a BUser from a Parcel, for example when it arrives as an
     * intent extra.
     */
    public static final Creator<BUser> CREATOR = new Creator<BUser>() {
        @Override
        public BUser createFromParcel(Parcel in) {
            return new BUser(in);
        }

        @Override
        public BUser[] newArray(int size) {
            return new BUser[size];
        }
    };

    public String getNick() {
        return nick;
    }

    public String getId() {
        return id;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public boolean isFemale() {
        return female;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nick);
        dest.writeString(id);
        dest.writeString(photo_url);
        dest.writeByte((byte) (female ? 1 : 0));
    }
}
