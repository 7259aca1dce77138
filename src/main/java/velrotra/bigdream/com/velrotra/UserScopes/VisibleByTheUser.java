/*
 * Holds account data meant for the user alone: name, email, places, coordinates, blocked and
 * followed lists, visibility and backup details. The getters for the following, place and blocked
 * lists return a new empty list for null. The boxed Double, Boolean and Long getters can return
 * null.
 */
package velrotra.bigdream.com.velrotra.UserScopes;

import velrotra.bigdream.com.velrotra.Home.Place;

import java.util.ArrayList;
import java.util.List;

public class VisibleByTheUser {

    private String name;
    private String email;
    private List<Place> placeList;
    /**
     * Boxed, so an unset coordinate is null, and unboxing it throws NullPointerException.
     */
    private Double longitude;
    private Double latitude;
    private List<String> blockedList;
    private List<String> following;
    private Boolean visible;
    private String backupUrl;
    private Long backupTime;
    /**
     * A primitive, so it defaults to 0, whereas backupTime can be null.
     */
    private long profilePictureUpdated;

    public List<String> getFollowing() {
        return following != null ? following : new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }


    public List<Place> getPlaceList() {
        return placeList == null ? new ArrayList<>() : placeList;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }


    public List<String> getBlockedList() {
        return blockedList == null ? new ArrayList<>() : blockedList ;
    }

    public void setBlockedList(List<String> blockedList) {
        this.blockedList = blockedList;
    }

    public long getProfilePictureUpdated() {
        return profilePictureUpdated;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public Long getBackupTime() {
        return backupTime;
    }

    /**
     * Using this directly in a condition throws NullPointerException when the value is unset.
     */
    public Boolean getVisible() {
        return visible;
    }


}
