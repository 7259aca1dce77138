package velrotra.bigdream.com.velrotra.Messages.Adapter;

/**
 * One chat message of a thread, kept with Gson inside Storage. tipo 1 was sent by me, 2 was
 * received. subtipo 3 is text, 4 an image (message holds the file id, or the local uri while
 * sending), 5 a voice clip of duration seconds. millis above 0 is the send time, 0 means sending
 * and -1 a failed send.
 */
public class Conversation {

    private String message;
    private String name;
    private String userID;
    private long millis;
    private int tipo;
    private int subtipo;
    private long duration;

    public Conversation(String message, String name, String userID, long millis, int tipo, int subtipo) {
        this.message = message;
        this.name = name;
        this.userID = userID;
        this.millis = millis;
        this.tipo = tipo;
        this.subtipo = subtipo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public String getUserID() {
        return userID;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public int getTipo() {
        return tipo;
    }

    public int getSubtipo() {
        return subtipo;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
