package yo.host.ui.landscape.common.model;

/**
 * State of a list load.
 */
public enum LoadingStatus {
    /**
     * PROGRESS lasts until the load ends in SUCCESS or ERROR.
     */
    PROGRESS, SUCCESS, ERROR
}
