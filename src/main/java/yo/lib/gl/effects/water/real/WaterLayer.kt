/*
 * Renders an animated water surface for a landscape view as one alpha-blended quad drawn by a GL
 * shader. doInit packs WaterManifest values into uniform arrays and creates the textures, a shared
 * 256×256 framebuffer, the geometric waves and, on GL 3+, rain and touch ripple simulations, then
 * builds the shader variant through recompileShaders. Sky, weather and play-state events reach
 * reflectSky, which recomputes sun or moon reflection, fog, rain and wind state; setWindSpeed and
 * setWindDirection write the weather-derived values into the params arrays and into
 * currentManifest, a clone of the manifest. Each doRender advances time and wind offsets, steps
 * the offscreen simulations, uploads every uniform and draws. doInit must run before reflectSky,
 * setWindSpeed or the show* setters, because they use lateinit state.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import app.texture.BaseTexture
import rs.lib.graphics.StageLayer
import k.a.graphics.TextureSprite
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.atlas.PointF
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.RenderEvent
import rs.lib.mp.debug.Tracer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.FrameBuffer
import rs.lib.mp.gl.InterpolationUtils
import rs.lib.mp.gl.Matrix2
import rs.lib.mp.gl.QuadRenderer
import rs.lib.mp.gl.ShaderProgram
import rs.lib.mp.gl.Texture
import rs.lib.mp.gl.Vector2
import rs.lib.mp.gl.Vector3
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.WaterManifest
import yo.lib.gl.stage.model.AirModel
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.sky.model.SkyModel

class WaterLayer(val landscapeView: LandscapeView) : StageLayer() {
    private val quad = QuadRenderer()
    lateinit var params: FloatArray
    lateinit var params2: FloatArray
    internal lateinit var params3: FloatArray
    internal lateinit var params4: FloatArray
    internal lateinit var params5: FloatArray
    lateinit var rot: Matrix2
    lateinit var resolution: FloatArray
    lateinit var screenTextureObject: TextureSprite
    private lateinit var fogParams2: FloatArray
    /**
     * Index 3 is written by setFog as fogThinning times the mist coefficient; indices 0–2 come
     * from setFogColor.
     */
    private var fogParams = Matrix2(1f,1f,1f,0f) // color + coefficient
    private val sunParams = floatArrayOf(0f,0f,0f,0f) // position x, y (px), radius, dimming
    /**
     * Both colours are replaced from weather by reflectSky; sunColor.d carries the cloud factor
     * occlF.
     */
    private var sunColor:Matrix2
    private var ambientColor:Matrix2
    private var uvRatio = Vector2()
    private var globalTime:Float = 0.0f
    private val tempPoint = PointF()
    var windOffset = Matrix2()
    var windDir = Vector2(1f, 0f)
    private lateinit var currentManifest: WaterManifest
    /**
     * Until this loads, doRender binds rippleDummy on the same texture unit.
     */
    private var ripple: Texture? = null // normal map, loaded asynchronously
    private var height: Float = 0f
    private var width: Float = 0f
    private lateinit var shader: ShaderProgram
    private var interactiveRain = InteractiveRipple()
    private var interactiveTouch = InteractiveRipple()
    private lateinit var fbo: FrameBuffer
    private lateinit var rippleDummy: Texture
    /**
     * Wall-clock start of the animation in milliseconds, reset by doInit; doRender measures
     * elapsed seconds from it.
     */
    var timeStart: Long = 0
    private var lastTimeSec: Float = 0f
    private var geoWaves = GeometricWaves()
    /**
     * Two wave phases kept in [0, 1) by doRender: x advances at waterSpeedLf, y at waterSpeed.
     */
    var time = Vector2()
    private lateinit var foam: Texture
    var waterMaskTexture: BaseTexture? = null
    private var isInitialized:Boolean=false
    var showSSS = true
        set(value) {
            field = value
            recompileShaders()
        }
    var showBeach = true
        set(value) {
            field = value
            recompileShaders()
        }
    var showLocalFoam = true
        set(value) {
            field = value
            recompileShaders()
        }
    var showGlobalFoam = true
        set(value) {
            field = value
            recompileShaders()
        }
    var showFoamShadow = true
        set(value) {
            field = value
            recompileShaders()
        }
    var showInteractiveWater = true
        set(value) {
            // Unlike the other flags this one does not recompile shaders, and it can only be true
            // when interactive water is supported and the renderer reports GL 3 or later; doInit
            // assigns it once for that reason.
            field = value and Flags.interactiveSupported and (this.renderer.glVersion >= 3)
        }
    var showDeepWater = false
        set(value) {
            field = value
            recompileShaders()
        }

    init {
        name = "waterLayer"
        // Goes through setSize, which also creates hitRect for hit testing.
        setSize(200f, 200f)
        isInteractive = true
        sunColor = Matrix2(1f,1f,1f,1f)
        ambientColor = Matrix2(1f)
    }

    private val isFoamVisible: Boolean
        get() = this.manifest.allowFoam && (this.showGlobalFoam || this.showLocalFoam)

    private fun onLandscapePlayChange(e: Any) {
        val play = landscapeView.landscape.isPlay
        this.soundController?.setPlay(play)
        // Sound follows play state even before GL is ready; only the reflection refresh needs GL.
        if (!isGlInitialized) return
        reflectSky()
    }

    private fun onSkyChange(e: DeltaEvent) {
        reflectSky()
    }

    private fun recompileShaders() {

        // Starts from a fresh copy of the manifest's own macros, so turning a flag off removes its
        // macro on the next call.
        currentManifest.macros = manifest.macros.toMutableSet()

        if (waterMaskTexture == null) currentManifest.macros.add("NO_MASK")

        if (showSSS) currentManifest.macros.add("SSS")
        if (showBeach) currentManifest.macros.add("BEACH")
        if (showDeepWater) currentManifest.macros.add("DEEP_WATER")

        if (manifest.allowFoam) {
            if (showLocalFoam) currentManifest.macros.add("FOAM_LOCAL")
            if (showGlobalFoam) currentManifest.macros.add("FOAM_GLOBAL")
            if (showFoamShadow) currentManifest.macros.add("FOAM_SHADOW")
        }

        if (showInteractiveWater) currentManifest.macros.add("INTERACTIVE")

        // The first call (from doInit) acquires the program from the texture cache; later calls
        // only swap the macro set of the program already held.
        if (isInitialized) shader.macros = currentManifest.macros
        else shader = renderer.textureCache.acquireProgram(Platform.getContext(), renderer, "water/shaders/water.glsl", currentManifest.macros)

        // Geometric waves get the same macro set, so both shaders stay on one feature
        // configuration.
        geoWaves.recompileShaders(currentManifest.macros)
    }

    private fun reflectSky() {
        if (!this.isGlInitialized) return

        // Cloud factor (1 − cloudiness)²: cloudiness 0.5 gives 0.25, full cloud gives 0. It dims
        // both the sun colour and the reflection.
        val occlF = Math.pow((1f - this.stageModel.weather.sky.cloudiness).toDouble(), 2.0).toFloat()

        val horizonLevel = this.landscapeView.globalHorizonLevel

        val skyObject = this.skyModel

        skyObject.getSunPointInsideStage(tempPoint)
        val shinerRadius: Float
        val shinerColor: Int
        val shinerOcclusion: Float
        // check if sun is within reflection range
        if (globalToLocal(tempPoint, tempPoint).y < landscapeView.info.manifest.horizonLevel + skyObject.sunDiameter / 2f * 3f) {
            // globalToLocal above wrote its result into tempPoint, so the sun point is read again
            // in stage coordinates.
            skyObject.getSunPointInsideStage(tempPoint)
            shinerRadius = skyObject.sunDiameter * skyObject.scale / 2f
            shinerColor = skyObject.sunColor
            shinerOcclusion = this.landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, shinerRadius)
        } else {
            // convert moon into sun
            skyObject.getMoonPointInsideStage(tempPoint)
            shinerRadius = skyObject.moonDiameter * skyObject.scale / 2f
            shinerColor = 0xFFFFFF
            shinerOcclusion = 0f
        }

        val wind = this.stageModel.weather.wind
        val windSpeed = wind.speed.value
        // NaN or infinite wind values are skipped, and the wave parameters keep their previous
        // values.
        if (!java.lang.Float.isInfinite(windSpeed) && !java.lang.Float.isNaN(windSpeed)) {
            setWindSpeed(wind.speed.value)
        }
        val windDirection = wind.direction.value
        if (!java.lang.Float.isInfinite(windDirection) && !java.lang.Float.isNaN(windDirection)) {
            setWindDirection(wind.direction.value)
        }

        // Vertical spread of the reflection, shrinking as the light source moves away from the
        // horizon. With radius 20: at the horizon 20, 20 px away sqrt(0.25)·20 = 10, and from
        // about 26.7 px away 0.
        val shinerBounce = kotlin.math.sqrt(max(1f - abs(tempPoint.y - horizonLevel) / shinerRadius * 0.75f, 0f)) * shinerRadius

        this.setFog(stageModel.air.visibilityM, 5f)
        this.setFogColor(stageModel.air.color)
        fogParams2[1] = shinerBounce
        fogParams2[2] = this.localToGlobal(PointF(0f, manifest.horizonLevel)).y
        // GL window y grows upward: with renderer height 1080, y = 100 becomes 979.
        fogParams2[2] = this.renderer.height - fogParams2[2] - 1f // invert Y

        val precipitation = stageModel.weather.sky.precipitation
        // Stays at -100 unless precipitation is set and above 0.0001.
        interactiveRain.rainIntensity = -100f // stays negative when there is no rain
        if (precipitation.isSet) {
            val rainIntensity = precipitation.value
            if (rainIntensity > 0.0001f) interactiveRain.rainIntensity = rainIntensity
        }

        val lightColor = Vector3(stageModel.light.ambientLightColor)

        val fogColor = Vector3(stageModel.air.color)
        // Manifest colour tinted by ambient light at 40%, plus 24% of the air colour; only
        // currentManifest's copy is written, so repeated calls do not compound.
        val waterBaseColor = Vector3(manifest.color).multiply(lightColor).scale(0.4f).add(fogColor.scale(0.24f))
        currentManifest.color[0] = waterBaseColor.get(0)
        currentManifest.color[1] = waterBaseColor.get(1)
        currentManifest.color[2] = waterBaseColor.get(2)

        sunParams[0] = tempPoint.x
        sunParams[1] = this.renderer.height - tempPoint.y - 1f // invert Y
        sunParams[2] = shinerRadius
        sunParams[3] = shinerOcclusion * occlF

        sunColor.setFromVector3(Vector3(shinerColor))
        sunColor.d = occlF
        ambientColor = Matrix2(lightColor, 1f)

        // Adding 0xFF000000 sets full alpha on the RGB air colour.
        this.screenTextureObject.clearColor  = stageModel.air.color + 0xFF000000
    }

    override fun doDispose() {
        if (this.isGlInitialized) {
            // A replaced landscape leaves the stage before it is disposed, so the renderer is the
            // landscape's stage's rather than this layer's.
            val renderer = landscapeView.yostage.renderer
            this.geoWaves.dispose()
            // Mirrors the condition under which doInit created the interactive ripples; a caller may
            // have turned showInteractiveWater off since.
            if (Flags.interactiveSupported and (renderer.glVersion >= 3)) {
                this.interactiveRain.dispose()
                this.interactiveTouch.dispose()
            }
            this.rippleDummy.release()
            renderer.textureCache.releaseTexture(this.ripple)
            renderer.textureCache.releaseTexture(this.foam)
            renderer.textureCache.releaseProgram(this.shader)
            // Each resource is released by the owner that made it: the 1×1 texture and framebuffer
            // directly, cache-acquired textures and the program through the cache.
            this.fbo.release()
        }
        // The sound controller is disposed even if GL was never initialized.
        this.soundController?.dispose()
        super.doDispose()
    }

    override fun doInit() {

        val land = checkNotNull(landscapeView.land)
        // Projection height comes from the mask texture scaled by its sampleSize when a mask
        // exists, otherwise from the land image height.
        val maskHeight = if (this.waterMaskTexture != null) this.waterMaskTexture!!.height * waterMaskTexture!!.sampleSize else land.height 
        manifest.computeProjection(maskHeight)
        // The clone is taken after computeProjection so it carries the projection; from here on
        // derived values go into currentManifest and the manifest keeps the base values.
        currentManifest = manifest.clone()

        // Slots left 0 here (params[2], params3[2]) and the others are overwritten by setWindSpeed
        // below; params5 holds foam terms.
        params = floatArrayOf(this.manifest.camY, this.manifest.angleX, 0f, this.manifest.biasY)
        params2 = floatArrayOf(this.manifest.dirZ, this.manifest.fresnelF0, this.manifest.waveHeight, this.manifest.opacity)
        // waveHeight = [2]
        params3 = floatArrayOf(this.manifest.lengthyReflections, this.manifest.smoothReflections, 0f, this.manifest.lfWaveFrequency)
        params4 = floatArrayOf(this.manifest.lfWaveChoppy, this.manifest.reflectionPercent, this.manifest.waveFrequencyX, this.manifest.waveFrequencyY)
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        rot = Matrix2.rotation(this.manifest.angleX)
        // Renderer size in pixels followed by the land aspect ratio both ways: a 2000×1000 land
        // gives 2.0 and 0.5.
        resolution = floatArrayOf(
                this.renderer.width.toFloat(),
                this.renderer.height.toFloat(),
                land.width.toFloat() / land.height,
                land.height.toFloat() / land.width)
        fogParams2 = floatArrayOf(this.manifest.unitsToMeters, 0f, 0f, 1f) // units to meters, shiner bounce, horizon y, fog distance

        windOffset = Matrix2(0f, 0f, 0f, 0f)
        time = Vector2(0f, 0f)

        // Fixed flow ignores wind direction, since setWindDirection returns early for it.
        if (manifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) windDir = manifest.flowDirection
        // Must come after the params arrays and currentManifest exist, because setWindSpeed writes
        // into them; reflectSky later replaces this default with real wind.
        setWindSpeed(1f)
        // 50000 m is clamped to 3700 in setFog, so fog distance starts at 1.0.
        this.setFog(50000f, 5f)

        this.screenTextureObject.renderTexture.setAnisotropyLevel(8)

        // ripple texture dummy
        val data = ByteBuffer.allocate(4)
        data.putInt(0x7F7FFFFF)
        data.rewind()
        // A 1×1, four-byte-per-pixel texture filled from the integer above; doRender binds it
        // while ripple is still null.
        this.rippleDummy = Texture(1, 1, 4, data, 44)

        // foam texture
        this.foam = this.renderer.textureCache.acquireTexture(Platform.getContext(), "assets://water/textures/foam.jpg", 12)

        // allocate fbo
        this.fbo = FrameBuffer(renderer, 256, 256).also { it.unbind() }

        // geometric waves
        geoWaves.init(this.renderer, this.fbo)

        // interactive water
        this.showInteractiveWater = Flags.interactiveSupported and (this.renderer.glVersion >= 3)
        if (showInteractiveWater) {
            // Rain uses a 256 simulation grid and touch a 512 one; damping, speed and scale values
            // are kept as given.
            interactiveRain.init(this.renderer, this.fbo,256,  false, "RAIN")
            interactiveRain.damping = 0.96f
            interactiveRain.scale = 0.8f

            interactiveTouch.init(this.renderer, this.fbo, 512, true, "TOUCH")
            interactiveTouch.damping = 0.99f
            interactiveTouch.speed = 0.5f
            interactiveTouch.scale = 0.1f
            interactiveTouch.offset = interactiveTouch.getBestTextureOffset(this)
        }

        // Must run before reflectSky and before isInitialized becomes true, so that this first
        // call acquires the program.
        this.recompileShaders()
        this.reflectSky()

        Tracer.trace("WaterLayer.doInit()")
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0f
        isInitialized = true
    }

    override fun doMotion(e: RenderEvent) {
        // Multi-touch gestures are left to other handlers; only single-pointer events are
        // consumed.
        if (e.pointerCount > 1) return

        this.tempPoint.set(e.x, e.y)
        e.handled = true

        val localMouse = globalToLocal(tempPoint, tempPoint)

        val land = checkNotNull(landscapeView.land)
        // Converts the local point to a fraction of the land size, for example x = 500 on a
        // 1000-wide land becomes 0.5.
        localMouse.x /= land.width.toFloat()
        localMouse.y = localMouse.y / land.height.toFloat()
        this.interactiveTouch.onTouch(this, e, localMouse)
    }

    override fun doRender(transform: FloatArray) {
        // No frame is drawn while screenTextureObject reports that it is drawing.
        if (this.screenTextureObject.isDrawing()) return

        val landscape = landscapeView.landscape
        val play = landscape.isPlay
        val sec = (System.currentTimeMillis() - timeStart) / 1000f
        // When paused, delta is 0 but lastTimeSec still advances, so resuming does not jump by the
        // paused duration.
        val deltaTime = if (play) sec - lastTimeSec else 0f
        lastTimeSec = sec
        globalTime += deltaTime
        uvRatio.components[0] = this.width / renderer.width
        // Layer width as a fraction of the screen width, and the layer's height-to-width ratio
        // corrected for screen aspect: a 200×200 layer on 1920×1080 gives 0.104 and 1.778.
        uvRatio.components[1] = renderer.width * this.height / (renderer.height * this.width)

        time.x = time.x + currentManifest.waterSpeedLf * deltaTime
        time.y = time.y + currentManifest.waterSpeed * deltaTime
        // Keeps only the fractional part, so 1.3 becomes 0.3 and −0.2 becomes 0.8, to stop float
        // precision loss over long runs.
        time.x = time.x - Math.floor(time.x.toDouble()).toFloat()
        time.y = time.y - Math.floor(time.y.toDouble()).toFloat()

        // Fixed flow keeps moving at 0.1 m/s converted to scene units, even with no wind.
        val linerMeterAdd = if (manifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) 0.1f/manifest.unitsToMeters else 0f
        windOffset = windOffset.add(Matrix2(windDir * ((currentManifest.windSpeed + linerMeterAdd) * deltaTime), windDir * ((currentManifest.lfWindSpeed + linerMeterAdd) * deltaTime)))
        // High-frequency offsets (a, b) wrap at 27 and low-frequency ones (c, d) at 1. Kotlin's %
        // keeps the sign, so 28.5 becomes 1.5 and −28.5 becomes −1.5.
        windOffset.a = windOffset.a % 27f
        windOffset.b = windOffset.b % 27f
        windOffset.c = windOffset.c % 1f
        windOffset.d = windOffset.d % 1f

        // Reads the x scale (element 0) and translation (elements 12, 13) of the column-major GL
        // matrix to find where the layer sits on screen; touchX and touchY place touch ripples and
        // the drawn quad.
        val h = 1f / (this.width * 0.5f * transform[0])
        var touchX = -transform[12] - 1f
        // The floor of 1e-8 avoids division by zero when 2/h equals 2.
        touchX /= max(2f/h - 2f, 0.00000001f)
        touchX = 2f * touchX - 1f
        touchX *= (1f - h) * 0.5f

        var touchY = transform[13] * 0.5f + 0.5f
        touchY -= uvRatio.components[1] / h


        // Blending and scissoring are off while the offscreen simulations render into the
        // framebuffer, and are turned back on before the final quad.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        // interactive water
        if (showInteractiveWater) {
            interactiveRain.update(deltaTime, globalTime)
            interactiveTouch.update(deltaTime, globalTime)
        }

        // geometric waves
        val wParams = params3.clone()
        if (!geoWaves.isLoaded) wParams[2] = 0f // waveHeight
        geoWaves.update(wParams, time.x, windOffset)

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)

        // draw
        shader.use()

        shader.setUniformMatrix("uMVMatrix", transform, 1)
        shader.setUniformFloats("resolution", resolution, 1)
        shader.setUniformFloats("touch", floatArrayOf(touchX, -h * touchY, h, interactiveTouch.offset.y), 1)
        shader.setUniformVec2("uv_ratio", uvRatio.components, 1)
        shader.setUniformFloats("params", params, 1)
        shader.setUniformFloats("params2", params2, 1)
        shader.setUniformFloats("params3", wParams, 1)
        shader.setUniformFloats("params4", params4, 1)
        if (this.isFoamVisible)
            // When foam is hidden, params5 is not uploaded and the shader keeps whatever value it
            // last received.
            shader.setUniformFloats("params5", params5, 1)
        shader.setUniformFloats("color", currentManifest.color, 1)
        shader.setUniformVec2("rotation", rot.values, 1)
        shader.setUniformFloats("offset", windOffset.values, 1)
        shader.setUniformFloats("fog_params", fogParams.values, 1)
        shader.setUniformFloats("fog_params2", fogParams2, 1)
        shader.setUniformFloats("sun_params", sunParams, 1)
        shader.setUniformFloats("sun_color", sunColor.values, 1)
        shader.setUniformFloats("ambient", ambientColor.values, 1)
        shader.setUniformVec2("time", time.components, 1)

        screenTextureObject.renderTexture.setMipMapGenerated(false)
        screenTextureObject.renderTexture.let {
            bindBaseTexture(it, 2, 0)
        }
        waterMaskTexture?.let {
            bindBaseTexture(it, 1, 1)
        }
        // Texture units 2–6 hold the ripple normals (or the 1×1 dummy), geometric wave data, foam,
        // and rain and touch ripple normals.
        var r = ripple
        if (r==null) r = rippleDummy
        r.activate(2)
        geoWaves.dataTexture.activate(3)
        foam.activate(4)
        if (showInteractiveWater) {
            interactiveRain.normalTexture.activate(5)
            interactiveTouch.normalTexture.activate(6)
        }

        val pos = uvRatio.components[1] / h
        val pos2 = Matrix2(0f, 0f, 1f, pos)

        // Maps the mask bounding box into texture space: x spans 0 to 1 directly, y is flipped (1
        // − bottom, 1 − top), scaled by pos and shifted by touchY.
        val tx1 = pos2[0] + (pos2[2] - pos2[0]) * this.manifest.maskAabb.x
        val ty1 = pos2[1] + (pos2[3] - pos2[1]) * (1f - this.manifest.maskAabb.bottom) + touchY
        val tx2 = pos2[0] + (pos2[2] - pos2[0]) * this.manifest.maskAabb.right
        val ty2 = pos2[1] + (pos2[3] - pos2[1]) * (1f - this.manifest.maskAabb.y) + touchY
        val pos1 = Matrix2(tx1, ty1, tx2, ty2)

        // Changes the [0, 1] coordinates into clip space [−1, 1]: a box from 0.25 to 0.75 becomes
        // −0.5 to 0.5.
        val screenPos = pos1.scale(2f).subtract(1f)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // One quad draws the whole surface, with the same rectangle used as texture coordinates,
        // under standard alpha blending.
        quad.drawQuad(RectF(screenPos[0], screenPos[1], screenPos[2] - screenPos[0], screenPos[3] - screenPos[1]), RectF(pos1[0], pos1[1], pos1[2] - pos1[0], pos1[3] - pos1[1]))
    }

    override fun doStageAdded() {

        // These subscriptions are removed again in doStageRemoved, and reflectSky runs at once so
        // values match the current sky.
        skyModel.onChange.add(this::onSkyChange)

        landscapeView.landscape.onPlayChange.add(this::onLandscapePlayChange)
        soundController?.setPlay(landscapeView.isPlay)

        this.reflectSky()
    }

    override fun doStageRemoved() {
        soundController?.setPlay(false)
        skyModel.onChange.remove(this::onSkyChange)
        landscapeView.landscape.onPlayChange.remove(this::onLandscapePlayChange)
    }

    val manifest: WaterManifest
        get() = checkNotNull(this.landscapeView.info.manifest.water)

    val skyModel: SkyModel
        get() = this.landscapeView.skyModel

    val stageModel: YoStageModel
        get() = this.skyModel.stageModel

    fun loadGeoWavesAnimationData(path: String) {
        Log2.info("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return

        // The queued task runs on the renderer before its next draw calls, so the GL upload
        // happens on the GL thread; a render is then requested to show the waves.
        landscapeView.yostage.renderer.beforeDrawCalls.add(Runnable {
            this.geoWaves.loadAnimationData(this.landscapeView.yostage.renderer, path)
            Tracer.trace("WaterLayer.loadGeoWavesAnimationData()")

            if (isGlInitialized) renderer.surfaceView.requestRender()
        })
    }

    fun loadRippleNormalmap(path: String) {
        Log2.info("WaterLayer.loadRippleNormalmap($path/${manifest.normals})")
        threadController.post {
            // The disposal check runs when the posted task executes; the GL task it queues does
            // not check again.
            if (landscapeView.isDisposed) return@post
            landscapeView.yostage.renderer.beforeDrawCalls.add(Runnable {
                this.ripple = landscapeView.yostage.renderer.textureCache.acquireTexture(Platform.getContext(), path + "/" + manifest.normals, 44)
                Tracer.trace("WaterLayer.loadRippleNormalmap()")
                if (isGlInitialized) renderer.surfaceView.requestRender()
            })
        }
    }

    fun setFog(distanceM: Float, fogThinning: Float) {
        // Distance is capped at 3700 m. The coefficient is the larger of the 7000 m value and the
        // capped one, so fog never gets thinner than at 7000 m. fogParams2[3] is the capped
        // distance over 3700: 1850 m gives 0.5.
        val distMist = min(distanceM, 3700f)
        val farK = AirModel.computeMistK(7000f)
        val nearK = AirModel.computeMistK(distMist)
        val occlusionMistK = max(farK, nearK)
        fogParams[3] = fogThinning * occlusionMistK // fog thinning
        this.fogParams2[3] = distMist / 3700f // fog distance
    }

    fun setFogColor(color: Int) {
        this.fogParams.setFromVector3(Vector3(color))
    }

    fun setSize(width: Float, height: Float) {
        // Calls with an unchanged size do nothing; otherwise hitRect is created or resized to the
        // new size.
        if (this.width == width && this.height == height) return

        this.width = width
        this.height = height
        var r = hitRect
        if (r == null) {
            hitRect = RectF(0f,0f, width,height)
        }
        else {
            r.width = width
            r.height = height
        }
    }

    var soundController: OceanSoundController? = null
        set(value) {
            field = value
            value?.let {
                // A newly attached controller plays only if the landscape is playing and the layer
                // is on a stage.
                it.setPlay(landscapeView.isPlay && this.stage != null)
            }
        }

    fun setWindDirection(windImpact: Float) {
        if (manifest.flowDirectionType == WaterManifest.FlowDirectionType.FIXED) return

        // Rotates the downward vector by the wind angle, then pushes it 0.5 sideways so flow
        // always has a horizontal part: angle 0 gives (0, −1), then (0.5, −1), normalized to about
        // (0.447, −0.894).
        var wind = Vector2(0f, -1f).rotate(windImpact)
        wind += Vector2(if (wind.x<0f) -0.5f else 0.5f, 0f)
        wind.normalize()

        windDir = wind
        // In semicircle mode, a direction pointing against flowDirection loses that component,
        // leaving only the part at right angles to the flow.
        if (manifest.flowDirectionType == WaterManifest.FlowDirectionType.SEMICIRCLE) {
            val scalar = manifest.flowDirection.dot(windDir)
            if (scalar < 0f) {
                windDir = windDir - manifest.flowDirection.scale(scalar)
                windDir.normalize()
            }
        }
    }

    fun setWindSpeed(speedMs: Float) {
        // speedNorm is speed over about 18.92 m/s, capped at 1; negative speeds keep their sign,
        // and sign also flips speedHf.
        val speedNorm = normalizeWindSpeed(speedMs)
        val sign = Math.signum(speedMs)

        // With real reflections, colour alpha rises with wind: 1.25 m/s gives 0.5, and 2.5 m/s or
        // more gives 1.
        if (manifest.useRealReflection) currentManifest.color[3] = min(speedMs / 2.5f, 1f)

        // Grows with speed squared: 8 m/s gives 0.6125·64/80 = 0.49, while waveInc reaches 1 at 8
        // m/s.
        val speedHf = 0.6125f * speedMs * speedMs * 1f / 80f * sign
        val waveInc = InterpolationUtils.smoothstep(min(speedMs / 8f, 1f))

        currentManifest.waveFrequencyX = 0.25f
        currentManifest.waveFrequencyY = 0.5f
        this.params4[2] = currentManifest.waveFrequencyX
        this.params4[3] = currentManifest.waveFrequencyY
        val avWaveFreq = (currentManifest.waveFrequencyX + currentManifest.waveFrequencyY) * 0.5f
        currentManifest.windSpeed = speedHf * manifest.windSpeed * avWaveFreq * 1.5f
        currentManifest.lfWindSpeed = speedHf * manifest.lfWaveFrequency * manifest.windSpeed * manifest.lfWindSpeed

        // Ocean coast waves start only above speedNorm 0.15, so 0.5 gives 0.35^0.6 ≈ 0.53; other
        // water uses the square root, so 0.5 gives about 0.71.
        val coastWaveK =  if (currentManifest.type == WaterManifest.Type.OCEAN) max(0f, speedNorm - 0.15f).pow(0.6f) else Math.pow(speedNorm.toDouble(), 0.5).toFloat()
        params3[2] = manifest.lfWaveHeight * coastWaveK * (0.8f * waveInc + 0.2f)
        params4[0] = manifest.lfWaveChoppy * Math.sqrt(speedNorm.toDouble()).toFloat()

        params3[3] = manifest.lfWaveFrequency
        // Divides the low-frequency wave frequency by 0.4 in calm and by 1.0 at 8 m/s or more, so
        // calm water has shorter low-frequency waves.
        params3[3] = params3[3] / (0.4f + waveInc * 0.6f)

        // Short-wave height is capped by max(1 − coastWaveK, 0.75), so the factor never drops
        // below 0.75 even when coast waves are strong.
        val waveHeightHf = InterpolationUtils.smoothstep(Math.sqrt(speedNorm.toDouble()).toFloat()) * 1.5f * max(1f-coastWaveK, 0.75f)
        params2[2] = manifest.waveHeight * waveHeightHf

        currentManifest.waterSpeed = manifest.waterSpeed * (1f + 0.2f * speedNorm)

        params3[0] = manifest.lengthyReflections - 0.15f * speedNorm
        params3[1] = manifest.smoothReflections * (1f + speedNorm.pow(0.333f) * manifest.smoothReflectionsMax)
        params2[3] = min(manifest.opacity * (0.9f + speedNorm * 0.3f), 1f)
        params2[1] = min(manifest.fresnelF0 + speedNorm * 0.1f, 1f)

        if (this.isFoamVisible) {
            // Foam terms move from (0.95, 0.1, 0.3, 0) in calm to (0.2, 0.05, 0.99, 0.75) at
            // speedNorm 1.
            params5[0] = InterpolationUtils.lerp(0.95f, 0.2f, Math.pow(speedNorm.toDouble(), 0.5).toFloat())
            params5[1] = InterpolationUtils.lerp(0.1f, 0.05f, speedNorm)
            params5[2] = InterpolationUtils.lerp(0.3f, 0.99f, speedNorm)
            params5[3] = speedNorm.pow(1.2f) * 0.75f
        }

        params[2] = speedNorm
    }

    companion object {
        /**
         * 8^1.5·0.836 ≈ 18.92, so 9.46 m/s gives 0.5 and 18.92 m/s or more gives 1.
         */
        fun normalizeWindSpeed(speed:Float) = min(speed / (8f.pow(1.5f) * 0.836f), 1f)
    }
}
