/*
 * Holds the state of the search filter row so FilterViewHolder.setItem can restore it on each
 * bind: the spinner index, visibility flags for the row's sections, flag drawable ids with their
 * texts, the city text, two gender checks and two language ids. setItem copies these values into
 * the views, and its city TextWatcher writes typed text back through setTv_city. By default every
 * section is visible and both genders are checked, while the flags, texts and languages are unset.
 */
package velrotra.bigdream.com.velrotra.Search.Adapter;

public class Filter {
    /**
     * Selected spinner index; setItem selects it in the spinner only when it differs from the
     * spinner's current index.
     */
    private int spinner_state = 0;
    private boolean ll_all = true;
    private boolean ll_nationality = true;
    private boolean ll_country = true;
    private boolean ll_city = true;
    /**
     * Drawable resource id, where 0 means none; setItem then leaves the flag image and the
     * matching text untouched.
     */
    private int iv_flag_nationality = 0;
    private int iv_flag_country = 0;
    private String tv_nationality = "";
    private String tv_country = "";
    private String tv_city = "";
    /**
     * Boxed, but setItem unboxes both into setChecked, so neither may be set to null.
     */
    private Boolean rb_male = true;
    private Boolean rb_female = true;
    /**
     * -1 means no language is chosen; setItem only shows a language when the id is above 0, so 0
     * is also treated as unset.
     */
    private int speakingLanguage = -1;
    private int learningLanguage = -1;



    public int getSpinner_state() {
        return spinner_state;
    }

    public void setSpinner_state(int spinner_state) {
        this.spinner_state = spinner_state;
    }

    public boolean isLl_all() {
        return ll_all;
    }

    public void setLl_all(boolean ll_all) {
        this.ll_all = ll_all;
    }

    public boolean isLl_nationality() {
        return ll_nationality;
    }

    public void setLl_nationality(boolean ll_nationality) {
        this.ll_nationality = ll_nationality;
    }

    public boolean isLl_country() {
        return ll_country;
    }

    public void setLl_country(boolean ll_country) {
        this.ll_country = ll_country;
    }

    public boolean isLl_city() {
        return ll_city;
    }

    public void setLl_city(boolean ll_city) {
        this.ll_city = ll_city;
    }

    public int getIv_flag_nationality() {
        return iv_flag_nationality;
    }

    public void setIv_flag_nationality(int iv_flag_nationality) {
        this.iv_flag_nationality = iv_flag_nationality;
    }

    public int getIv_flag_country() {
        return iv_flag_country;
    }

    public void setIv_flag_country(int iv_flag_country) {
        this.iv_flag_country = iv_flag_country;
    }

    public String getTv_nationality() {
        return tv_nationality;
    }

    public void setTv_nationality(String tv_nationality) {
        this.tv_nationality = tv_nationality;
    }

    public String getTv_country() {
        return tv_country;
    }

    public void setTv_country(String tv_country) {
        this.tv_country = tv_country;
    }

    public Boolean getRb_male() {
        return rb_male;
    }

    public void setRb_male(Boolean rb_male) {
        this.rb_male = rb_male;
    }

    public Boolean getRb_female() {
        return rb_female;
    }

    public void setRb_female(Boolean rb_female) {
        this.rb_female = rb_female;
    }

    public String getTv_city() {
        return tv_city;
    }

    public void setTv_city(String tv_city) {
        this.tv_city = tv_city;
    }

    public int getSpeakingLanguage() {
        return speakingLanguage;
    }

    public void setSpeakingLanguage(int speakingLanguage) {
        this.speakingLanguage = speakingLanguage;
    }

    public int getLearningLanguage() {
        return learningLanguage;
    }

    public void setLearningLanguage(int learningLanguage) {
        this.learningLanguage = learningLanguage;
    }
}
