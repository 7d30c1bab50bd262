/*
 * Loads the showcase as a chain of child tasks, each added from the previous child's finish
 * callback. It first reads the stored showcase. If the model is not loaded, it downloads the full
 * showcase; if it is loaded but the version check has timed out or is forced, it downloads only
 * the version and fetches the full showcase when the version differs. A successful download or a
 * confirmed version updates the model's version check time and marks it for saving. doFinish then
 * writes the model and releases a static guard that lets one instance run at a time.
 */
package yo.lib.model.landscape;

import com.google.android.gms.common.util.IOUtils;

import java.io.InputStream;

import rs.lib.mp.ContextHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.Log2;
import rs.lib.mp.MockFlags;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.util.GeoUtils;

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseVersionModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;

/**
 Reads the stored showcase, then runs showcase or version download depending on the stored state of the landscape list.
 */
public final class LoadShowcaseTask extends CompositeTask {
    public static final String LOG_TAG = "CheckShowcaseVersionTask";
    /**
     * Shared by all instances: set in doInit and cleared in doFinish, so starting a second
     * instance before the first finishes throws.
     */
    private static boolean ourAssertIsRunning = false;
    public static final Companion Companion = new Companion(null);
    public static int ourInstallVersionCode;
    public static int ourShowcaseIntroductionVersionCode;
    private boolean forceVersionCheck;
    /**
     * Set by afterDownload and by a matching version; when it is false, doFinish writes nothing,
     * as after a failed or cancelled download or when no check was due.
     */
    private boolean isSaveRequired;
    private boolean isUsingMockShowcase;
    /**
     * Used only for the final save; the model itself is read and updated through YoRepository's
     * showcase repository.
     */
    private final LandscapeShowcaseRepository repository;

