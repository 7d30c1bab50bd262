/*
 * Plays short sounds from the app's assets through an Android SoundPool, with gain that follows a
 * SoundManager's volume. The constructor posts a setup task to the event loop. That task builds
 * the pool with eight streams, attaches the load listener and subscribes to volume changes, and
 * the pool stays null until it runs. Each play request is posted to the same loop, loads the asset
 * on first use, caches it by path and by pool id, and plays it at once or when its load completes.
 * The paused flag and the manager volume decide in applyPlaybackState whether the whole pool is
 * auto-paused or resumed. dispose posts the release of the pool and caches.
 */
package rs.lib.mp.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.file.PathUtil;
import rs.lib.mp.thread.ThreadController;

/**
 * Plays sounds from assets through a SoundPool, following the SoundManager volume.
 */
public final class SoundPlayer {
    /**
     * Shared by every instance. It is raised when a player's pool is built and lowered by each
     * dispose task, and it is changed only inside event-loop tasks.
     */
    private static long activeCount = 0;
    private final SoundManager manager;
    /**
     * Captured at construction. setPaused checks that it runs on this controller's thread, while
     * the other methods check the event loop thread instead.
     */
    private final ThreadController audioContext;
    private SoundPool pool;
    private int streamType;
    /**
     * Keyed by the path after the ".mp3" default is applied, so "click" and "click.mp3" share one
     * entry.
     */
    private final Map<String, SoundEntry> sounds;
    /**
     * Maps SoundPool sample ids back to entries so the load listener can find the sound that a
     * completion belongs to.
     */
    private final SparseArray<SoundEntry> soundsById;
    private boolean paused;
    private boolean resumeOnActive;
    private boolean disposed;
    private final SoundPool.OnLoadCompleteListener loadListener;
    private final EventListener<Object> volumeListener;

