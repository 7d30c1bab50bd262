/*
 * Callback that ignores the event it receives and asks the stored showcase repository for a load
 * task, then adds it to the stored composite task. The repository and the group are fixed when the
 * handler is built, so each firing adds a new task to the same group.
 */
package yo.host.ui.landscape.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.event.Event;
import rs.lib.mp.task.CompositeTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LoadShowcaseTask;

final class CacheLoadHandler extends Lambda implements Function1 {
    final CompositeTask group;
    final LandscapeShowcaseRepository repository;

    CacheLoadHandler(LandscapeShowcaseRepository landscapeShowcaseRepository, CompositeTask group) {
        super(1);
        this.repository = landscapeShowcaseRepository;
        this.group = group;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Event) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Event event) {
        LoadShowcaseTask requestLoadShowcaseTask = this.repository.requestLoadShowcaseTask();
        // The "successive" mode and false flag match those loadMore uses when it adds its own DB
        // read and prepare steps to the group.
        this.group.add(requestLoadShowcaseTask, false, "successive");
    }
}
