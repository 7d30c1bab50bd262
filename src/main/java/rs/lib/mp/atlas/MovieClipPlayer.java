/*
 * Plays a MovieClip over a 1-based frame range by driving it from its own Ticker; the clip's own
 * playback is stopped. Each tick reads the clip's current frame, steps one frame forward or
 * backward, wraps or stops at the range ends, and moves the clip there with gotoFrame. The
 * Listener is told when a tick reaches or leaves the end of the range in the playing direction.
 * The constructor does not start the ticker; setPaused(false) does. dispose detaches the tick,
 * stops the ticker and disposes the clip.
 */
package rs.lib.mp.atlas;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.Ticker;

public final class MovieClipPlayer {
    private final MovieClip movieClip;

    public MovieClipPlayer(MovieClip movieClip) {
        this.movieClip = movieClip;
        this.myIsForward = true;
        this.myStartFrame = -1;
        this.myEndFrame = -1;
        // The default range is the whole clip, 1 through its frame count, with looping off until
        // setLoop is called.
        this.myStartFrame = 1;
        this.myEndFrame = movieClip.getFrameCount();
        // The clip's own playback is stopped; from here on only the ticker moves it.
        movieClip.stop();

        // A Kotlin-style function reference to tick, routed through the static forwardTick because
        // tick is private.
        final class TickFunction extends FunctionReferenceImpl implements Function1 {
            TickFunction(MovieClipPlayer player) {
                super(1, player, MovieClipPlayer.class, "tick", "tick(Lrs/lib/mp/event/Event;)V", 0);
            }

            @Override
            public Object invoke(Object event) {
                this.invoke((Event) event);
                return Unit.INSTANCE;
            }

            public final void invoke(Event p1) {
                MovieClipPlayer.forwardTick((MovieClipPlayer) this.receiver, p1);
            }
        }

        // 33.333332 truncates to 33 ms, about 30 ticks a second.
        this.ticker = new Ticker((long) 33.333332f);
        this.ticker.signal.addFunction((Function1) (new TickFunction(this)));
    }

    private String name;
    private boolean myHoldLastFrame;
    private boolean myIsForward;
    private boolean myLoop;
    // Frame numbers here are 1-based, the movie clip's are 0-based
    private int myStartFrame;
    private int myEndFrame;
    private final Ticker ticker;
    public MovieClipPlayer.Listener listener;

    public static final void forwardTick(MovieClipPlayer player, Event e) {
        player.tick(e);
    }

    private final void notifyListener() {
        Listener current = listener;
        if (current != null) {
            current.onEvent(this);
        }
    }


    /**
     * Converts the clip's 0-based frame to 1-based, steps it, and writes it back 0-based. Example:
     * forward, range 1..3, loop on. At frame 2 the step gives 3, the end, so the clip goes to
     * index 2 and the listener fires. On the next tick frame 3 is the end, so it wraps to 1 and
     * fires again.
     */
    private final void tick(Event event) {
        boolean atEdge = false;
        // A clip with no parent is only logged; the tick still runs.
        if (this.movieClip.parent == null) {
            Log2.i("MovieClipPlayer.tick(), mc is not added to parent, name=" + this.movieClip.name + ", uin=" + this.ticker.getTime());
        }
        int frame = this.movieClip.getCurrentFrame() + 1;
        boolean isFrameOutOfFrom;
        int fixedFrame = 0;
        if (this.myIsForward) {
            if (frame == this.myEndFrame) {
                atEdge = true;
            }

            if (atEdge) {
                if (this.myLoop) {
                    fixedFrame = this.myStartFrame;
                    isFrameOutOfFrom = atEdge;
                } else {
                    // Without looping, the ticker stops at the edge, and myHoldLastFrame picks the
                    // start frame instead of staying on the end.
                    this.ticker.stop();
                    fixedFrame = this.myHoldLastFrame ? this.myStartFrame : frame;
                    isFrameOutOfFrom = atEdge;
                }
            } else {
                fixedFrame = frame + 1;
                if (fixedFrame == this.myEndFrame) {
                    atEdge = true;
                }
                isFrameOutOfFrom = atEdge;
            }
        } else {
            // Backward play mirrors the forward branch, with the start frame as the edge and the
            // end frame as the wrap target.
            if (frame == this.myStartFrame) {
                atEdge = true;
            }
            if (atEdge) {
                if (this.myLoop) {
                    fixedFrame = this.myEndFrame;
                    isFrameOutOfFrom = atEdge;
                } else {
                    this.ticker.stop();
                    fixedFrame = this.myHoldLastFrame ? this.myEndFrame : frame;
                    isFrameOutOfFrom = atEdge;
                }
            } else {
                fixedFrame = frame - 1;
                if (fixedFrame == this.myStartFrame) {
                    atEdge = true;
                }
                isFrameOutOfFrom = atEdge;
            }
        }
        // Keeps the result inside the range. For example, with the end lowered to 3 while the clip
        // sits at frame 5, the step gives 6, which is pulled back to 3.
        if (fixedFrame > this.myEndFrame) {
            Log2.i("frame > myEndFrame, fixed");
            fixedFrame = this.myEndFrame;
        }
        this.movieClip.gotoFrame(fixedFrame - 1);

        if (isFrameOutOfFrom) {
            this.notifyListener();
        }
    }

