/*
 * Shared string names for backend collections and user record fields, grouped by prefix into
 * public, registered, private and push keys, plus a languages table. Keeping them here means
 * readers and writers of a user record use identical keys, as UploadPhotoHelper does for the
 * public image and photos fields.
 */
package velrotra.bigdream.com.velrotra;

public class Constants {
    /**
     * Declared with no entries, so any code that walks this array sees zero languages.
     */
    public static final language[] languages = {

    };
    public static final String collection_users = "users";
    public static final String collection_chats = "chats";
    public static final String collection_users_conversations = "conversations";

    /**
     * A non-static inner class, so each instance is tied to an enclosing Constants object and has
     * to be created through one, as in outer.new language(name, code).
     */
    public class language{
        String language;
        int code;

        public language(String language, int code) {
            this.language = language;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getLanguage() {
            return language;
        }
    }

    /**
     * Keys inside a user's PUBLIC scope; UploadPhotoHelper writes public_image on a profile upload
     * and public_photos on an album upload.
     */
    public static final String public_sex_female = "female";
    public static final String public_nick  = "nick";
    public static final String public_image  = "profileimage";
    public static final String public_description  = "description";
    public static final String public_photos = "photos";
    public static final String public_spoke_languages  = "languages_spoken";
    public static final String public_learning_languages  = "languages_learning";
    public static final String public_email  = "email";
    public static final String public_country  = "country";
    public static final String public_city  = "city";
    public static final String public_dob  = "dob";
    public static final String public_nationality_isocode = "nationality_isocode";
    public static final String public_nationality  = "nationality";

    public static final String registered_lastConnection  = "lastConnection";
    public static final String registered_lastAlarm = "lastAlarm";

    public static final String private_placeList  = "placeList";
    public static final String private_latitude  = "latitude";
    public static final String private_longitude  = "longitude";
    public static final String private_visible  = "visible";
    /**
     * Holds the same string as public_email, so the two differ only in which scope they are used
     * with.
     */
    public static final String private_email  = "email";
    public static final String private_backupTime  = "backupTime";
    public static final String private_backupUrl  = "backupUrl";
    public static final String private_following  = "following";
    public static final String private_blockedList  = "blockedList";

    /**
     * push_type and push_reciver hold the same string, so they name one and the same key in a push
     * payload.
     */
    public static final String push_user  = "custom";
    public static final String push_type  = "pushreceiver";
    public static final String push_reciver  = "pushreceiver";
    public static final String push_userID  = "userID";
    public static final String push_duration  = "duration";

}
