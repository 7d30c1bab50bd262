/*
 * Renders one frame of a looping 64-texture wave animation into a single data texture on the GPU.
 * init stores the renderer and the shared frame buffer and creates the 256x256 target texture. The
 * first recompileShaders call acquires the shader, so it must run before update or dispose, and
 * loadAnimationData fills the 64 frame slots from PNG files. Each update picks two neighbouring
 * frames from the time, binds them to texture units 0 and 1 with the blend fraction as a uniform,
 * and draws a full-screen quad into the data texture, which other code reads through
 * getDataTexture.
 */
package yo.lib.gl.effects.water.real;

import android.content.Context;
import android.opengl.GLES20;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Platform;
import rs.lib.mp.atlas.RectF;
import rs.lib.mp.gl.FrameBuffer;
import rs.lib.mp.gl.Matrix2;
import rs.lib.mp.gl.QuadRenderer;
import rs.lib.mp.gl.ShaderProgram;
import rs.lib.mp.gl.Texture;
import rs.lib.mp.gl.TextureCache;
import rs.lib.mp.gl2.GlStageRenderer;

public final class GeometricWaves {
   /**
    * Used only as the time multiplier in update, so 128 animation frames pass per unit of time.
    */
   private static final int GEO_WAVE_RESOLUTION = 128;
   /**
    * Size of the frame array; loading, disposal and frame wrap-around all loop or wrap over this
    * count.
    */
   private static final int NUM_GEO_TEXTURES = 64;
   private FrameBuffer fbo;
   private Texture geoWavesData;
   /**
    * Slots stay null until loadAnimationData fills them, and update skips binding a null slot.
    */
   private Texture[] geoWavesAnimation = new Texture[NUM_GEO_TEXTURES];
   private ShaderProgram geoWavesShader;
   /**
    * False until the first recompileShaders call acquires geoWavesShader; once true, later calls
    * only recompile that program.
    */
   private boolean isInitialized;
   private QuadRenderer quad = new QuadRenderer();
   private GlStageRenderer renderer;

   public GeometricWaves() {
   }

