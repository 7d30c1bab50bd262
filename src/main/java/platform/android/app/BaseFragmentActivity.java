/*
 * onCreate runs create at once when the init task is finished; otherwise it adds a one-shot
 * listener on the task's finish signal, which onDestroy removes again. create skips a finishing or
 * destroyed activity, calls doCreate with the bundle kept from onCreate, and then adds the
 * fragment. Back presses go first to that fragment when it is a BaseFragment.
 */
package platform.android.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

/**
 * AppCompat activity that, once the host's init task has finished, builds its views in doCreate and
 * puts its one fragment (made by doCreateFragment) into the container view.
 */
public abstract class BaseFragmentActivity<F extends Fragment> extends AppCompatActivity {
    private final Task initTask;
    private final int containerId;
    private Bundle savedState;

    public BaseFragmentActivity(Task initTask, int containerId) {
        this.initTask = initTask;
        this.containerId = containerId;
    }

    private final EventListener<Object> onInitFinish = e -> create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if (initTask.isFinished()) {
            create();
        } else {
            initTask.onFinishSignal.addListenerOnce((EventListener) onInitFinish);
        }
    }

    private void create() {
        if (isFinishing() || isDestroyed()) return;
        doCreate(savedState);
        // A fragment restored from saved state is already in the container, so a new one is added
        // only when none is there. commitNow puts it in place before create returns.
        if (getSupportFragmentManager().findFragmentById(containerId) == null) {
            getSupportFragmentManager().beginTransaction().add(containerId, doCreateFragment(savedState)).commitNow();
        }
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    protected abstract F doCreateFragment(Bundle savedInstanceState);

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).doBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        initTask.onFinishSignal.removeListener((EventListener) onInitFinish);
        super.onDestroy();
    }
}
