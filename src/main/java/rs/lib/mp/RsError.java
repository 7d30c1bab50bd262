package rs.lib.mp;

/**
 * An error that a task finishes with: an id, a message for the user and details.
 */
public class RsError extends Throwable {
    private final String id;
    /**
     * The id is fixed at creation; details may be set later.
     */
    private String details;

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        super(message);
        this.id = id;
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        // Puts the id and details next to the message so logs show all three.
        return "RsError(id=" + id + ", message=" + getMessage() + ", details=" + details + ")";
    }
}
