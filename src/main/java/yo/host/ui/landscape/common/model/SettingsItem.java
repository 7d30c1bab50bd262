/*
 * Mutable state of one settings row, set by a constructor or through its public fields.
 */
package yo.host.ui.landscape.common.model;

/**
 * State of one settings row.
 */
public class SettingsItem {
    public boolean enabled;
    /**
     * Stays -1 when the one-argument constructor is used.
     */
    public int id = -1;
    public String title;
    public boolean selected;

    public SettingsItem(boolean enabled) {
        this.enabled = enabled;
    }

    public SettingsItem(boolean enabled, int id, String title) {
        this.enabled = enabled;
        this.id = id;
        this.title = title;
    }
}