   /**
    * Needs init and a prior recompileShaders call, otherwise reading the first unset lateinit
    * field throws. The shader and frames go back through the texture cache they came from, while
    * the data texture, built directly in init, is released on its own.
    */
   public final void dispose() {
      GlStageRenderer stageRenderer = this.renderer;
      if(stageRenderer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("renderer");
      }

      TextureCache textureManager = stageRenderer.getTextureCache();
      ShaderProgram shader = this.geoWavesShader;
      if(shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      textureManager.releaseProgram(shader);
      byte index = 0;

      for(int count = NUM_GEO_TEXTURES; index < count; ++index) {
         stageRenderer = this.renderer;
         if(stageRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
         }

         stageRenderer.getTextureCache().releaseTexture(this.geoWavesAnimation[index]);
      }

      Texture dataTexture = this.geoWavesData;
      if(dataTexture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      dataTexture.release();
   }

   public final Texture getDataTexture() {
      Texture dataTexture = this.geoWavesData;
      if(dataTexture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      return dataTexture;
   }

   public final void init(GlStageRenderer renderer, FrameBuffer fbo) {
      Intrinsics.checkNotNullParameter(renderer, "renderer");
      Intrinsics.checkNotNullParameter(fbo, "fbo");
      this.renderer = renderer;
      this.fbo = fbo;
      this.geoWavesData = new Texture(256, 256, 4, 2, 0);
   }

   /**
    * Only slot 0 is checked; loadAnimationData fills every slot in one pass, so a non-null first
    * slot stands for the whole set.
    */
   public final boolean isLoaded() {
      boolean loaded;
      if(this.geoWavesAnimation[0] != null) {
         loaded = true;
      } else {
         loaded = false;
      }

      return loaded;
   }

   /**
    * Acquires path/anim0.png through path/anim63.png in order through the renderer's texture
    * cache, storing frame i in slot i.
    */
   public final void loadAnimationData(GlStageRenderer renderer, String path) {
      Intrinsics.checkNotNullParameter(renderer, "renderer");
      Intrinsics.checkNotNullParameter(path, "path");
      byte index = 0;

      for(int count = NUM_GEO_TEXTURES; index < count; ++index) {
         Texture frameTexture = renderer.getTextureCache().acquireTexture(Platform.getContext(), path + "/anim" + index + ".png", 2);
         this.geoWavesAnimation[index] = frameTexture;
      }

   }

   /**
    * Requires init, since the first call reads renderer. The first call acquires geo_waves.glsl
    * with the given macros, and every later call recompiles that same program with the new macro
    * set.
    */
   public final void recompileShaders(Set<String> macros) {
      Intrinsics.checkNotNullParameter(macros, "macros");
      if(this.isInitialized) {
         ShaderProgram shader = this.geoWavesShader;
         if(shader == null) {
            Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
         }

         shader.recompile(macros);
      } else {
         GlStageRenderer stageRenderer = this.renderer;
         if(stageRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
         }

         TextureCache textureManager = stageRenderer.getTextureCache();
         Context context = Platform.getContext();
         stageRenderer = this.renderer;
         if(stageRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
         }

         this.geoWavesShader = textureManager.acquireProgram(context, stageRenderer, "water/shaders/geo_waves.glsl", macros);
         this.isInitialized = true;
      }

   }

   public final void update(float[] params3, float time, Matrix2 windOffset) {
      Intrinsics.checkNotNullParameter(params3, "params3");
      Intrinsics.checkNotNullParameter(windOffset, "windOffset");
      // Frames advance 128 per unit of time and wrap every 64, so the animation repeats every 0.5
      // time units. For time 0.52: scaledTime 66.56, frame 66 % 64 = 2, nextFrame 3, frameTime
      // 0.56; at frame 63 nextFrame wraps to 0. Time is expected to be non-negative, because a
      // negative floor gives a negative remainder and a negative array index.
      float scaledTime = (float)GEO_WAVE_RESOLUTION * time;
      double scaledTimeDouble = (double)scaledTime;
      int frame = (int)(float)Math.floor(scaledTimeDouble) % NUM_GEO_TEXTURES;
      int nextFrame = (frame + 1) % NUM_GEO_TEXTURES;
      float frameTime = scaledTime - (float)Math.floor(scaledTimeDouble);
      ShaderProgram shader = this.geoWavesShader;
      if(shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.use();
      shader = this.geoWavesShader;
      if(shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      // frameTime is the 0..1 fraction the shader uses to mix the two frames bound below.
      shader.setUniformFloat("geo_frame_time", frameTime);
      shader = this.geoWavesShader;
      if(shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.setUniformFloats("params3", params3, 1);
      shader = this.geoWavesShader;
      if(shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.setUniformFloats("offset", windOffset.getValues(), 1);
      // The current frame goes to unit 0 and the next frame to unit 1.
      Texture frameTexture = this.geoWavesAnimation[frame];
      if(frameTexture != null) {
         frameTexture.activate(0);
      }

      frameTexture = this.geoWavesAnimation[nextFrame];
      if(frameTexture != null) {
         frameTexture.activate(1);
      }

      FrameBuffer frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      Texture dataTexture = this.geoWavesData;
      if(dataTexture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      int width = dataTexture.getWidth();
      dataTexture = this.geoWavesData;
      if(dataTexture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      // The frame buffer is resized to the data texture's size before it is bound and the texture
      // attached as its first colour target.
      frameBuffer.resize(width, dataTexture.getHeight());
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      dataTexture = this.geoWavesData;
      if(dataTexture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      frameBuffer.attachTexture(0, dataTexture, true);
      // With blending and scissoring off, the quad overwrites every texel of the data texture
      // instead of mixing with or skipping old contents.
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
      // The first rectangle spans clip space from -1 to 1 and the second maps the full 0..1
      // texture range.
      this.quad.drawQuad(new RectF(-1.0F, -1.0F, 2.0F, 2.0F), new RectF(0.0F, 0.0F, 1.0F, 1.0F));
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
   }
}
