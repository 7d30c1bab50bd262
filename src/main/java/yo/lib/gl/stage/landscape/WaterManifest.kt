/*
 * Holds the shading, wave and camera parameters for one water surface and fills them from a
 * landscape JSON description. readJson reads the camera and reflection settings, derives the flow
 * direction, the base color and the real-reflection flag, and then applies a preset chosen by the
 * "type" string, which also rescales camera altitude by unitsToMeters. computeProjection is run
 * afterwards with a pixel height, and it divides biasY in place, so calling it a second time
 * divides biasY again. The macros set gathers shader define names across these steps, and clone
 * gives an independent copy of every field.
 */
package yo.lib.gl.stage.landscape

import android.graphics.Color
import rs.lib.AppLog
import kotlin.math.atan
import kotlin.math.tan
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.atlas.RectF
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.gl.Vector2
import rs.lib.mp.json.JsonUtil

class WaterManifest() {
    enum class Type {
        NEAR, FAR, OCEAN
    }

    enum class FlowDirectionType {
        FREE, SEMICIRCLE, FIXED
    }

    /**
     * Assigned only in readJson, so clone before readJson throws
     * UninitializedPropertyAccessException on copyOf.
     */
    lateinit var color: FloatArray

    var normals: String = "normal0.png"

    var angleX: Float = 0f
    var camY: Float = 0f
    var biasY: Float = 0f
    var dirZ: Float = 0f

    var fresnelF0: Float = 0f
    var opacity: Float = 0f

    var lengthyReflections: Float = 0f
    var smoothReflections: Float = 0f
    var smoothReflectionsMax: Float = 0f
    var waterSpeed: Float = 0f
    var waveHeight: Float = 0f
    var waveFrequencyX = 0.25f
    var waveFrequencyY = 0.25f

    var waterSpeedLf = 0.07f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f
    var unitsToMeters: Float = 1f

    var lfWindSpeed: Float = 0f
    var windSpeed: Float = 0f
    var fov: Float = 90f
    var horizonLevel: Float = 0.5f
    var flowDirection = Vector2()
    var reflectionPercent: Float = 1f
    var useRealReflection: Boolean = false
    var allowFoam: Boolean = true
    var maskAabb = RectF(0f, 0f, 1f, 1f)

    /**
     * readJson only adds names here and never removes them, so reading a second JSON into the same
     * instance keeps the earlier macros.
     */
    var macros = mutableSetOf<String>()

    var type: Type = Type.NEAR
    var flowDirectionType = FlowDirectionType.FREE

    /**
     * Mutable members (color, flowDirection, maskAabb, macros) get fresh copies, so edits to the
     * clone never reach this instance; maskAabb is copied into the clone's own RectF through
     * setFrom.
     */
    fun clone(): WaterManifest {
        val instance = WaterManifest()
        instance.normals = normals
        instance.angleX = angleX
        instance.camY = camY
        instance.biasY = biasY
        instance.dirZ = dirZ
        instance.fresnelF0 = fresnelF0
        instance.opacity = opacity
        instance.waveHeight = waveHeight
        instance.lengthyReflections = lengthyReflections
        instance.smoothReflections = smoothReflections
        instance.smoothReflectionsMax = smoothReflectionsMax
        instance.waterSpeed = waterSpeed
        instance.waterSpeedLf = waterSpeedLf
        instance.waveFrequencyX = waveFrequencyX
        instance.waveFrequencyY = waveFrequencyY
        instance.lfWaveHeight = lfWaveHeight
        instance.lfWaveFrequency = lfWaveFrequency
        instance.lfWaveChoppy = lfWaveChoppy
        instance.lfWindSpeed = lfWindSpeed
        instance.windSpeed = windSpeed
        instance.unitsToMeters = unitsToMeters
        instance.allowFoam = allowFoam
        instance.fov = fov
        instance.horizonLevel = horizonLevel
        instance.flowDirection = Vector2(flowDirection)
        instance.reflectionPercent = reflectionPercent
        instance.useRealReflection = useRealReflection
        instance.color = color.copyOf()
        instance.maskAabb.setFrom(maskAabb)
        instance.macros = macros.toMutableSet()
        instance.type = type
        instance.flowDirectionType = flowDirectionType
        return instance
    }

    /**
     * Example: with fov 90, dirZ = 1/tan(45°) = 1. With height 1000 and horizonLevel 250,
     * (250/1000)*2-1 = -0.5, atan(-0.5) = -26.57°, and negating it gives angleX = 26.57.
     */
    fun computeProjection(height: Int) {
        // Focal distance derived from the vertical field of view
        dirZ = 1f / tan(Math.toRadians(fov * 0.5).toFloat())
        // The horizon row is mapped to the -1..1 range, then divided by the focal distance to give
        // the tangent of the tilt angle.
        angleX = Math.toDegrees(-atan((horizonLevel / height * 2 - 1) / dirZ).toDouble()).toFloat()
        biasY /= height
    }

