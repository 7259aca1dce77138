/*
 * Carries a last-connection time as a long that stays 0 until setLastConnection is called.
 */
package velrotra.bigdream.com.velrotra.UserScopes;

public class VisibleByRegisteredUsers {

    private long lastConnection, lastAlarm;

    public long getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(long lastConnection) {
        this.lastConnection = lastConnection;

    }


}
