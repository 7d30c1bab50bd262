/*
 * Records when landscape files may expire. A caller passes a file path with either a keep-for
 * duration or an absolute time, and the time is formatted as a GMT string. An InsertTask, started
 * once per call, then writes the path and that string through the app database's appdata DAO. The
 * write happens when the task runs, so it may not have happened yet when the calling method
 * returns.
 */
package yo.lib.model.appdata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log2;
import rs.lib.mp.task.Task;
import rs.lib.mp.time.TimeUtil;

import data.common.shared.app.database.AppHolder;

/**
 * Makes records of landscape files usage.
 */
public final class AppdataRepository {
    public static final Companion Companion = new Companion(null);
    /**
     * 604800000 ms is 7 days (7 × 24 × 3600 × 1000); the field is public and not final, so other
     * code can change it.
     */
    public static long TEXTURE_EXPIRATION_AGE_MS = 604800000;
    public static long LANDSCAPE_EXPIRATION_AGE_MS = 604800000;

    /**
     * Updates file usage expiration date.
     * @param filePath file path
     * @param age how long to keep the file
     */
    public final void markFileUsage(String filePath, long age) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        // The stored expiration is an absolute time: with age = 604800000 the file expires seven
        // days after now.
        setFileExpirationGmt(filePath, TimeUtil.nowMillis() + age);
    }

    public final void setFileExpirationGmt(String filePath, long gmt) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Log2.log("AppdataRepository.setFileExpirationGmt(), filePath=" + filePath + ", gmt=" + TimeUtil.formatGmt(gmt));
        String gmtString = TimeUtil.formatGmt(gmt);
        // A null formatted time aborts before any task starts, so nothing is written.
        if (gmtString == null) {
            throw new IllegalStateException("gmtString is null");
        }
        new InsertTask(filePath, gmtString).start();
    }

    private static final class InsertTask extends Task {
        private final String expirationGmt;
        private final String filePath;

        public InsertTask(String filePath, String expirationGmt) {
            super();
            Intrinsics.checkNotNullParameter(filePath, "filePath");
            Intrinsics.checkNotNullParameter(expirationGmt, "expirationGmt");
            this.filePath = filePath;
            this.expirationGmt = expirationGmt;
        }

        @Override
        public void doRun() {
            AppHolder.INSTANCE.getDatabase().getAppdataDao().insert(this.filePath, this.expirationGmt);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
