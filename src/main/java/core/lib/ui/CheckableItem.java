package core.lib.ui;

/**
 * A settings row: id, title and the summary shown under it.
 */
public class CheckableItem {
    public final String id;
    public final String title;
    public CharSequence summary;

    public CheckableItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
