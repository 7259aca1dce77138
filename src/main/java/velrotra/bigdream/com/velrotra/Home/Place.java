/*
 * Holds one city entry for the home list: its name and country, optional coordinates, a photo
 * reference, a selection flag and a counted number of users. Coordinates stay null when the
 * two-argument constructor is used. The Double wrappers let a stored entry lack them.
 */
package velrotra.bigdream.com.velrotra.Home;

/**
 * A city shown on the home list and kept with Gson in the user's PRIVATE placeList. userNumber
 * stays -1 until the users there have been counted.
 */
public class Place {

    private String city;
    private String country;
    private Double latitude;
    private Double longitude;
    private String photo;
    private boolean selected;
    /**
     * This value is read as the marker for "not yet counted", so a real count of zero stays
     * distinct from it.
     */
    private int userNumber = -1;

    public Place(String city, String country) {
        this.city = city;
        this.country = country;
    }

    public Place(String city, String country, Double latitude, Double longitude) {
        // Reuses the two-field constructor, so selected starts false and userNumber starts at -1
        // here as well.
        this(city, country);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }
}
