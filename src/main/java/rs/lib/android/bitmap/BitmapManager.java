/*
 * Keeps a reference-counted registry of textures, keyed by a file path or by "res:" plus a
 * resource id. Each entry holds a request count, the loaded texture and any load task in flight.
 * Callers first register interest with requestPath or requestResource. A load task then reports
 * itself through onLoadTaskStart and hands its result to onLoadTaskFinish, which stores it for the
 * getters. Each release call lowers the count; at zero the entry is removed, its texture released
 * and a running task cancelled. The map is static shared state, and every method that touches it
 * first calls Platform.get().checkThread().
 */
package rs.lib.android.bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;

public final class BitmapManager {
    public static final BitmapManager INSTANCE = new BitmapManager();
    /**
     * Gates the extra Log2.debug output in the request, release and load callbacks.
     */
    private static boolean debugLogging = false;
    /**
     * Entries by key; LinkedHashMap keeps first-request order, which is the order describeItems
     * lists them in.
     */
    private static final Map<String, Item> items = new LinkedHashMap<>();

    private BitmapManager() {
    }

    public final boolean isDebugLogging() {
        return debugLogging;
    }

    /**
     * Returns null for an unknown key, or while no texture has been stored yet. A stored texture
     * that is already released throws IllegalStateException, after the key is added to the logger
     * context.
     */
    public final TextureBase getBitmapByResource(int resourceId) {
        Platform.get().checkThread();
        String key = keyForResource(resourceId);
        Item item = items.get(key);
        if (item != null) {
            TextureBase bitmap = item.getBitmap();
            if (bitmap != null && bitmap.isReleased()) {
                Log.logger.addContext("key", key);
                throw new IllegalStateException("bitmap released");
            }
            return item.getBitmap();
        }
        return null;
    }

