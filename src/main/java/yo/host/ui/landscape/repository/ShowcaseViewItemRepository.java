/*
 * Turns the shared showcase repository's model into category view items and publishes them through
 * an observable Resource that starts idle. provideCategories copies a successful result out or
 * starts loadMore when idle. loadMore builds a CompositeTask that waits for a running update task,
 * reads the model from the DB, or prepares straight from memory. Prepare tasks run prepareResults
 * and then publish `items` as success. License changes trigger a reload through the listener
 * registered in the constructor, which dispose removes; loadTask holds the running group until a
 * finish listener clears it.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import common.build.BuildFlags;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import lib.core.landscape.server.util.LandscapeServerIds;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.SimpleTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.text.TextUtils;
import rs.lib.mp.util.GeoUtils;
import yo.host.Host;
import yo.host.billing.PurchaseState;
import yo.host.model.AppConfig;
import yo.host.model.AppSettings;
import yo.host.model.options.PremiumOptions;
import yo.host.ui.landscape.repository.category.CategoryProvider;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ServerGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;

/**
 * Provides category view items built from the showcase model.
 */
public final class ShowcaseViewItemRepository implements CategoryProvider {
    /**
     * Shared by every instance; it keeps no state of its own, so one factory serves all groups.
     */
    public static final LandscapeItemFactory factory = new LandscapeItemFactory();
    /**
     * Kept as a field so dispose removes the same listener instance the constructor added.
     */
    private final EventListener<Object> licenseListener;
    /**
     * Non-null while a load group is running; loadMore throws if it is set while the result is not
     * marked loading.
     */
    private CompositeTask loadTask;
    /**
     * Attached with once() to update and load tasks so that onUpdateTaskFinished runs when they
     * end.
     */
    private final EventListener<Event> loadFinishedCallback;
    /**
     * Replaced by prepareResults and published by the prepare task's finish step;
     * onUpdateTaskFinished clears it before a new prepare.
     */
    private List<CategoryViewItem> items;
    /**
     * Cached unlimited-license state; onLicenseChange compares against it so only a real flip
     * reloads.
     */
    private boolean licensed;
    /**
     * Total number of groups on the server.
     */
    private int totalGroupCount;
    private final ObservableValue<Resource<List<CategoryViewItem>>> resultLiveData;

