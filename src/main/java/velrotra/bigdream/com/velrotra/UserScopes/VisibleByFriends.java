/*
 * An empty class with no fields or methods.
 */
package velrotra.bigdream.com.velrotra.UserScopes;

public class VisibleByFriends {

}
