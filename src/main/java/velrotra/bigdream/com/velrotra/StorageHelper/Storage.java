/*
 * Holds the saved list of message threads and serializes itself with Gson.
 */
package velrotra.bigdream.com.velrotra.StorageHelper;

import com.google.gson.Gson;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Storage {

    List<Message> messages;

    public List<Message> getMessages() {

        if (messages == null) {
            // Gson leaves this field null when the JSON has no messages key, as with "{}", so the
            // first call supplies an empty list and callers never get null.
            messages = new CopyOnWriteArrayList<Message>();
        }

        return messages;
    }

    public void setMessages(List<Message> messages) {
        if (messages == null) {
            this.messages = new CopyOnWriteArrayList<>();
        } else {
            this.messages = messages;
        }
    }

    public String toJson() {

        return new Gson().toJson(this);

    }

}
