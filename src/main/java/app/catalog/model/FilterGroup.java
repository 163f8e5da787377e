/*
 * Represents one filter group with a key, a label and its options; each nested option carries its
 * own key, label, a count and a selected flag. The option list stays null until setOptions
 * supplies one.
 */
package app.catalog.model;

import java.util.List;

public class FilterGroup {
    private String key;
    private String label;
    /**
     * Null until setOptions, so callers of getOptions must handle null.
     */
    private List<FilterOption> options;

    public static class FilterOption {
        private String key;
        private String label;
        private int count;

        public String getLabel() {
            return label;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Starts false, so options are unselected until setSelected marks them.
         */
        private boolean selected = false;

        public boolean isSelected() {
            return selected;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public void setOptions(List<FilterOption> options) {
        this.options = options;
    }

    public String getKey() {
        return key;
    }

    public List<FilterOption> getOptions() {
        return options;
    }

    public String getLabel() {
        return label;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCollapsible(boolean b) {

    }
}
