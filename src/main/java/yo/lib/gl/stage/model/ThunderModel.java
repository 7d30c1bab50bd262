/*
 * Runs thunderstorm flashes while the weather reports a thunderstorm and playback is enabled.
 * validatePlay() starts or stops a Ticker; each tick launches a burst of Thunderbolt objects and
 * re-arms the timer with a random delay drawn from 5000..15000 and scaled by AppLog.timeScale.
 * Each bolt reports flash start, flash end and finish through callbacks. These recompute the
 * current power as that of the strongest flashing bolt, notify the stage model when it changes and
 * re-dispatch the event on the matching signal. An optional SoundPlayer is created when play
 * starts and released on stop.
 */
package yo.lib.gl.stage.model;

import java.util.ArrayList;

import rs.lib.AppLog;
import core.lib.util.Numbers;
import rs.lib.mp.util.MathUtils;
import core.lib.util.RandomUtils;
import rs.lib.mp.event.EventSignal;

import rs.lib.mp.Range;
import rs.lib.mp.audio.SoundPlayer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.time.Ticker;

import yo.lib.gl.stage.model.thunder.Thunderbolt;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;

/**
 * Manages thunderstorm.
 */
public final class ThunderModel {

	/**
	 * Dispatched with a ThunderboltEvent for each bolt just before it starts.
	 */
	public EventSignal<Event> onStart;
	
	public EventSignal<Event> onFlashStart;
	
	public EventSignal<Event> onFlashEnd;
	
	public EventSignal<Event> onFinish;
	
	/**
	 * Thunder starts periodically, delayed between thunderStarts
	 */
	private Ticker myTimer;

	private boolean isDisposed = false;

	private YoStageModel myModel;

	/**
	 * Each timer tick launches a new burst; startThunder() re-arms the timer itself.
	 */
	private EventListener<Event> onTick = e -> startThunder();

	private Thunderbolt.Callback onThunderboltFlashStart = new Thunderbolt.Callback(){
		@Override
		public void run(Thunderbolt thunderbolt) {
			updateThunderboltPower();
			ThunderboltEvent event = new ThunderboltEvent("boltFlashStart", thunderbolt);
			onFlashStart.dispatch(event);
		}
	};

	private Thunderbolt.Callback onThunderboltFlashEnd = new Thunderbolt.Callback() {
		
		@Override
		public void run(Thunderbolt thunderbolt) {
			updateThunderboltPower();
			ThunderboltEvent event = new ThunderboltEvent("boltFlashEnd", thunderbolt);
			onFlashEnd.dispatch(event);
		}
	};

