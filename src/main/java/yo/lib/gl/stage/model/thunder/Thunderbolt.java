/*
 * Runs one lightning strike as a timed state machine driven by a single Ticker. After the start
 * delay the flash begins, after the flash delay it ends, and after the sound delay the thunder
 * plays through the supplied player. Callbacks report flash start, flash end and finish. start()
 * must be called to hook the tick listener, and the sound fields must be set before the flash
 * ends, because that is when soundPath is checked.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Ticker;
import rs.lib.mp.audio.SoundPlayer;

public class Thunderbolt {

	public static abstract class Callback {
		public abstract void run(Thunderbolt bolt);
	}
	
	private static final int STATE_START = 0;

	private static final int STATE_FLASH = 2;

	private static final int STATE_SOUND_DELAY = 3;

	private static final int STATE_SOUND = 4;
	
	/**
	 * Shared by all instances and bumped on each construction, so each bolt gets its own id
	 * string.
	 */
	private static long ourUinCounter = 1;

	private String myUin;
	private long myStartDelay;
	private long myFlashDelay;
	private long mySoundDelay;
	private Ticker myTimer;
	private int myState;
	private float myPower;
	public String soundPath = null;
	public SoundPlayer soundPlayer;
	public float soundVolume = 0f;
	public float soundPan = 0f;
	public float pan = 0f;
	public Callback onFlashStart;
	public Callback onFlashEnd;
	public Callback onFinish;

	public Thunderbolt(float power, long startDelay, long flashDelay, long soundDelay) {
		myState = STATE_START;
		myPower = power;
		myStartDelay = startDelay;
		myFlashDelay = flashDelay;
		mySoundDelay = soundDelay;
		myUin = ""+(ourUinCounter++);
		// The timer starts out with the start delay, and each later phase sets a new delay, then
		// resets and restarts the same timer.
		myTimer = new Ticker(startDelay, 1);
	}

	private EventListener<Event> onTick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			if (myState == STATE_START) {
				myState = STATE_FLASH;
				if (onFlashStart != null) onFlashStart.run(Thunderbolt.this);
				myTimer.setDelay(myFlashDelay);
				myTimer.reset();
				myTimer.start();
			} else if (myState == STATE_FLASH) {
				myState = STATE_SOUND_DELAY;
				if (onFlashEnd != null) onFlashEnd.run(Thunderbolt.this);
				// With no sound path there is no sound phase, so the bolt finishes right after the
				// flash.
				if (soundPath == null) {
					finish();
					return;
				}
				myTimer.setDelay(mySoundDelay);
				myTimer.reset();
				myTimer.start();
			} else if (myState == STATE_SOUND_DELAY) {
				myState = STATE_SOUND;
				if (soundPath != null) {
					// soundPlayer must be set whenever soundPath is set, since it is used here
					// without a check.
					soundPlayer.play(soundPath, soundVolume, soundPan, 0);
				}
				finish();
			}
		}
	};
	
	private void finish() {
		myTimer.stop();
		myTimer.tickEvent.remove(onTick);
		// This holds only when dispose() cuts into a flash, so the flash end is still reported
		// once before finish.
		if (myState == STATE_FLASH && onFlashEnd != null) onFlashEnd.run(this);
		if (onFinish != null) onFinish.run(this);
	}

	public void dispose() {
		finish();
	}
	
	public float getPower() {
		return myPower;
	}
	
	public String getUin() {
		return myUin;
	}
	
	public boolean isFlash() {
		return myState == STATE_FLASH;
	}
	
	public void start() {
		myState = STATE_START;
		myTimer.tickEvent.add(onTick);
		myTimer.start();
	}
}
