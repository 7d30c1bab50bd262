/*
 * Keeps one in-memory showcase model and persists it to the app database. requestLoadShowcaseTask
 * hands out a single LoadShowcaseTask at a time, tracked in a field that a finish callback clears.
 * ReadTask loads the stored showcase and group rows in one transaction and applies them to the
 * model on the main thread. WriteTask snapshots the model when constructed and replaces all stored
 * rows in one transaction, while writeGroupAsync adds a single group row. ReadTask replaces the
 * model field when stored JSON fails to deserialize.
 */
package yo.lib.model.landscape;

import com.squareup.sqldelight.Transacter;
import com.squareup.sqldelight.TransactionWithoutReturn;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import core.app.task.AsyncTask;
import common.app.util.Assert;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlinx.serialization.SerializationException;

import data.common.shared.app.database.AppHolder;
import data.entity.GroupDao;
import data.entity.ShowcaseDao;
import data.entity.ShowcaseEntity;
import data.entity.ShowcaseGroupEntity;

import rs.lib.mp.Log;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.util.GeoUtils;
import rs.lib.mp.worker.BackgroundTask;

import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.mp.model.server.YoServer;

/**
 At this moment we operate with one showcase model.
 The storage is database.
 */
public final class LandscapeShowcaseRepository {
    private static final String LOG_TAG = "LandscapeShowcaseRepository";
    /** A setting beside the weather server's address: the showcase is served there. */
    public static String SHOWCASE_URL = YoServer.getUrl() + "showcase";
    /**
     * Non-null only while a load started by requestLoadShowcaseTask has not finished;
     * onLoadTaskFinished sets it back to null.
     */
    private LoadShowcaseTask loadShowcaseTask;
    /**
     * ReadTask can replace this with a fresh model when stored data cannot be deserialized, so a
     * reference taken before a read may no longer be the repository's model afterwards.
     */
    private ShowcaseModel showcaseModel = new ShowcaseModel();
    private final Task.FinishCallback onLoadTaskFinished = new Task.FinishCallback() {
        @Override // rs.lib.mp.task.Task.FinishCallback
        public void onFinish(TaskEvent e) {
            Intrinsics.checkNotNullParameter(e, "event");
            LandscapeShowcaseRepository.this.loadShowcaseTask = null;
        }
    };

    public final LoadShowcaseTask getLoadShowcaseTask() {
        return this.loadShowcaseTask;
    }

    public final ShowcaseModel getShowcaseModel() {
        return this.showcaseModel;
    }

    /**
     * Returns existing running task, or creates a new one.
     */
    public final LoadShowcaseTask requestLoadShowcaseTask() {
        GeoUtils.processMessages();
        AppLog.log(LOG_TAG, "requestShowcaseTask()");
        // A stored task that is not running means the finish callback has not cleared the field;
        // this is treated as an illegal state rather than starting a second load.
        LoadShowcaseTask task = this.loadShowcaseTask;
        if (task != null) {
            if (task.isRunning()) {
                return task;
            }
            throw new IllegalStateException("RequestShowcaseTask is not running unexpectedly".toString());
        }
        LoadShowcaseTask newTask = new LoadShowcaseTask(this);
        this.loadShowcaseTask = newTask;
        // The callback is set before start so that even a task that finishes at once clears the
        // field; otherwise the next request would hit the exception above.
        newTask.onFinishCallback = this.onLoadTaskFinished;
        newTask.start();
        return newTask;
    }

    public final void writeAsync() {
        GeoUtils.processMessages();
        // In debug runs the assertion stops an empty save; otherwise it is logged and the write proceeds.
        Assert.check(!this.showcaseModel.getGroups().isEmpty(), "Showcase with NO groups is going to be saved");
        if (this.showcaseModel.getGroups().isEmpty()) {
            Log.logException(new IllegalStateException("Showcase with NO groups is going to be saved"));
        }
        // The WriteTask constructor copies the model into entities here, on the calling thread, so
        // later changes to the model do not reach this write.
        new WriteTask().start();
    }

    public final void writeGroupAsync(final GroupModel groupModel) {
        Intrinsics.checkNotNullParameter(groupModel, "group");
        GeoUtils.processMessages();
        new BackgroundTask<Object>() {
            @Override
            protected void doRun() {
                AppLog.log(LandscapeShowcaseRepository.LOG_TAG, "writeGroupAsync: doRun");
                // Only the group's local model is stored as JSON, keyed by group id and the
                // showcase id read when the task runs, not when writeGroupAsync was called; other
                // rows are not touched, unlike WriteTask, which rewrites everything.
                String json = JsonUtil.toJsonString(groupModel.getLocalModel().toJson());
                AppHolder.INSTANCE.getDatabase().getGroupDao().insert(groupModel.getGroupId(), LandscapeShowcaseRepository.this.getShowcaseModel().getId(), "", json);
            }
        }.start();
    }

    public static final class ReadTask extends AsyncTask<ShowcaseModel> {
        private final LandscapeShowcaseRepository host;

        public ReadTask(LandscapeShowcaseRepository host) {
            super();
            Intrinsics.checkNotNullParameter(host, "host");
            this.host = host;
        }

        public final LandscapeShowcaseRepository getHost() {
            return this.host;
        }