    /**
     * Same lookup by path key, returning the stored texture or null, with no released check.
     */
    public final TextureBase getBitmapByPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        Platform.get().checkThread();
        Item item = items.get(path);
        if (item != null) {
            return item.getBitmap();
        }
        return null;
    }

    /**
     * Returns the task attached by onLoadTaskStart, or null when there is no entry or no task is
     * attached.
     */
    public final BitmapLoadTask getTaskByResource(int resourceId) {
        Platform.get().checkThread();
        Item item = items.get(keyForResource(resourceId));
        if (item != null) {
            return item.getTask();
        }
        return null;
    }

    public final BitmapLoadTask getTaskByPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        Platform.get().checkThread();
        Item item = items.get(path);
        if (item != null) {
            return item.getTask();
        }
        return null;
    }

    public final void releaseResource(int resourceId) {
        Platform.get().checkThread();
        releaseByKey(keyForResource(resourceId));
    }

    public final void releasePath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        Platform.get().checkThread();
        releaseByKey(path);
    }

    /**
     * Undoes one request; an unknown key or a count already below 1 only logs a warning. For
     * example, two requests and then two releases take the count from 2 to 1, which frees nothing,
     * then from 1 to 0, which releases the texture and drops the entry.
     */
    private final void releaseByKey(String key) {
        Platform.get().checkThread();
        Item item = items.get(key);
        if (item == null) {
            Log2.warn("item is null, key=" + key);
            return;
        }
        int n = item.getRequestCount();
        if (n < 1) {
            Log2.warn("BitmapManager.releaseBitmap(), unexpected requestCount=" + n + ", key=" + key);
            return;
        }
        item.setRequestCount(n - 1);
        final TextureBase bitmap = item.getBitmap();
        final BitmapLoadTask task = item.getTask();
        if (debugLogging) {
            Log2.debug("releaseBitmap(), key=" + key + ", counter=" + item.getRequestCount() + ", item.task=" + task + ", item.bitmap=" + bitmap);
        }
        if (item.getRequestCount() == 0) {
            if (task != null) {
                Log2.debug("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=" + key);
                // The cancel runs later from the platform queue and checks isRunning at that
                // point, so a task that has finished by then is left alone.
                Platform.get().post(new Function0<Unit>() {
                    @Override // kotlin.jvm.functions.Function0
                    public Unit invoke() {
                        invoke_2();
                        return Unit.INSTANCE;
                    }

                    public final void invoke_2() {
                        Log2.debug("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + task.isRunning());
                        if (task.isRunning()) {
                            task.cancel();
                        }
                    }
                });
            }
            if (bitmap != null) {
                // Frees the texture data under this key; the item's field is then cleared so the
                // entry never holds a released texture.
                bitmap.release(key);
                if (debugLogging) {
                    // The size estimate assumes 4 bytes per pixel with integer division: 1000x1000
                    // shows 4 MB, while 400x400 (640,000 bytes) shows 0.
                    Log2.debug("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + ((((bitmap.width * bitmap.height) * 4) / 1000) / 1000) + " MB, key=" + key);
                }
                item.setBitmap(null);
            }
            // The entry goes even if a load is still pending; when that task finishes,
            // onLoadTaskFinish finds no entry and releases its result.
            items.remove(key);
        }
    }

    /**
     * Adds one request for the path, creating an entry with count 0 first, so the first call
     * leaves the count at 1; no loading starts here.
     */
    public final void requestPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        Platform.get().checkThread();
        Map<String, Item> map = items;
        Item item = map.get(path);
        if (item == null) {
            item = new Item();
            map.put(path, item);
        }
        item.setRequestCount(item.getRequestCount() + 1);
        if (debugLogging) {
            Log2.debug("requestBitmap(), path=" + path + ", counter=" + item.getRequestCount());
        }
    }

    /**
     * Builds the map key for a resource id; for example, 42 becomes "res:42".
     */
    public static final String keyForResource(int resourceId) {
        return "res:" + resourceId;
    }

    /**
     * Same counting as requestPath, under the key from keyForResource.
     */
    public final void requestResource(int resourceId) {
        Platform.get().checkThread();
        String key = keyForResource(resourceId);
        Map<String, Item> map = items;
        Item item = map.get(key);
        if (item == null) {
            item = new Item();
            map.put(key, item);
        }
        item.setRequestCount(item.getRequestCount() + 1);
        if (debugLogging) {
            Log2.debug("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.getRequestCount());
        }
    }

    /**
     * Attaches a starting task to its entry so releaseByKey can cancel it. The key must already
     * have been requested, otherwise IllegalStateException is thrown.
     */
    public final void onLoadTaskStart(BitmapLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "task");
        Platform.get().checkThread();
        String key = task.getKey();
        if (debugLogging) {
            Log2.debug("BitmapManager.onLoadTaskStart(), key=" + key);
        }
        Item item = items.get(key);
        if (item != null) {
            item.setTask(task);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Cancelled tasks leave the entry untouched, a failed task is dropped from it so that a later
     * request loads again; a successful result is stored, or released if nobody still wants it.
     */
    public final void onLoadTaskFinish(BitmapLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "task");
        Platform.get().checkThread();
        String key = task.getKey();
        if (debugLogging) {
            Log2.debug("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled());
        }
        Map<String, Item> map = items;
        Item item = map.get(key);
        TextureBase bitmap = task.getBitmap();
        // An errored task is detached only if the entry still points at it, so a newer task for
        // the same key stays attached.
        if (task.getError() != null && item != null && item.getTask() == task) {
            item.setTask(null);
        }
        // Only a result that is neither cancelled nor errored goes further.
        if (!task.isCancelled() && task.getError() == null) {
            // A success without a texture is reported to the logger and otherwise ignored.
            if (bitmap == null) {
                Log.logger.addContext("key", key);
                Log.logger.capture(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
                return;
            } else if (bitmap.isReleased()) {
                Log.logger.addContext("key", key);
                throw new IllegalStateException("bitmap is released");
            } else if (item == null) {
                bitmap.release(key);
                return;
            } else {
                item.setTask(null);
                if (item.getRequestCount() == 0) {
                    bitmap.release(key);
                    if (debugLogging) {
                        TextureBase bitmapOrig = item.getBitmap();
                        if (bitmapOrig != null) {
                            Log2.debug("bitmap released " + bitmapOrig.width + "x" + bitmapOrig.height + ", " + ((((bitmapOrig.width * bitmapOrig.height) * 4) / 1000) / 1000) + " MB, key=" + key);
                        } else {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                    }
                    map.remove(key);
                    return;
                }
                // Kept on the entry so the getters return it until the count reaches zero.
                item.setBitmap(bitmap);
            }
        }
    }

    /**
     * True while any entry exists, including entries still loading or holding no texture.
     */
    public static final boolean hasBitmaps() {
        Platform.get().checkThread();
        return !items.isEmpty();
    }

    /**
     * Lists every entry as key and count, for example "res:42(2) /a.png(1) ", with a trailing
     * space.
     */
    public static final String describeItems() {
        Platform.get().checkThread();
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            String key = entry.getKey();
            Item item = entry.getValue();
            s.append(key + "(" + item.getRequestCount() + ") ");
        }
        String stringBuilder = s.toString();
        Intrinsics.checkNotNullExpressionValue(stringBuilder, "s.toString()");
        return stringBuilder;
    }

    /**
     * One registry entry: the texture is null until a load succeeds, and the task is set from
     * onLoadTaskStart until a load succeeds or fails.
     */
    private static final class Item {
        private TextureBase bitmap;
        private int requestCount;
        private BitmapLoadTask task;

        public final TextureBase getBitmap() {
            return this.bitmap;
        }

        public final void setBitmap(TextureBase textureBase) {
            this.bitmap = textureBase;
        }

        public final int getRequestCount() {
            return this.requestCount;
        }

        public final void setRequestCount(int i) {
            this.requestCount = i;
        }

        public final BitmapLoadTask getTask() {
            return this.task;
        }

        public final void setTask(BitmapLoadTask bitmapLoadTask) {
            this.task = bitmapLoadTask;
        }
    }
}
