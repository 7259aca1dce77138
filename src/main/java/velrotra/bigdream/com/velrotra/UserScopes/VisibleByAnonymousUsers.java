/*
 * Holds the profile fields any visitor may see and works out an age from the stored birth time.
 * Every field except photos has only a getter. The two language getters return a new empty list
 * when the field is null, so callers can loop over the result without a null check.
 */
package velrotra.bigdream.com.velrotra.UserScopes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VisibleByAnonymousUsers {

    private String nick;
    private String country;
    private String city;
    private String profileimage;
    private String description;
    private String nationality;
    private String nationality_isocode;
    private List<Integer> languages_spoken;
    private List<Integer> languages_learning;
    private boolean female;
    private long dob;
    private List<String> photos;

    public String getNick() {
        return nick;
    }

    public String getCountry() {
        return country;
    }

    /**
     * A null field gives a fresh list each call, so anything added to that list is not kept in
     * this object.
     */
    public List<Integer> getLanguages_spoken() {
        return languages_spoken != null ? languages_spoken : new ArrayList<>();
    }

    public List<Integer> getLanguages_learning() {
        return languages_learning != null ? languages_learning : new ArrayList<>();
    }

    public String getCity() {
        return city;
    }

    public String getDescription() {
        return description;
    }

    public String getProfileimage() {
        return profileimage;
    }

    public boolean isFemale() {
        return female;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationality_isocode() {
        return nationality_isocode;
    }

    public long getDob() {
        return dob;
    }

    /**
     * Unlike the language getters, this returns null when no photos were set.
     */
    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    /**
     * An unset dob of 0 returns 0, so the result alone can't tell an unset birth time from a
     * newborn.
     */
    public int getAge() {
        int age = 0;
        if (getDob() != 0L) {
            // Both calendars use the default time zone, so the year and day read from dob, a
            // millisecond timestamp, depend on where the code runs.
            Calendar born = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            born.setTimeInMillis(getDob());
            // Plain difference of calendar years, which the check below lowers by one when needed.
            age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // Birthday not yet reached this year: born on 19 July 1990, today 29 May 2024,
            // gives 34 - 1 = 33. Month and day, not day of year, so leap years shift nothing.
            if(now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }
        return age;
    }

}