    fun readJson(json: JsonElement) {
        // If no string comes back, the cast to String throws before any field is changed.
        val type = JsonUtil.getString(json, "type") as String

        fov = JsonUtil.getFloat(json, "cameraFieldOfViewDegrees", 90f)
        // Example: fov 90 gives dirZ 1, and fov 36 gives 1/tan(18°) ≈ 3.08, which picks the
        // alternate near normals below.
        dirZ = 1f / tan(Math.toRadians(fov * 0.5).toFloat())
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0.5f)
        camY = JsonUtil.getFloat(json, "cameraAltitudeMeters", 2f)
        biasY = JsonUtil.getFloat(json, "reflectionShift", 0f)
        reflectionPercent = JsonUtil.getFloat(json, "reflectionPercent", 1f)

        // The ocean key is checked first, so it wins when both keys are present. Without either
        // key the flow vector is zero.
        if (JsonUtil.hasKey(json, "oceanFlowDirectionDegrees")) {
            val degrees = JsonUtil.getFloat(json, "oceanFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotate(-degrees)
            flowDirectionType = FlowDirectionType.SEMICIRCLE
        } else if (JsonUtil.hasKey(json, "riverFlowDirectionDegrees")) {
            val degrees = JsonUtil.getFloat(json, "riverFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotate(-degrees)
            flowDirectionType = FlowDirectionType.FIXED
        } else {
            flowDirection = Vector2(0f)
            flowDirectionType = FlowDirectionType.FREE
        }

        // The small tolerance treats rounding noise as a full 1; 0.99 enables real reflection, but
        // 0.9999995 does not.
        useRealReflection = reflectionPercent < 1f - 1E-6f
        if (useRealReflection) macros.add("USE_REAL_REFLECTION")

        // Channels are scaled to 0..1, so 128 becomes about 0.502. Alpha is always set to 1,
        // whatever the parsed color holds.
        val instance = ColorUtils.parseColor(JsonUtil.getString(json, "color") as String, 0)
        color = FloatArray(4)
        color[0] = Color.red(instance) / 255f
        color[1] = Color.green(instance) / 255f
        color[2] = Color.blue(instance) / 255f
        color[3] = 1f

        // Each preset overwrites the wave and shading fields and divides camY by unitsToMeters.
        // For example, the default 2 m altitude becomes about 0.267 for far and ocean, and 1 for
        // near. An unknown type only logs, so type, the presets and camY keep their earlier
        // values, and camY stays in meters.
        when (type) {
            "far" -> {
                this.type = Type.FAR
                this.normals = "normal1.png"

                this.fresnelF0 = 0.2f
                this.opacity = 0.8f

                this.waveHeight = 0.33f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.0f
                this.smoothReflectionsMax = 10.0f
                this.waterSpeed = 0.005f

                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.15f
                this.lfWaveChoppy = 0.42f
                this.lfWindSpeed = 0.9f
                this.waterSpeedLf = 0.07f

                this.windSpeed = 0.5f

                this.unitsToMeters = 7.5f
                this.camY = this.camY / this.unitsToMeters
                this.allowFoam = true
            }

            "near" -> {
                this.type = Type.NEAR

                this.fresnelF0 = 0.0f
                this.opacity = 0.5f

                this.waveHeight = 0.12f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.5f
                this.smoothReflectionsMax = 4.5f
                this.waterSpeed = 0.008f

                this.lfWaveHeight = 0.4f
                this.lfWaveFrequency = 0.07f
                this.lfWaveChoppy = 0.4f
                this.lfWindSpeed = 0.7f
                this.waterSpeedLf = 0.07f

                this.windSpeed = 1.0f

                // dirZ above about 3 means a vertical fov under about 37 degrees.
                if (dirZ > 2.999f) {
                    this.normals = "normal02.png"
                } else {
                    this.normals = "normal0.png"
                }

                this.unitsToMeters = 2f
                this.camY = this.camY / this.unitsToMeters
                this.allowFoam = false
            }

            "ocean" -> {
                this.type = Type.OCEAN
                this.normals = "normal11.png"

                this.fresnelF0 = 0.1f
                this.opacity = 0.85f

                this.waveHeight = 0.3f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.0f
                this.smoothReflectionsMax = 10.0f
                this.waterSpeed = 0.01f

                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.15f
                this.lfWaveChoppy = 0.4f
                this.lfWindSpeed = 1.2f
                this.waterSpeedLf = 0.07f

                this.windSpeed = 0.5f

                this.unitsToMeters = 7.5f
                this.camY = this.camY / this.unitsToMeters
                this.allowFoam = true

                // Only the ocean preset adds this define.
                macros.add("OCEAN")
            }

            else -> AppLog.error("Unknown water type: $type")
        }
    }
}
