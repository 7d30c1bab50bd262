/*
 * Loads every row of the appdata table into a list in the background; getEntities is filled only
 * once doRun has run, and each run appends to the same list.
 */
package yo.lib.model.appdata;

import java.util.ArrayList;
import java.util.List;

import core.app.task.AsyncTask;

import data.common.shared.app.database.AppHolder;
import data.entity.AppdataEntity;

public final class LoadAppdataFileEntities extends AsyncTask<Object> {
    private final List<AppdataEntity> entities = new ArrayList<>();

    public final List<AppdataEntity> getEntities() {
        return this.entities;
    }

    @Override
    protected void doRun() {
        for (AppdataEntity entity : AppHolder.INSTANCE.getDatabase().getAppdataDao().selectAll().executeAsList()) {
            this.entities.add(entity);
        }
    }
}