        @Override
        protected void doRun() {
            // Ref holders let the anonymous transaction and main-thread callbacks assign and later
            // read these values, since captured locals must be effectively final.
            final Ref.ObjectRef showcaseEntity = new Ref.ObjectRef<>();
            showcaseEntity.element = null;
            final Ref.ObjectRef groupEntities = new Ref.ObjectRef<>();
            groupEntities.element = null;
            AppHolder.INSTANCE.getDatabase().transaction(false, new Function1<TransactionWithoutReturn, Unit>() {
                @Override
                public Unit invoke(TransactionWithoutReturn transaction) {
                    Intrinsics.checkNotNullParameter(transaction, "$receiver");
                    AppHolder appHolder = AppHolder.INSTANCE;
                    List<ShowcaseEntity> showcaseEntities = appHolder.getDatabase().getShowcaseDao().selectAll().executeAsList();
                    // Only the first showcase row is used, and groups are read only when a
                    // showcase row exists, so with an empty table both holders stay null.
                    if (!showcaseEntities.isEmpty()) {
                        showcaseEntity.element = showcaseEntities.get(0);
                        groupEntities.element = appHolder.getDatabase().getGroupDao().selectAll().executeAsList();
                    }
                    return Unit.INSTANCE;
                }
            });
            // The read entities are applied to the model on the main thread
            Platform.getMainThread().post(new Function0<Unit>() {
                @Override // kotlin.jvm.functions.Function0
                public Unit invoke() {
                    invokeInternal();
                    return Unit.INSTANCE;
                }

                public final void invokeInternal() {
                    // With no stored showcase, the model is left as it is and still returned as
                    // the result.
                    if (((ShowcaseEntity) showcaseEntity.element) != null) {
                        try {
                            ShowcaseModel showcaseModel = ReadTask.this.getHost().getShowcaseModel();
                            ShowcaseEntity entity = (ShowcaseEntity) showcaseEntity.element;
                            if (entity == null) {
                                throw new IllegalStateException("Required value was null.".toString());
                            }
                            List groups = (List) groupEntities.element;
                            if (groups == null) {
                                throw new IllegalStateException("Required value was null.".toString());
                            }
                            showcaseModel.read(entity, groups);
                        } catch (SerializationException e) {
                            Log.logException(e);
                            Log2.error(e);
                            Log2.info(LandscapeShowcaseRepository.LOG_TAG, "doRun: resetting current model");
                            // On bad stored JSON the host's model becomes a fresh ShowcaseModel,
                            // so the result set below is that new model rather than the one being
                            // read into.
                            ReadTask.this.getHost().showcaseModel = new ShowcaseModel();
                        }
                    }
                    // The result is set inside the posted block, so ReadTask's result exists only
                    // after the main thread has run it.
                    ReadTask.this.setResult(ReadTask.this.getHost().getShowcaseModel());
                }
            });
        }
    }

    public final class WriteTask extends BackgroundTask<Object> {
        final List<ShowcaseGroupEntity> groupEntities;
        final ShowcaseEntity showcaseEntity;

        public WriteTask() {

            // Construct the showcase entity
            long id = getShowcaseModel().getId();
            // The timestamp must format to a GMT string; otherwise construction throws, and
            // writeAsync fails before any write starts.
            String formatGmt = TimeUtil.formatGmt(getShowcaseModel().getTimestamp());
            if (formatGmt != null) {
                // The fourth column is always written as 0, and the group count is copied from the
                // model rather than counted from the group rows.
                this.showcaseEntity = new ShowcaseEntity(id, formatGmt, getShowcaseModel().getGroupCount(), 0L, getShowcaseModel().getVersionCheckTimestamp(), getShowcaseModel().getServerJsonString());

                // Construct group entities
                this.groupEntities = new ArrayList();
                for (GroupModel it : getShowcaseModel().getGroups()) {
                    // Each group row gets id 0 and an empty third field; only the group's local
                    // model goes into the JSON.
                    this.groupEntities.add(new ShowcaseGroupEntity(0L, it.getGroupId(), getShowcaseModel().getId(), "", JsonUtil.toJsonString(it.getLocalModel().toJson())));
                }
            } else {
                throw new IllegalStateException("Required value was null.".toString());
            }

        }

        @Override
        protected void doRun() {
            AppHolder.INSTANCE.getDatabase().transaction(false, new Function1<TransactionWithoutReturn, Unit>() {
                @Override
                public Unit invoke(TransactionWithoutReturn transaction) {
                    Intrinsics.checkNotNullParameter(transaction, "$receiver");
                    AppHolder appHolder = AppHolder.INSTANCE;
                    ShowcaseDao showcaseDao = appHolder.getDatabase().getShowcaseDao();
                    GroupDao groupDao = appHolder.getDatabase().getGroupDao();
                    // Deleting both tables and reinserting inside one transaction makes the
                    // replacement all-or-nothing, so a failure does not leave the tables empty or
                    // half written.
                    showcaseDao.deleteAll();
                    groupDao.deleteAll();
                    // The rows come from the snapshot taken in the constructor, not from the live
                    // model.
                    ShowcaseEntity showcaseEntity = WriteTask.this.showcaseEntity;
                    showcaseDao.insert(showcaseEntity.getId(), showcaseEntity.getTimestamp(), showcaseEntity.getGroupCount(), 0L, showcaseEntity.getVersionCheckTimestamp(), showcaseEntity.getServerJson());
                    for (ShowcaseGroupEntity entity : WriteTask.this.groupEntities) {
                        groupDao.insert(entity.getGroupId(), entity.getShowcaseId(), "", entity.getJson());
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }
}