    public LoadShowcaseTask(LandscapeShowcaseRepository repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    private final void afterDownload(ShowcaseResponseWrapper wrapper) {
        GeoUtils.processMessages();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        // Both the raw JSON text and the parsed server model are passed, and the check time is
        // reset to now, just as after a matching version.
        showcaseModel.updateWithServerJson(wrapper.getJson(), wrapper.getServerShowcase());
        showcaseModel.setVersionCheckTimestamp(System.currentTimeMillis());
        this.isSaveRequired = true;
    }

    private final void afterRead() {
        GeoUtils.processMessages();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        // Three outcomes: not loaded leads to a full download; loaded and timed out or forced
        // leads to a version check; otherwise no child is added and nothing is saved.
        if (!showcaseModel.isLoaded()) {
            download();
        } else if (showcaseModel.isVersionCheckTimedOut() || this.forceVersionCheck) {
            downloadVersion();
        }
    }

    private final void afterVersionDownload(String version) {
        GeoUtils.processMessages();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        Log2.info(LOG_TAG, "afterVersionDownload: server=" + version + ", local=" + showcaseModel.getServerModel().getVersionTimestamp());
        // Null-safe string comparison: a server version different from the stored one, including a
        // stored null, triggers a full download; only an equal version refreshes the check time
        // and requests a save.
        if (!Intrinsics.areEqual(version, showcaseModel.getServerModel().getVersionTimestamp())) {
            downloadNewVersion();
            return;
        }
        showcaseModel.setVersionCheckTimestamp(System.currentTimeMillis());
        this.isSaveRequired = true;
    }

    private final JsonElement buildMockJsonShowcase() {
        return JsonUtil.parseJson(buildMockStringShowcase());
    }

    private final ShowcaseResponseWrapper buildMockShowcase() {
        try {
            JsonElement jsonElement = buildMockJsonShowcase();
            ServerShowcaseModel serverShowcase = ServerShowcaseModel.Companion.fromJson(jsonElement);
            String json = buildMockStringShowcase();
            return new ShowcaseResponseWrapper(json, serverShowcase);
        } catch (Exception e) {
            return null;
        }
    }

    private final String buildMockStringShowcase() {
        // try-with-resources closes the asset stream on every path; the asset is decoded as UTF-8.
        try (InputStream stream = ContextHolder.getContext().getAssets().open("showcase/showcase.json")) {
            Intrinsics.checkNotNullExpressionValue(stream, "context.assets.open(\"showcase/showcase.json\")");
            byte[] bytes = IOUtils.toByteArray(stream);
            Intrinsics.checkNotNullExpressionValue(bytes, "bytes");
            return new String(bytes, Charsets.UTF_8);
        } catch (Throwable throwable) {
            // rethrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw rethrow(throwable);
        }
    }

    private final Task createShowcaseDownloadTask() {
        final JsonDownloadTask task = new JsonDownloadTask(Companion.buildShowcaseUrl(), true);
        task.onFinishCallback = new Task.FinishCallback() {
            @Override // rs.lib.mp.task.Task.FinishCallback
            public void onFinish(TaskEvent event) {
                boolean failed;
                Intrinsics.checkNotNullParameter(event, "event");
                // A cancelled download ends silently, with no error and no model change.
                if (task.isCancelled()) {
                    return;
                }
                // When both mock switches are on, the downloaded result is ignored and the bundled
                // asset is used instead.
                if (isUsingMockShowcase && MockFlags.enabled) {
                    ShowcaseResponseWrapper wrapper = buildMockShowcase();
                    if (wrapper != null) {
                        afterDownload(wrapper);
                        return;
                    }
                    return;
                }
                JsonElement json = task.getJson();
                // A download error and a missing parsed body both count as failure, which calls
                // errorFinish on this composite task with showcaseDownloadError.
                if (task.getError() != null || json == null) {
                    failed = true;
                } else {
                    failed = false;
                }
                Log2.info(LOG_TAG, "showcaseDownload: success=" + (!failed));
                if (failed) {
                    errorFinish(new RsError("showcaseDownloadError", Translator.translate("Error")));
                    return;
                }
                ServerShowcaseModel.Companion companion = ServerShowcaseModel.Companion;
                if (json != null) {
                    ServerShowcaseModel serverShowcase = companion.fromJson(json);
                    // The original response text is also required because the model keeps the raw
                    // JSON; a missing text throws.
                    String sourceText = task.getSourceText();
                    if (sourceText != null) {
                        afterDownload(new ShowcaseResponseWrapper(sourceText, serverShowcase));
                        return;
                    } else {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                } else {
                    throw new IllegalStateException("Required value was null.".toString());
                }
            }
        };
        return task;
    }

    private final void download() {
        GeoUtils.processMessages();
        add(createShowcaseDownloadTask());
    }

    private final void downloadNewVersion() {
        GeoUtils.processMessages();
        // Same download as download(), differing only in the second argument passed to add.
        add(createShowcaseDownloadTask(), false);
    }

    private final void downloadVersion() {
        Log2.info(LOG_TAG, "downloadVersion");
        GeoUtils.processMessages();
        String url = Companion.buildCheckVersionUrl();
        final JsonDownloadTask task = new JsonDownloadTask(url);
        task.onFinishCallback = new Task.FinishCallback() {
            @Override // rs.lib.mp.task.Task.FinishCallback
            public void onFinish(TaskEvent event) {
                boolean failed;
                Intrinsics.checkNotNullParameter(event, "event");
                if (task.isCancelled()) {
                    return;
                }
                if (isUsingMockShowcase && MockFlags.enabled) {
                    // In mock mode the version is taken from the bundled full showcase asset,
                    // parsed with the version model.
                    String versionTimestamp = ServerShowcaseVersionModel.Companion.fromJson(buildMockJsonShowcase()).getVersionTimestamp();
                    if (versionTimestamp != null) {
                        afterVersionDownload(versionTimestamp);
                        return;
                    } else {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                } else {
                    JsonElement json = task.getJson();
                    if (task.getError() != null || json == null) {
                        failed = true;
                    } else {
                        failed = false;
                    }
                    Log2.info(LOG_TAG, "downloadVersion: success=" + (!failed));
                    if (failed) {
                        errorFinish(new RsError("versionUpdateError", Translator.translate("Error")));
                        return;
                    }
                    ServerShowcaseVersionModel.Companion companion = ServerShowcaseVersionModel.Companion;
                    if (json != null) {
                        // A response without a version timestamp throws instead of failing the
                        // task through errorFinish.
                        String versionTimestamp = companion.fromJson(json).getVersionTimestamp();
                        if (versionTimestamp != null) {
                            afterVersionDownload(versionTimestamp);
                        } else {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                    } else {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                }
            }
        };
        add(task, true);
    }

    final void read() {
        // The read targets YoRepository's showcase repository, and its finish callback drives the
        // next step through afterRead; StartShowcaseReadCallback also calls this method.
        LandscapeShowcaseRepository.ReadTask readTask = new LandscapeShowcaseRepository.ReadTask(YoRepository.INSTANCE.getShowcaseRepository());
        readTask.onFinishCallback = new Task.FinishCallback() {
            @Override // rs.lib.mp.task.Task.FinishCallback
            public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                LoadShowcaseTask.this.afterRead();
            }
        };
        add(readTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // The guard is cleared before saving, so a new load may start while the write started
        // below is still pending.
        ourAssertIsRunning = false;
        if (this.isSaveRequired) {
            this.repository.writeAsync();
        }
        super.doFinish(e);
    }

    @Override
    protected void doInit() {
        GeoUtils.processMessages();
        Log2.info(LOG_TAG, "RequestShowcaseTask.doInit(): forced=" + this.forceVersionCheck);
        // Only the first concurrent instance proceeds; doInit of any other instance before
        // doFinish has run throws.
        if (!ourAssertIsRunning) {
            ourAssertIsRunning = true;
            read();
            return;
        }
        throw new IllegalStateException("Already running".toString());
    }

    public final boolean getForceVersionCheck() {
        return this.forceVersionCheck;
    }

    /**
     * Must be set before start to take effect, since it is read in doInit's log and in afterRead.
     */
    public final void setForceVersionCheck(boolean value) {
        this.forceVersionCheck = value;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final String buildCheckVersionUrl() {
            // Appends a query flag to the showcase URL, so a base ending in showcase becomes
            // showcase?version_only=true.
            String str = new StringBuilder(LandscapeShowcaseRepository.SHOWCASE_URL).append("?version_only=true").toString();
            Intrinsics.checkNotNullExpressionValue(str, "StringBuilder(LandscapeS…              .toString()");
            return str;
        }

        public final String buildShowcaseUrl() {
            // The full showcase URL is the base URL unchanged.
            String str = new StringBuilder(LandscapeShowcaseRepository.SHOWCASE_URL).toString();
            Intrinsics.checkNotNullExpressionValue(str, "StringBuilder(LandscapeS…              .toString()");
            return str;
        }
    }
}
