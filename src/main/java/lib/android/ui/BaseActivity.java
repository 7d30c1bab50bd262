/*
 * onCreate either runs create at once or waits on the init task's finish signal, and onDestroy
 * removes that pending listener again. create passes the bundle kept from onCreate to doCreate and
 * marks the activity ready. onDestroy calls doDestroy only when doCreate ran, so a subclass tears
 * down only what it built.
 */
package lib.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

/**
 * AppCompat activity that builds its views in doCreate once the host's init task has finished.
 */
public abstract class BaseActivity<T extends ActivityController> extends AppCompatActivity {
    private final Task initTask;
    private final int themeResId;
    private boolean isReady;
    private Bundle savedState;

    public BaseActivity(Task initTask) {
        this.initTask = initTask;
        this.themeResId = 0;
    }

    public BaseActivity(int themeResId) {
        this.initTask = null;
        this.themeResId = themeResId;
    }

    private final EventListener<Object> onInitFinish = e -> create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero means the init-task constructor, which sets no theme. Otherwise the theme is set
        // before super.onCreate, so the views built afterwards take it.
        if (themeResId != 0) setTheme(themeResId);
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if (initTask == null || initTask.isFinished()) {
            create();
        } else {
            initTask.onFinishSignal.addListenerOnce((EventListener) onInitFinish);
        }
    }

    private void create() {
        // The init task may finish after the activity is closing or destroyed. Then doCreate is
        // skipped and isReady stays false.
        if (isFinishing() || isDestroyed()) return;
        isReady = true;
        doCreate(savedState);
    }

    public boolean isReady() {
        return isReady;
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    protected void doDestroy() {
    }

    @Override
    protected void onDestroy() {
        if (initTask != null) initTask.onFinishSignal.removeListener((EventListener) onInitFinish);
        if (isReady) doDestroy();
        super.onDestroy();
    }
}