	private Thunderbolt.Callback onThunderboltFinish = new Thunderbolt.Callback() {
		
		@Override
		public void run(Thunderbolt thunderbolt) {
			// A bolt not in the list is only logged; no power update or event follows.
			int index = myBolts.indexOf(thunderbolt);
			if (index == -1) {
				AppLog.log("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + thunderbolt.getUin());
				return;
			}
			myBolts.remove(index);
			updateThunderboltPower();
			ThunderboltEvent event = new ThunderboltEvent("boltFinish", thunderbolt);
			onFinish.dispatch(event);
		}
	};

	/**
	 * Random ranges drawn with RandomUtils.fromRange: burst delay, bolts per burst, per-bolt start
	 * delay and lifetime (time values scaled by AppLog.timeScale), and flash power.
	 */
	private Range myThunderDelayRange = new Range(5000, 15000);

	private Range myNBoltsRange = new Range(1, 3);

	private Range myBoltStartRange = new Range(200, 700);

	private Range myBoltLifetimeRange = new Range(100, 300);

	private Range myPowerRange = new Range(0.4F, 1);

	private ArrayList<Thunderbolt> myBolts;

	private float myPower = 0;

	private SoundPlayer soundPlayer;

	private boolean myIsPlay = true;
	
	public ThunderModel(YoStageModel model) {
		myModel = model;

		// The initial delay is replaced by igniteThunderTimer() before every start.
		myTimer = new Ticker(1000, 0);
		myTimer.onTick.addListener(onTick);
		myBolts = new ArrayList<Thunderbolt>();
		onStart = new EventSignal<>();
		onFlashStart = new EventSignal<>();
		onFlashEnd = new EventSignal<>();
		onFinish = new EventSignal<>();
	}

	public float getPower() {
		return myPower;
	}

	public boolean isFlash() {
		return myPower > 0;
	}

	private void igniteThunderTimer() {
		long delay = (long) Math.floor(RandomUtils.fromRange(myThunderDelayRange) * AppLog.timeScale);

		myTimer.setDelay(delay);
		myTimer.start();
	}

	private void startThunder() {
		// Returns before re-arming the timer, so this tick schedules no further burst.
		if (AppLog.disabled) {
			return;
		};

		if (soundPlayer != null) {
			// The sound player plays while the storm runs, so the bolts' thunder is heard.
			soundPlayer.setPaused(false);
		}

		int nBolts = (int) Math.round(RandomUtils.fromRange(myNBoltsRange));
		// The shared pan center. Each bolt is panned within ±0.4 of it, clamped to [-1, 1].
		float panCenter = RandomUtils.between(-1, 1);
		for (int i = 0; i < nBolts; i++ ) {

			long startDelay = (long) Math.floor(RandomUtils.fromRange(myBoltStartRange) * AppLog.timeScale);
			float power = RandomUtils.fromRange(myPowerRange);
			long lifetime = (long) Math.floor(RandomUtils.fromRange(myBoltLifetimeRange) * AppLog.timeScale);
			// soundLine, a random 1..5, sets both flicker interval and volume linearly: 3 gives an
			// interval of 125 and a volume of 0.55, so longer flicker goes with quieter thunder.
			float soundLine = RandomUtils.between(1, 5);
			long flickInterval = (long)MathUtils.map(soundLine, 1, 5, 50, 200);
			float soundVolume = MathUtils.map(soundLine, 1, 5, 1, 0.1F);
			Thunderbolt thunderbolt = new Thunderbolt(power, startDelay, lifetime, flickInterval);
			thunderbolt.pan = Math.min(1, Math.max(-1, panCenter + RandomUtils.between(-.4F, .4F)));
			if (soundPlayer != null) {
				// Only the first bolt of a burst carries sound, placed at the shared pan center
				// with one of the numbered samples.
				if (i == 0) {
					thunderbolt.soundPlayer = soundPlayer;
					thunderbolt.soundPath = "yolib/thunder-" + Numbers.instance.format(RandomUtils.intBetween(1, 5));
					thunderbolt.soundVolume = soundVolume;
					thunderbolt.soundPan = panCenter;
				}
			}
			thunderbolt.onFlashStart = onThunderboltFlashStart;
			thunderbolt.onFlashEnd = onThunderboltFlashEnd;
			thunderbolt.onFinish = onThunderboltFinish;

			// The bolt is listed and announced before start(), so its callbacks find it in
			// myBolts.
			myBolts.add(thunderbolt);
			ThunderboltEvent event = new ThunderboltEvent("boltStart", thunderbolt);
			onStart.dispatch(event);
			thunderbolt.start();
		}

		igniteThunderTimer();
	}

	private void stopThunder() {
		int n = myBolts.size();
		// Disposes from a copy, so any change to myBolts made while a bolt is disposed does not
		// upset the loop.
		ArrayList<Thunderbolt> bolts = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			bolts.add(myBolts.get(i));
		}
		for (int i = 0; i < bolts.size(); i++) {
			Thunderbolt bolt = bolts.get(i);
			bolt.dispose();
		}
		myBolts = new ArrayList<Thunderbolt>();

		myTimer.stop();

		// The storm's sound player is released; the next start makes a new one.
		if (soundPlayer != null) {
			soundPlayer.dispose();
			soundPlayer = null;
		}

		// With the list empty, power falls to 0 and the model is notified if a flash was showing.
		updateThunderboltPower();
	}

	/**
	 * Notifies the model only when the strongest flashing power actually changes.
	 */
	private void updateThunderboltPower() {
		float power = computeThunderboltPower();
		if (myPower == power) {
			return;
		}
		myPower = power;
		myModel.onThunderChange();
	}

	private float computeThunderboltPower() {
		float power = 0;

		for (int i = 0; i < myBolts.size(); i++) {
			Thunderbolt bolt = myBolts.get(i);
			if (bolt.isFlash() && bolt.getPower() > power) {
				power = bolt.getPower();
			}
		}

		return power;
	}

	/**
	 * Half the power, plus 0.2 above power 0.8: power 0.6 gives 0.3, power 1 gives 0.7.
	 */
	public float findFlashCoverAlpha() {
		float coverAlpha = myPower * 0.5F;
		if (myPower > 0.8F) {
			coverAlpha += 0.2F;
			if (coverAlpha > 1) {
				coverAlpha = 1;
			}
		}
		return coverAlpha;
	}

	public void setPlay(boolean v) {
		if (myIsPlay == v) {
			return;
		}

		myIsPlay = v;
		validatePlay();
	}

	private void validatePlay() {
		boolean isThunderstorm = myModel.momentModel.weather.sky.thunderstorm.getValue();
		boolean shouldPlay = myIsPlay && isThunderstorm;
		// Acts only when the timer's running state differs from the desired one, so repeated calls
		// have no effect.
		if (myTimer.isRunning() == shouldPlay) {
			return;
		}

		if (shouldPlay) {
			// The sound player exists only with a sound manager; it is created before
			// startThunder() so the first burst can use it.
			if (myModel.soundManager != null && soundPlayer == null) {
				soundPlayer = new SoundPlayer(myModel.soundManager);
			}
			startThunder();
		} else {
			stopThunder();
		}
	}

	public ArrayList<Thunderbolt> getBolts() {
		return myBolts;
	}

	void onMomentModelChange(DeltaEvent event) {
		if (isDisposed) {
			return;
		}
		validatePlay();
	}

	public void dispose() {
		// Set first so moment changes arriving after disposal no longer restart the storm.
		isDisposed = true;

		stopThunder();
		myTimer.onTick.removeListener(onTick);

		if (soundPlayer != null) {
			soundPlayer.dispose();
			soundPlayer = null;
		}
	}
}
