/*
 * Groups one user with their conversation entries and an unread count for one row of the message
 * list.
 */
package velrotra.bigdream.com.velrotra.Messages.Adapter;

import velrotra.bigdream.com.velrotra.StorageHelper.BUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Message {
    private BUser user;
    private List<Conversation> conversations;
    private int newMessages;


    public Message(BUser user, List<Conversation> conversations) {
        this.user = user;
        this.conversations = conversations;
    }

    public BUser getUser() {
        return user;
    }

    public void setUser(BUser user) {
        this.user = user;
    }

    /**
     * Never returns null: a missing list, including a null passed to the constructor, is replaced
     * on first access by an empty CopyOnWriteArrayList.
     */
    public List<Conversation> getConversations() {
        if (conversations == null)
            conversations = new CopyOnWriteArrayList<>();
        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {
        if (conversations == null)
            this.conversations = new CopyOnWriteArrayList<>();
        else
            this.conversations = conversations;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }
}
