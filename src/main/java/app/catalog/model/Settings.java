/*
 * Holds a group of settings: display flags, a token, locale and cursor strings, a list of home
 * sections, rules and two JSON objects. No value here changes in response to another; the dirty
 * flag, for example, changes only through setDirty.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Settings {
    /**
     * visible and animated start true, while locked, debug and dirty start false, and enabled
     * takes the primitive default of false.
     */
    private boolean visible = true;
    private boolean locked = false;
    private boolean enabled;
    private boolean debug = false;
    private boolean animated = true;
    private boolean dirty = false;
    /**
     * The three strings start empty rather than null, so callers can compare them without a null
     * check unless a setter stores null.
     */
    private String token = "";
    private String locale = "";
    private String cursor = "";
    private List<HomeSection> entries = new ArrayList<>();
    /**
     * extras, rules and config stay null until set, unlike entries, which starts as an empty list.
     */
    private JSONObject extras = null;
    private List<Rule> rules;
    private JSONObject config;

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public String getCursor() {
        return cursor;
    }

    public List<HomeSection> getEntries() {
        return entries;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDirty(boolean b) {
        this.dirty = b;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setEntries(List<HomeSection> entries) {
        this.entries = entries;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLocale() {
        return locale;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getToken() {
        return token;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
