/*
 * Animates a set of sparks, each a sprite that fades in and then out while growing, and moves each
 * one to a new random spot whenever its cycle restarts. Each tick of the model's 30 fps ticker
 * runs tickListener, which advances every spark's phase (kept in the sprite's data field), removes
 * sparks whose cycle ends too close to the end of the lifetime, spawns new sparks up to
 * maxChildren, and counts down the lifetime. start() must run while the container is on stage and
 * sparkSymbol is set. finish() unsubscribes from the ticker and can detach the container.
 */
package yo.activity

import kotlin.math.abs

import rs.lib.AppLog
import kit.base.glthread.display.GlContainer

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.time.Ticker

import yo.lib.gl.stage.YoStage

/**
 * sparkSymbol must be assigned before start(), because start() calls addSpark(), which builds the
 * sprite from it.
 */
class SparkEffect(val yostage: YoStage): GlContainer() {
    private var running = false
    /**
     * A spark's phase goes from 0 to 1 over this many ms, so 1000 ms of ticks advance the phase by
     * 1/3.
     */
    val cycleDuration = 3000L
    /**
     * This is spread across maxChildren: with the defaults, a new spark is added about every 1000
     * / 10 = 100 ms.
     */
    val spawnDelay = 1000L

    /**
     * The maximum alpha that a spark gets when fading in/out
     */
    var maxAlpha = 0.45f

    /**
     * The maximum number of sparks
     */
    var maxChildren = 10

    /**
     * The minimum and maximum scale a spark can get
     */
    var minScale = 3f
    var maxScale = 7f

    /**
     * If > -1, how long (in ms) the effect should live
     */
    var totalLifetime:Long = -1

    /**
     * Whether to remove this object from its parent when finishing
     */
    var finishOnRemove = true

    /**
     * The symbol to use as a spark
     */
    lateinit var sparkSymbol: String

    /**
     * -1 means no spawn countdown is running; the tick listener starts a new one when it needs
     * another spark.
     */
    private var spawnCountdown = -1L
    /**
     * -1 means the effect runs without limit; start() copies totalLifetime into this.
     */
    private var lifetimeLeft = -1L
    /**
     * Assigned only in start(), so finish() needs start() to have run at least once.
     */
    private lateinit var ticker: Ticker


    private val tickListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // Capping the step at 100 ms keeps a long gap between ticks from moving any phase more
            // than 100 / 3000.
            var elapsed = yostage.model.ticker30.deltaMs
            if(elapsed > 100) elapsed = 100L

            // Removals are collected and applied after the loop so that children is not changed
            // while it is being iterated.
            var toRemove:MutableList<DisplayObject>? = null

            for((i, child) in children.withIndex()) {
                val s = child as DisplayObject
                // data is the phase (0 to 1), where 0 and 1 means being invisible
                // and 0.5 means full alpha
                var phase = s.data as Float
                phase += elapsed.toFloat() / cycleDuration
                if(phase > 1.0f) {
                    // time to restart the spark
                    phase = 0.0f
                    // If less than one cycle of lifetime is left, a restarted spark could not fade
                    // out in time, so it is dropped. For example, lifetimeLeft 2000 is below 3000.
                    if(lifetimeLeft != -1L && lifetimeLeft < cycleDuration) {
                        if(toRemove == null) {
                            toRemove = mutableListOf()
                        }
                        toRemove!!.add(s)
                        continue // we want to remove it
                    }
                    // Every child comes from addSpark() as a Sprite, so this cast holds for sparks
                    // added by this class.
                    randomizePosition(s as Sprite)
                }
                s.data = phase

                // jump back and forth between 0... 0.5...1.0
                val alphaPercent = (1.0f - (abs(phase - 0.5f) * 2.0f))
                val a = alphaPercent * maxAlpha
                // Scale grows linearly with phase: at phase 0.5 with the defaults it is 3 + 4 *
                // 0.5 = 5.
                val sc = minScale + (maxScale - minScale) * phase
                s.scaleX = sc
                s.scaleY = sc
                s.alpha = a
            }
            toRemove?.forEach {
                removeChild(it)
            }

            // add children
            if(children.size < maxChildren && (lifetimeLeft == -1L || cycleDuration < lifetimeLeft)) {
                if(spawnCountdown == -1L) {
                    spawnCountdown = spawnDelay / maxChildren
                }
                if(spawnCountdown != -1L) {
                    spawnCountdown -= elapsed
                    // Resetting to -1 makes the next tick start a fresh countdown, so at most one
                    // spark is added per tick.
                    if(spawnCountdown < 0) {
                        spawnCountdown = -1L
                        addSpark()
                    }
                }
            }
            if(lifetimeLeft != -1L) {
                lifetimeLeft -= elapsed
                if(lifetimeLeft <= 0) {
                    finish()
                }
            }
        }
    }

    /**
     * Leaving the stage stops a running effect, so the ticker listener does not outlive the
     * display.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if(running) finish()
    }

    fun finish() {
        running = false
        ticker.onTick.remove(tickListener)
        if(finishOnRemove) parent?.removeChild(this)
    }

    fun start() {
        running = true
        lifetimeLeft = totalLifetime
        // Throws IllegalStateException unless the container is already on a stage.
        checkNotNull(stage)
        ticker = yostage.model.ticker30
        ticker.onTick.add(tickListener)
        // The first spark is added at once instead of waiting for the spawn countdown.
        if(children.size < maxChildren) addSpark()
    }

    private fun randomizePosition(s: Sprite) {
        // The pivot is centred, so x is the sprite's centre, kept between s.width / 2 and width -
        // s.width / 2; y may be anywhere from 0 to height.
        s.x = (s.width / 2 + (width - s.width) * Math.random()).toFloat()
        s.y = (height * Math.random()).toFloat()
    }


    private fun addSpark() {
        // Throws if the landscape sprite tree is not loaded yet.
        val symbolSprite = checkNotNull(yostage.textureController.landscapeShareTask.spriteTree).buildDisplayObject(sparkSymbol) as Sprite
        symbolSprite.color = 0xFFFFFF
        symbolSprite.pivotX = symbolSprite.width / 2f
        symbolSprite.pivotY = symbolSprite.height / 2f
        symbolSprite.scaleX = minScale
        symbolSprite.scaleY = minScale
        randomizePosition(symbolSprite)
        // A new spark starts at phase 0 with alpha 0, so it fades in from invisible.
        symbolSprite.data = 0.0f
        symbolSprite.alpha = 0.0f
        addChild(symbolSprite)
        AppLog.log("spark added, count=${children.size}")
    }

}
