package lib.android.ui;

/**
 * Type of the controller a BaseActivity is parameterised with.
 */
public class ActivityController {
}