    public ShowcaseViewItemRepository() {
        licenseListener = EventListeners.create(new LicenseChangeListener());
        items = new ArrayList();
        resultLiveData = new ObservableValue<>(Resource.idle());
        Host host = Host.geti();
        // Read before subscribing, so the first license event is compared against the current
        // state rather than a default false.
        licensed = host.getModel().getLicenseManager().isUnlimited();
        Host host2 = Host.geti();
        host2.getModel().getLicenseManager().onChange.add(this.licenseListener);
        final class UpdateTaskFinishedListener extends Lambda implements Function1 {
            UpdateTaskFinishedListener() {
                super(1);
            }

            @Override
            public Object invoke(Object obj) {
                invoke((Event) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(Event event) {
                onUpdateTaskFinished();
            }
        }

        this.loadFinishedCallback = EventListeners.create(new UpdateTaskFinishedListener());
    }

    /**
     * Mutates and returns the given list. Example: five categories become six with a banner at
     * index 1, then size 6 > 3 puts the second banner at index 5, before the last category, for
     * seven items. One category gets only the top banner; an empty list is left unchanged.
     */
    private List<CategoryViewItem> insertAdBanners(List<CategoryViewItem> list) {
        Host host = Host.geti();
        PurchaseState purchaseState = host.getModel().getLicenseManager();
        // No banners when ads may not be shown or the user is ad-free.
        if (!purchaseState.canShowAds() || purchaseState.isAdFree()) {
            return list;
        }
        // The Huawei store build and the ads-disabled build flag also skip banners.
        if (AppConfig.store == AppSettings.Store.HUAWEI || BuildFlags.adsDisabled) {
            return list;
        }
        if (list.size() > 0) {
            list.add(1, createBannerItem("YOUR_AD_UNIT_ID_TOP"));
        }
        if (list.size() > 3) {
            list.add(list.size() - 1, createBannerItem("YOUR_AD_UNIT_ID_BOTTOM"));
        }
        return list;
    }

    private final class LicenseChangeListener extends Lambda implements Function1 {
        LicenseChangeListener() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            onLicenseChanged(obj);
            return Unit.INSTANCE;
        }

        public final void onLicenseChanged(Object obj) {
            onLicenseChange();
        }
    }

    /**
     * Stops license-driven reloads and disposes the observable; the instance is not meant to load
     * again after this.
     */
    public final void dispose() {
        Host host = Host.geti();
        host.getModel().getLicenseManager().onChange.remove(this.licenseListener);
        this.resultLiveData.dispose();
    }

    public final ObservableValue<Resource<List<CategoryViewItem>>> getResultLiveData() {
        return this.resultLiveData;
    }

    /**
     * Creates a category view item from a group model.
     */
    private CategoryViewItem createGroupItem(GroupModel groupModel) {
        String groupId = String.valueOf(groupModel.getGroupId());
        ServerGroupModel serverModel = groupModel.getServerModel();
        LocalGroupModel localModel = groupModel.getLocalModel();
        CategoryViewItem categoryViewItem = new CategoryViewItem(groupId, TextUtils.formatTitle(serverModel.getName()));
        categoryViewItem.isPremium = serverModel.isPremium();
        // Milliseconds elapsed since the group's local timestamp.
        long timestamp = System.currentTimeMillis() - localModel.getTimestamp();
        // a group stays "new" for 14 days
        boolean isNewGroup = timestamp < 1209600000 && localModel.isNew;
        categoryViewItem.isNew = isNewGroup;
        if (isNewGroup) {
            // Age is only recorded for groups that count as new.
            categoryViewItem.age = timestamp;
        }
        List arrayList = new ArrayList();
        boolean allUnlocked = PremiumOptions.isAllUnlocked();
        int size = serverModel.getLandscapes().size();
        for (int i = 0; i < size; i++) {
            ShowcaseLandscapeModel showcaseLandscapeModel = serverModel.getLandscapes().get(i);
            LandscapeViewItem createLandscapeItem = factory.createLandscapeItem(groupId, showcaseLandscapeModel);
            Boolean isPremium = showcaseLandscapeModel.isPremium();
            // a landscape without its own flag inherits the group's premium state
            boolean premium = (isPremium == null && categoryViewItem.isPremium) || (isPremium != null ? isPremium.booleanValue() : false);
            createLandscapeItem.isPremium = premium;
            // The first landscape of each group is never locked, and nothing is locked when all
            // content is unlocked or the license is unlimited.
            if (i == 0 || allUnlocked || this.licensed) {
                createLandscapeItem.isPremium = false;
            }
            String landscapeId = createLandscapeItem.landscapeId;
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
            // A landscape can only be new outside a new group, when its info is known and its
            // timestamp is under 14 days old; otherwise it is false.
            boolean isNewLandscape = (categoryViewItem.isNew || landscapeInfo == null || System.currentTimeMillis() - landscapeInfo.getTimestamp() >= 1209600000) ? false : true;
            createLandscapeItem.isNew = isNewLandscape;
            if (isNewLandscape && landscapeInfo != null) {
                // Within that window the stored info's own new flag decides, so a landscape
                // already seen can be switched back to false.
                createLandscapeItem.isNew = landscapeInfo.isNew();
            }
            arrayList.add(createLandscapeItem);
        }
        categoryViewItem.items = arrayList;
        // Group id "13" marks the category special; the factory marks its landscapes the same way.
        categoryViewItem.isSpecial = Intrinsics.areEqual(groupId, "13");
        return categoryViewItem;
    }

    /**
     * Creates AD banner view item.
     */
    private CategoryViewItem createBannerItem(String adUnitId) {
        // Banner items share the fixed id "banner" and an empty title; only bannerAdUnitId sets
        // them apart.
        CategoryViewItem categoryViewItem = new CategoryViewItem("banner", "");
        categoryViewItem.bannerAdUnitId = adUnitId;
        return categoryViewItem;
    }

    /**
     * Reloads the showcase when the license state changes.
     */
    private final void onLicenseChange() {
        Log2.info("ShowcaseViewItemRepository", "onLicenseChange");
        Host host = Host.geti();
        boolean isLicensed = host.getModel().getLicenseManager().isUnlimited();
        // Reloads only when the unlimited state actually changes, since repeated events with the
        // same state would otherwise restart loading.
        if (isLicensed != this.licensed) {
            this.licensed = isLicensed;
            loadMore();
        }
    }

    private final class LoadTaskCompleteListener extends Lambda implements Function1 {
        LoadTaskCompleteListener() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke((Event) obj);
            return Unit.INSTANCE;
        }

        public final void invoke(Event event) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: loadTask finished");
            loadTask = null;
        }
    }

    /**
     * Loads showcase model from server or database.
     * Result is posted to result live data.
     * The exact way how to load showcase model is hidden by low level implementation
     */
    public final void loadMore() {
        Log2.info("ShowcaseViewItemRepository", "loadMore:");
        GeoUtils.processMessages();
        // A load already marked in progress makes a second call a no-op.
        if (resultLiveData.getValue().isLoading()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: Already loading");
            return;
        }
        if (!(loadTask == null)) {
            throw new IllegalStateException("Task already running".toString());
        }
        // Marked loading before the group is built, so a call made while the group runs returns at
        // the guard above.
        resultLiveData.setValue(Resource.loading());
        CompositeTask group = new CompositeTask();
        LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
        if (repository == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        Task updateTask = repository.getLoadShowcaseTask();
        // Three paths: join a running update task, read the model from the DB when memory has
        // none, or prepare from the in-memory model.
        if (updateTask != null && updateTask.isRunning()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
            if (updateTask != null) {
                // When the update task ends, onUpdateTaskFinished adds a prepare task to this
                // group or publishes an error.
                updateTask.onFinishSignal.once(loadFinishedCallback);
                group.add(updateTask, true, "parallel");
            }
        } else if (!repository.getShowcaseModel().isLoaded()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: loading showcase from DB");
            LandscapeShowcaseRepository.ReadTask readTask = new LandscapeShowcaseRepository.ReadTask(repository);
            final class DbReadListener extends Lambda implements Function1 {

                final class PrepareAfterReadListener extends Lambda implements Function1 {
                    PrepareAfterReadListener() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object obj) {
                        invoke((Event) obj);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Event event) {
                        LoadShowcaseTask task = repository.requestLoadShowcaseTask();
                        group.add(task, false, "successive");
                    }
                }

                DbReadListener() {
                    super(1);
                }

                @Override
                public Object invoke(Object obj) {
                    invoke((Event) obj);
                    return Unit.INSTANCE;
                }

                public final void invoke(Event event) {
                    // A DB result that is not loaded falls back to requesting a fresh load and
                    // waiting on it; a loaded one is published first and then refreshed by a load
                    // task added after the prepare step.
                    ShowcaseModel result = (ShowcaseModel) readTask.getResult();
                    if (result == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    } else if (!result.isLoaded()) {
                        Log2.info("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                        Task requestLoadShowcaseTask = repository.requestLoadShowcaseTask();
                        requestLoadShowcaseTask.onFinishSignal.once(loadFinishedCallback);
                        group.add(requestLoadShowcaseTask, false, "successive");
                    } else {
                        Log2.info("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                        Task prepareTask = createPrepareTask();
                        prepareTask.onFinishSignal.once(EventListeners.create(new PrepareAfterReadListener()));
                        group.add(prepareTask);
                    }
                }
            }

            readTask.onFinishSignal.once(EventListeners.create(new DbReadListener()));
            group.add(readTask, false, "successive");
        } else {
            Log2.info("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
            Task prepareTask = createPrepareTask();
            // After publishing the cached items, CacheLoadHandler adds a fresh load task to the
            // same group.
            prepareTask.onFinishSignal.once(EventListeners.create(new CacheLoadHandler(repository, group)));
            group.add(prepareTask, false, "successive");
        }
        // Clears loadTask once the whole group ends, allowing the next loadMore.
        group.onFinishSignal.once(EventListeners.create(new LoadTaskCompleteListener()));
        // Assigned before start(), so if the group finishes inside start() the completion
        // listener's null is not overwritten by a later assignment.
        loadTask = group;
        group.start();
    }

    /**
     * This listener is called when the update task is finished.
     * A prepare task is created and added to the running load task.
     */
    private void onUpdateTaskFinished() {
        boolean isLoaded = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().isLoaded();
        Log2.info("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=" + isLoaded);
        // A successful update discards the old items and count before they are rebuilt.
        if (isLoaded) {
            this.items.clear();
            this.totalGroupCount = 0;
        }
        if (!isLoaded) {
            this.loadTask = null;
            // A failed update publishes an error with no data and releases the load slot so
            // loadMore can run again.
            this.resultLiveData.setValue(Resource.error(null));
            return;
        }
        Task prepareTask = createPrepareTask();
        final class UpdateTaskCompleteListener extends Lambda implements Function1 {
            UpdateTaskCompleteListener() {
                super(1);
            }

            @Override
            public Object invoke(Object obj) {
                invoke((Event) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(Event event) {
                loadTask = null;
            }
        }

        prepareTask.onFinishSignal.once(EventListeners.create(new UpdateTaskCompleteListener()));
        // The prepare task is only added when a load group is still held; its finish clears
        // loadTask.
        CompositeTask task = this.loadTask;
        if (task != null) {
            task.add(prepareTask, true, "successive");
        }
    }

    /**
     * Gets displayed items from cache and loads more if needed.
     */
    @Override
    public List<CategoryViewItem> provideCategories(List<CategoryViewItem> list) {
        // Appends to the caller's list and returns that same list rather than building a new one.
        Resource<List<CategoryViewItem>> resource = this.resultLiveData.getValue();
        // Only a successful result is copied out, its banners already in place. An idle
        // state starts the first load, and loading or error add nothing.
        if (resource.isSuccess()) {
            List<CategoryViewItem> data = resource.getData();
            if (data != null) {
                for (CategoryViewItem categoryViewItem : data) {
                    list.add(categoryViewItem);
                }
            }
        } else if (resource.isIdle()) {
            loadMore();
        }
        return list;
    }

    /**
     * Transforms showcase model to a list of view items.
     */
    private void prepareResults() {
        GeoUtils.checkNotWorkerThread();
        long currentTimeMillis = System.currentTimeMillis();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        List arrayList = new ArrayList(showcaseModel.getGroups().size());
        int size = showcaseModel.getGroups().size();
        for (int i = 0; i < size; i++) {
            CategoryViewItem createGroupItem = this.createGroupItem(showcaseModel.getGroups().get(i));
            // The server order is stored before sorting so ItemOrderComparator can restore it
            // among items with the same new state.
            createGroupItem.position = i;
            arrayList.add(createGroupItem);
        }
        // Example: groups A, B, C at positions 0 to 2 with only C new sort to C, A, B.
        CollectionsKt.sortWith(arrayList, ItemOrderComparator.INSTANCE);
        // Banners go in after sorting so they land right after the first category and before the
        // last one.
        this.items = insertAdBanners(arrayList);
        this.totalGroupCount = showcaseModel.getGroupCount();
        Log2.debug("ShowcaseViewItemRepository", "prepareResults: finished in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
    }

    /**
     * Saves group into persistence repository.
     */
    public final void saveGroupState(CategoryViewItem categoryViewItem) {
        GroupModel groupModel;
        GeoUtils.processMessages();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        try {
            // Banner items have the id "banner", which does not parse; that case ends in the catch
            // below and nothing is saved.
            int parseInt = Integer.parseInt(categoryViewItem.id);
            Iterator<GroupModel> it = showcaseModel.getGroups().iterator();
            while (true) {
                if (!it.hasNext()) {
                    groupModel = null;
                    break;
                }
                groupModel = it.next();
                // Linear search; the first group with a matching id is used, and if none matches
                // nothing is written.
                if (groupModel.getGroupId() == parseInt) {
                    break;
                }
            }
            GroupModel foundGroup = groupModel;
            if (foundGroup != null) {
                foundGroup.getLocalModel().isNew = categoryViewItem.isNew;
                // Saving copies the item's new flag into the local model, marks the group
                // notified, and writes it asynchronously.
                foundGroup.getLocalModel().isNotified = true;
                YoRepository.INSTANCE.getShowcaseRepository().writeGroupAsync(foundGroup);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private constructor; the only instance is the static factory field.
     */
    public static final class LandscapeItemFactory {
        private LandscapeItemFactory() {
        }

        public final LandscapeViewItem createLandscapeItem(String category, ShowcaseLandscapeModel showcaseLandscapeModel) {
            String serverId = String.valueOf(showcaseLandscapeModel.getId());
            // Both the landscape id and the thumbnail URL come from the server id.
            String landscapeId = LandscapeServerIds.toLandscapeId(serverId);
            LandscapeViewItem landscapeViewItem = new LandscapeViewItem(category, landscapeId);
            landscapeViewItem.serverId = serverId;
            landscapeViewItem.title = showcaseLandscapeModel.getName();
            landscapeViewItem.isSelected = false;
            landscapeViewItem.thumbnailUrl = LandscapeServerIds.toThumbnailUrl(serverId);
            landscapeViewItem.downloads = showcaseLandscapeModel.getDownloads();
            // Matches category "13" ignoring case, unlike the exact match used for groups.
            landscapeViewItem.isSpecial = StringsKt.equals("13", category, true);
            landscapeViewItem.hasNightView = showcaseLandscapeModel.hasView(LandscapeViewInfo.ID_NIGHT);
            return landscapeViewItem;
        }
    }

    /**
     * Creates a task that prepares the view items and publishes them as the result.
     */
    private Task createPrepareTask() {
        // Each call builds a new task: the run step rebuilds `items` from the model, and the
        // finish step publishes whatever `items` holds as success.
        return new SimpleTask() {
            @Override
            protected void doFinish(TaskEvent event) {
                getResultLiveData().setValue(Resource.success(items));
            }

            @Override
            public void doRun() {
                prepareResults();
            }
        };
    }
}