    public SoundPlayer(SoundManager manager, int streamType) {

        Intrinsics.checkNotNullParameter(manager, "manager");
        this.manager = manager;
        ThreadController threadController = Platform.getThreadController();
        if (threadController == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.audioContext = threadController;
        // Starts on the music stream and is replaced by the constructor argument below before the
        // pool is built.
        this.streamType = AudioManager.STREAM_MUSIC;
        this.sounds = new HashMap();
        this.soundsById = new SparseArray();
        // Starts unpaused, matching resumeOnActive, so the first setPaused(false) is skipped by
        // the equality check in setPaused.
        this.paused = false;
        this.resumeOnActive = true;
        // Runs on each finished load. Sound ids come from soundsById, so it only finds entries
        // registered by loadSound that dispose has not cleared.
        this.loadListener = new SoundPool.OnLoadCompleteListener() {
            @Override
            public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
                SoundEntry soundEntry = SoundPlayer.this.soundsById.get(sampleId);
                if (soundEntry == null) {
                    Log2.info("sound not found in map, skipped");
                    return;
                }
                // Status 0 is SoundPool's success value. Any other value is logged and stored, and
                // a waiting play is then dropped without playing.
                if (status != 0) {
                    Log2.info("sound load error, path=" + soundEntry.getPath());
                }
                soundEntry.setLoadStatus(status);
                soundEntry.setLoading(false);
                // Several play calls made while loading leave a single pending play. That play
                // uses the volume, pan and loop of the last call, because all calls for a path
                // share one cached entry.
                if (soundEntry.isPendingPlay()) {
                    if (status == 0) {
                        soundEntry.play();
                    }
                    soundEntry.setPendingPlay(false);
                }
            }
        };
        // Reapplies pause or resume to the pool whenever the manager's volume changes. After
        // dispose it does nothing, which covers events that arrive before the release task removes
        // the listener.
        this.volumeListener = new EventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                Platform.getEventLoop().checkThread();
                if (SoundPlayer.this.disposed) {
                    return;
                }
                SoundPlayer.this.applyPlaybackState();
            }
        };
        this.streamType = streamType;
        Platform.getEventLoop().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {

                SoundPlayer.this.getManager().volumeChanged.addListener(SoundPlayer.this.volumeListener);
                // SoundPool.Builder and AudioAttributes exist only from API 21. There the stream
                // type is carried as a legacy stream type, and older versions pass it straight to
                // the constructor below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder builder = new SoundPool.Builder();
                    builder.setMaxStreams(8);
                    AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                    attrBuilder.setLegacyStreamType(streamType);
                    AudioAttributes attributes = attrBuilder.build();
                    builder.setAudioAttributes(attributes);
                    SoundPool soundPool = builder.build();
                    Intrinsics.checkNotNullExpressionValue(soundPool, "builder.build()");
                    SoundPlayer.this.pool = soundPool;
                } else {
                    SoundPlayer.this.pool = new SoundPool(8, streamType, 0);
                }
                SoundPool nativePool = SoundPlayer.this.pool;
                if (nativePool == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("native");
                }
                nativePool.setOnLoadCompleteListener(SoundPlayer.this.loadListener);
                activeCount += 1;
                return Unit.INSTANCE;
            }
        });
    }

    public SoundPlayer(SoundManager manager) {
        this(manager, AudioManager.STREAM_MUSIC);
    }

    public final SoundManager getManager() {
        return this.manager;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * Must be called on the audio thread (checkThread). resumeOnActive takes the opposite of the
     * new paused value on the next loop turn, so pausing sets it false and unpausing sets it true.
     */
    public final void setPaused(boolean value) {
        // Throws when called off the audio thread. dispose calls this method, so it shares that
        // requirement.
        this.audioContext.checkThread();
        if (this.paused == value) {
            return;
        }
        this.paused = value;
        Platform.getEventLoop().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Runs later on the event loop, so it reads the paused value as it is then. Two
                // toggles before the task runs leave both tasks applying the final state.
                SoundPlayer.this.setResumeOnActive(!SoundPlayer.this.isPaused());
                SoundPlayer.this.applyPlaybackState();
                return Unit.INSTANCE;
            }
        });
    }

    public final void setResumeOnActive(boolean value) {
        this.resumeOnActive = value;
    }

    /**
     * Clamps volume to 0..1 and pan to -1..1, then stores them on the cached entry, where they
     * overwrite the settings of any earlier play of the same path. For example, volume 1.7 becomes
     * 1.0 and pan -3 becomes -1. The loop count goes to SoundPool unchanged.
     */
    public final void play(final String path, final float volume, final float pan, final int loop) {
        Intrinsics.checkNotNullParameter(path, "path");
        Platform.getEventLoop().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                SoundEntry sound = SoundPlayer.this.loadSound(path);
                sound.volume = Math.min(1.0f, Math.max(0.0f, volume));
                sound.pan = Math.min(1.0f, Math.max(-1.0f, pan));
                sound.loop = loop;
                sound.play();
                return Unit.INSTANCE;
            }
        });
    }

    private final SoundEntry loadSound(String path) {
        Platform.getEventLoop().checkThread();
        // A path with no extension gets ".mp3", so "ding" is opened as "ding.mp3" under the
        // manager's assets folder.
        String resolvedPath = PathUtil.getExtension(path) == null ? path + ".mp3" : path;
        SoundEntry cached = this.sounds.get(resolvedPath);
        if (cached != null) {
            return cached;
        }
        Context context = ContextHolder.getContext();
        AssetManager assets = context.getAssets();
        AssetFileDescriptor fd = null;
        String assetsPath = resolvedPath;
        try {
            assetsPath = getManager().getAssetsPath() + "/" + resolvedPath;
            fd = assets.openFd(assetsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SoundPool requirePool = requirePool();
        // requirePool throws if the constructor's setup task has not run yet. The returned id is
        // the key that the load listener receives when loading finishes.
        int soundId = requirePool.load(fd, 1);
        // The pool keeps its own copy of the descriptor, so ours is closed once the load is asked.
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SoundEntry soundEntry = new SoundEntry(soundId);
        soundEntry.setPath(assetsPath);
        soundEntry.setLoading(true);
        // cached under the same key that is looked up above
        this.sounds.put(resolvedPath, soundEntry);
        this.soundsById.put(soundId, soundEntry);
        return soundEntry;
    }

    /**
     * Throws rather than returning null. applyPlaybackState and dispose test the pool field first,
     * so they avoid this throw.
     */
    private final SoundPool requirePool() {
        SoundPool soundPool = this.pool;
        if (soundPool == null) {
            Intrinsics.throwUninitializedPropertyAccessException("native");
        }
        return soundPool;
    }

    private final void applyPlaybackState() {
        Platform.getEventLoop().checkThread();
        // Sounds resume only when resumeOnActive is true and the manager volume is above zero;
        // otherwise every stream in the pool is auto-paused. For example, volume 0 keeps the pool
        // paused even after setPaused(false).
        boolean shouldPlay = this.resumeOnActive && this.manager.getVolume() > 0;
        if (this.pool != null) {
            if (shouldPlay) {
                requirePool().autoResume();
            } else {
                requirePool().autoPause();
            }
        }
    }

    public final void dispose() {
        // The flag is set at once so that play() and volumeListener stop immediately, before the
        // release task runs.
        this.disposed = true;
        // Unless the player is already paused, this posts a task that sets resumeOnActive false
        // and auto-pauses the pool, and that task is posted before the release task below.
        setPaused(true);
        Platform.getEventLoop().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                activeCount += -1;
                if (SoundPlayer.this.pool != null) {
                    SoundPool nativePool = SoundPlayer.this.requirePool();
                    nativePool.setOnLoadCompleteListener(null);
                    nativePool.release();
                }
                // Once these are cleared, any completion that still arrives finds no entry and is
                // skipped by the load listener.
                SoundPlayer.this.soundsById.clear();
                SoundPlayer.this.sounds.clear();
                SoundPlayer.this.getManager().volumeChanged.removeListener(SoundPlayer.this.volumeListener);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Holds one loaded sample plus the playback settings last requested for it. priority and rate
     * are never changed after construction, so every play uses priority 0 and rate 1.0.
     */
    private final class SoundEntry {
        private int loadStatus;
        private boolean loading;
        public int loop;
        public float pan;
        private boolean pendingPlay;
        private int priority;
        private float rate;
        private int soundId;
        private String path;
        public float volume;
        /**
         * loadStatus stays -1 until the load listener stores the pool's status.
         */
        public SoundEntry(int soundId) {
            this.volume = 1.0f;
            this.rate = 1.0f;
            this.loadStatus = -1;
            this.soundId = -1;
            this.soundId = soundId;
        }

        public final String getPath() {
            return this.path;
        }

        public final boolean isPendingPlay() {
            return this.pendingPlay;
        }

        public final void setLoading(boolean loading) {
            this.loading = loading;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        public final void setPendingPlay(boolean pendingPlay) {
            this.pendingPlay = pendingPlay;
        }

        public final void setLoadStatus(int loadStatus) {
            this.loadStatus = loadStatus;
        }

        /**
         * Called from play and from the load listener, which both run on the event loop; the check
         * enforces this.
         */
        public final void play() {
            Platform.getEventLoop().checkThread();
            if (SoundPlayer.this.disposed) {
                return;
            }
            // Only the music stream follows the manager volume. Other stream types play at full gain.
            float volGain = SoundPlayer.this.streamType == AudioManager.STREAM_MUSIC ? SoundPlayer.this.getManager().getVolume() : 1.0f;
            // With zero gain it returns before recording a pending play, so a sound requested
            // while muted is not played after its load completes either.
            if (volGain == 0.0f) {
                return;
            }
            // The play is deferred because the sample is still loading; the load listener plays it
            // if the load succeeds.
            if (this.loading) {
                this.pendingPlay = true;
                return;
            }
            // Pan splits the volume linearly between the channels. For example, pan 0.5 with
            // volume 0.8 and gain 1 gives left 0.2 and right 0.6, while pan 0 gives 0.4 on each
            // side.
            float leftVolume = Math.max(0.0f, ((1.0f - this.pan) / 2.0f) * this.volume) * volGain;
            float rightVolume = Math.max(0.0f, ((1.0f + this.pan) / 2.0f) * this.volume) * volGain;
            SoundPlayer.this.requirePool().play(this.soundId, leftVolume, rightVolume, this.priority, this.loop, this.rate);
        }
    }
}
