/*
 * Drives a wind sock clip from a fluctuating wind value. setWindSpeed sets up a
 * DynamicWindSpeedGenerator around the given speed, and each change event from the generator calls
 * reflectWind, which tilts the clip and sets its frame rate. If the parent has a child named
 * "sock_mc", the constructor puts the clip in its place at the same index. The clip's paused state
 * follows the generator's play state through validateSockPlay, which setPlay, the constructor and
 * every wind update end with. dispose removes the listener before disposing the generator and the
 * player.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.AppLog;
import rs.lib.mp.util.MathUtils;

import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.atlas.MovieClip;
import rs.lib.mp.atlas.MovieClipPlayer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    private MovieClip mySockMc;
    /**
     * Kept in a field so that dispose removes the same listener instance that was added.
     */
    private EventListener<Event> onWindGeneratorChange = event -> reflectWind();
    private DynamicWindSpeedGenerator myWindGenerator;
    /**
     * Last speed accepted by setWindSpeed; at zero the generator gets base value 0 and radius 0.
     */
    private float myWindSpeed = 0;
    private MovieClipPlayer myPlayer;

    public WindSock(DisplayObjectContainer parent, MovieClip sockMc) {
        mySockMc = sockMc;

        myWindGenerator = new DynamicWindSpeedGenerator();
        myWindGenerator.setFps(25);
        myWindGenerator.onChange.addListener(onWindGeneratorChange);
        // The swap keeps the placeholder's index, so the clip keeps its draw order; without a
        // placeholder the clip is not added to the parent here.
        DisplayObject placeHolder = parent.getChildByNameOrNull("sock_mc");
        if (placeHolder != null) {
            int position = parent.getChildren().indexOf(placeHolder);
            parent.removeChild(placeHolder);
            parent.addChildAt(sockMc, position);
            sockMc.name = "sock_mc";
        }
        // The clip's own playback is stopped before MovieClipPlayer takes it over.
        if (mySockMc != null) mySockMc.stop();
        myPlayer = new MovieClipPlayer(sockMc);
        myPlayer.setLoop(true);
        // Starting rate of 20 fps, divided by screen density; reflectWind replaces it once the
        // mapped rate is non-zero.
        myPlayer.setFps((int)(20f / AppLog.density));
        updateWindGenerator();
        reflectWind();
        validateSockPlay();
    }

    private void reflectWind() {
        float windSpeed = myWindGenerator.getValue();
        float deg90 = 90f;
        // The sock lifts with the square of the wind speed, up to horizontal
        float rotation = windSpeed * windSpeed * 1.7f;
        // Example: speed 5 gives 25 * 1.7 = 42.5 degrees of lift; from about 7.3 upward the lift
        // is capped at 90, which leaves the sock horizontal.
        rotation = Math.min(deg90, rotation);
        if (windSpeed < 0 ) rotation = -rotation;
        // Rotation is 90 minus the lift, in radians, so speed 5 gives 47.5 degrees; a negative
        // speed adds the lift instead and tilts the sock to the other side.
        mySockMc.setRotation((float)((deg90 - rotation) * Math.PI / 180));
        // Maps the stored speed from the 2..12 range onto 0..100 fps, e.g. 7 gives 50; when the
        // result is 0 the previous rate is kept.
        int fps = (int)MathUtils.map(Math.abs(myWindSpeed), 2f, 12f, 0, 100);
        if (fps != 0) {
            myPlayer.setFps((int)(fps / AppLog.density));
        }
        validateSockPlay();
    }

    private void updateWindGenerator() {
        DynamicWindSpeedGenerator g = myWindGenerator;
        float windSpeed = myWindSpeed;
        float beaufort = Math.abs(windSpeed);
        g.setBaseValue(windSpeed);
        // Fluctuation radius is a fifth of the speed's magnitude, e.g. 10 gives 2.
        g.setRadius(beaufort / 5f);
        // Example: magnitude 10 gives (10 + 5) / 10 = 1.5, and the functor gets 0.375 and 1.5.
        float speed = Math.abs((beaufort + 5f) / 10f);

        g.setInterpolationFunctor(
            new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(
                speed / 4f,
                speed
            )
        );
    }

    private void validateSockPlay() {
        boolean play = myWindGenerator.isPlay();
        // The clip plays while the generator plays.
        myPlayer.setPaused(!play);

    }

    public void dispose() {
        myWindGenerator.onChange.removeListener(onWindGeneratorChange);
        myWindGenerator.dispose();
        myPlayer.dispose();
    }

    public void setPlay(boolean value) {
        myWindGenerator.setPlay(value);
        validateSockPlay();
    }

    /**
     * NaN is logged and ignored, and an unchanged value returns early, so the generator is
     * reconfigured only on a real change.
     */
    public void setWindSpeed(float windSpeed) {
        if (Float.isNaN(windSpeed)) {
            AppLog.error("Smoke.setWindSpeed(), windSpeed is Float.NaN");
            return;
        }
        if (myWindSpeed == windSpeed) return;
        myWindSpeed = windSpeed;
        updateWindGenerator();
        reflectWind();
    }
}