    /**
     * A fresh reference is built for removal. It carries the same receiver, owner, name and
     * signature as the one added in the constructor, which is what Kotlin function references
     * compare in equals.
     */
    public final void dispose() {
        final class TickFunction extends FunctionReferenceImpl implements Function1 {
            TickFunction(MovieClipPlayer player) {
                super(1, player, MovieClipPlayer.class, "tick", "tick(Lrs/lib/mp/event/Event;)V", 0);
            }

            @Override
            public Object invoke(Object event) {
                this.invoke((Event) event);
                return Unit.INSTANCE;
            }

            public final void invoke(Event p1) {
                MovieClipPlayer.forwardTick((MovieClipPlayer) this.receiver, p1);
            }
        }
        this.ticker.signal.removeFunction((Function1) (new TickFunction(this)));
        this.ticker.stop();
        // The clip is disposed along with the player, unless it is already disposed.
        if (!this.movieClip.isDisposed()) {
            this.movieClip.dispose();
        }
    }

    public final MovieClip getMovieClip() {
        return this.movieClip;
    }

    public final String getName() {
        return this.name != null ? this.name : this.movieClip.name;
    }

    public final void gotoEndFrame() {
        // Converts the 1-based end frame to the clip's 0-based index; like every gotoFrame call,
        // it leaves the clip stopped.
        this.movieClip.gotoFrame(this.myEndFrame - 1);
    }

    public final void gotoStartFrame() {
        this.movieClip.gotoFrame(this.myStartFrame - 1);
    }

    public final boolean isForward() {
        return this.myIsForward;
    }

    public final void setEndFrame(int frame) {
        // -1 selects the clip's last frame.
        this.myEndFrame = (frame == -1) ? this.movieClip.getFrameCount() : frame;
    }

    public final void setForward(boolean forward) {
        this.myIsForward = forward;
    }

    public final void setFps(int value) {
        // The interval is 1000/value ms, truncated, so 30 gives 33. A value of 0 gives an infinite
        // quotient, which the cast turns into Long.MAX_VALUE.
        this.ticker.setInterval((long) (1000f/ value));
    }

    public final void setLoop(boolean loop) {
        this.myLoop = loop;
    }

    /**
     * Unpausing starts the ticker, so the clip plays from here.
     */
    public final void setPaused(boolean paused) {
        this.ticker.setPaused(paused);
        if (!paused) {
            this.ticker.start();
        }
    }

    public final void setStartFrame(int frame) {
        // -1 selects frame 1, and the clip is moved to the new start at once.
        if (frame == -1) {
            frame = 1;
        }
        this.myStartFrame = frame;
        this.movieClip.gotoFrame(frame - 1);
    }

    /**
     * Receives the player when a tick reaches or leaves the end of the range in the playing
     * direction.
     */
    public interface Listener {
        void onEvent(MovieClipPlayer player);
    }
}
