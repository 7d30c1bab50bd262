/*
 * Runs a touch- and rain-driven ripple simulation on the GPU and turns its state into a normal
 * map. init acquires three shader programs, each with the given mode as its only macro, and
 * creates two state textures of the same format plus a normal texture, all rendered through one
 * shared frame buffer. onTouch projects screen touches onto the water plane and stores the current
 * and previous point. Each update runs the liquid shader from one state texture into the other,
 * alternating by step parity. It then runs the normals shader on the new state into the third
 * texture and rebuilds its mipmaps.
 */
package yo.lib.gl.effects.water.real;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Platform;
import rs.lib.mp.atlas.PointF;
import rs.lib.mp.atlas.RenderEvent;
import rs.lib.mp.atlas.RectF;
import rs.lib.mp.gl.FrameBuffer;
import rs.lib.mp.gl.InterpolationUtils;
import rs.lib.mp.gl.Matrix2;
import rs.lib.mp.gl.QuadRenderer;
import rs.lib.mp.gl.ShaderProgram;
import rs.lib.mp.gl.Texture;
import rs.lib.mp.gl.TextureCache;
import rs.lib.mp.gl.Vector2;
import rs.lib.mp.gl.Vector3;
import rs.lib.mp.gl2.GlStageRenderer;

public final class InteractiveRipple {
   /**
    * Multiplies the horizontal touch coordinate together with the layer's resolution[2] value.
    */
   private static final float HORIZONTAL_STRETCH = 0.5F;
   /**
    * Converts frame delta into the simulation step, which update caps at 1.
    */
   private static final float INTERACTIVE_TIME_SPEED = 80.0F;
   /**
    * The ray origin sits at z = -3 in both convertTouchToTexCoords and getBestTextureOffset, which
    * keeps the two projections consistent.
    */
   private static final float ORI_Z = 3.0F;
   private FrameBuffer fbo;
   /**
    * Slots 0 and 1 are the alternating simulation states; slot 2 is the normal texture returned by
    * getNormalTexture.
    */
   private Texture[] interactiveData;
   /**
    * Index order follows the file names in init: 0 spring, 1 liquid, 2 normals; update runs 1 then
    * 2.
    */
   private ShaderProgram[] interactiveShaders;
   private QuadRenderer quad = new QuadRenderer();
   private GlStageRenderer renderer;
   /**
    * Width and height of every simulation texture, replaced in init.
    */
   private int size = 256;
   /**
    * Counts completed updates; its parity picks the source and target state texture, and zero
    * marks the first run.
    */
   private int step;
   /**
    * The first column holds the latest touch point and the second the previous one; Matrix2(-1) is
    * the no-touch value.
    */
   private Matrix2 touch = new Matrix2(-1.0F);
   /**
    * Set by onTouch and cleared at the end of each update, so a stored touch reaches the shader on
    * one update only.
    */
   private boolean newTouchAvailable;
   /**
    * Passed unchanged to the liquid shader as the fourth params0 component.
    */
   private float rainIntensity = -100.0F;
   private float scale = 1.0F;
   private float speed = 1.0F;
   private float damping = 0.98F;
   private boolean clampedCoords;
   /**
    * Texture-space shift applied in convertTouchToTexCoords; getBestTextureOffset computes a value
    * meant for it.
    */
   private Vector2 offset = new Vector2(0.0F);

   /**
    * Maps a touch point given as 0..1 per axis to simulation texture coordinates. It casts a ray
    * from an origin above the water at z = -3 and intersects it with the plane y = 0. For point
    * (0.75, 0.5) the screen position becomes (0.5, 0) before the horizontal stretch.
    */
   private final Vector2 convertTouchToTexCoords(WaterLayer layer, PointF point) {
      Vector2 screen = new Vector2(point.x * 2.0F - 1.0F, point.y * 2.0F - 1.0F);
      screen.setX(screen.getX() * (layer.getResolution()[2] * HORIZONTAL_STRETCH));
      Vector3 direction = new Vector3(screen.getX(), -screen.getY(), layer.getParams2()[0]);
      // Only the Y and Z components are rotated by the layer rotation, which tilts the ray up or
      // down without turning it sideways.
      direction.setYZ(direction.getYZ().transform(layer.getRot()));
      Vector3 origin = new Vector3(0.0F, layer.getParams()[0], -ORI_Z);
      direction.normalize();
      // intersection of the view ray with the water plane
      Vector2 texCoords = origin.getXZ().minus(direction.getXZ().scale(origin.getY() / direction.getY())).scale(-this.scale);
      // The negated, scaled hit point is shifted by offset: x moves by 1 - offset.x and y by
      // offset.y.
      texCoords.setX(texCoords.getX() - (this.offset.getX() - 1.0F));
      texCoords.setY(texCoords.getY() + this.offset.getY());
      InterpolationUtils.InterpolationCompanion interpolation;
      // clampedCoords, set in init, chooses between pinning coordinates to 0..1 and wrapping them
      // with period 1.
      if(this.clampedCoords) {
         interpolation = InterpolationUtils.Companion;
         texCoords.setX(interpolation.clamp(texCoords.getX(), 0.0F, 1.0F));
         texCoords.setY(interpolation.clamp(texCoords.getY(), 0.0F, 1.0F));
      } else {
         interpolation = InterpolationUtils.Companion;
         texCoords.setX(interpolation.wrap(texCoords.getX(), 1.0F));
         texCoords.setY(interpolation.wrap(texCoords.getY(), 1.0F));
      }

      return texCoords;
   }

   /**
    * Needs init to have run. The three programs go back through the texture cache they came from,
    * and the three textures, created directly in init, are released one by one.
    */
   public final void dispose() {
      GlStageRenderer stageRenderer = this.renderer;
      if(stageRenderer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("renderer");
      }

      TextureCache textureManager = stageRenderer.getTextureCache();
      ShaderProgram[] shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      textureManager.releaseProgram(shaders[0]);
      stageRenderer = this.renderer;
      if(stageRenderer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("renderer");
      }

      textureManager = stageRenderer.getTextureCache();
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      textureManager.releaseProgram(shaders[1]);
      stageRenderer = this.renderer;
      if(stageRenderer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("renderer");
      }

      textureManager = stageRenderer.getTextureCache();
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      textureManager.releaseProgram(shaders[2]);
      Texture[] data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[0].release();
      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[1].release();
      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[2].release();
   }

   /**
    * Casts the same ray that convertTouchToTexCoords builds for a touch at point (0.5, 1) and
    * finds the Z where it meets y = 0. Passing the result to setOffset makes that touch map to
    * texture x = -scale*0 - (0.5 - 1) = 0.5 and y = -scale*z + scale*z + 1 = 1, so this screen
    * point lands on the texture's far edge.
    */
   public final Vector2 getBestTextureOffset(WaterLayer water) {
      Intrinsics.checkNotNullParameter(water, "water");
      Vector3 direction = new Vector3(0.0F, -1.0F, water.getParams2()[0]);
      direction.setYZ(direction.getYZ().transform(water.getRot()));
      Vector3 origin = new Vector3(0.0F, water.getParams()[0], -ORI_Z);
      direction.normalize();
      float distance = origin.getZ() - direction.getZ() * (origin.getY() / direction.getY());
      return new Vector2(0.5F, distance * this.scale + 1.0F);
   }

   public final float getDamping() {
      return this.damping;
   }

   public final Texture getNormalTexture() {
      Texture[] data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      return data[2];
   }

   public final Vector2 getOffset() {
      return this.offset;
   }

   public final float getRainIntensity() {
      return this.rainIntensity;
   }

   public final float getScale() {
      return this.scale;
   }

   public final float getSpeed() {
      return this.speed;
   }

   /**
    * Stores the shared renderer and frame buffer and builds all GPU resources, replacing any set
    * up before. The two state textures share size, format and flags, and clampedCoords adds flag
    * 16 to every texture's flags.
    */
   public final void init(GlStageRenderer renderer, FrameBuffer fbo, int size, boolean clampedCoords, String mode) {
      Intrinsics.checkNotNullParameter(renderer, "renderer");
      Intrinsics.checkNotNullParameter(fbo, "fbo");
      Intrinsics.checkNotNullParameter(mode, "mode");
      this.renderer = renderer;
      this.fbo = fbo;
      this.size = size;
      this.clampedCoords = clampedCoords;
      Set macros = SetsKt.setOf(mode);
      this.interactiveShaders = new ShaderProgram[]{renderer.getTextureCache().acquireProgram(Platform.getContext(), renderer, "water/shaders/interactive_spring.glsl", macros), renderer.getTextureCache().acquireProgram(Platform.getContext(), renderer, "water/shaders/interactive_liquid.glsl", macros), renderer.getTextureCache().acquireProgram(Platform.getContext(), renderer, "water/shaders/interactive_normals.glsl", macros)};
      byte flags;
      if(clampedCoords) {
         flags = 16;
      } else {
         flags = 0;
      }

      this.interactiveData = new Texture[]{new Texture(size, size, 2, flags | 1, 1), new Texture(size, size, 2, flags | 1, 1), new Texture(size, size, 4, flags | 4 | 8 | 32 | 0, 0)};
   }

   /**
    * A down event stores the point in both columns, so the first segment has zero length. A move
    * copies the old current point into the second column before storing the new one. Any other
    * event resets touch to Matrix2(-1) without touching newTouchAvailable, and either way the next
    * update sends the no-touch value.
    */
   public final void onTouch(WaterLayer water, RenderEvent e, PointF p) {
      Intrinsics.checkNotNullParameter(water, "water");
      Intrinsics.checkNotNullParameter(e, "e");
      Intrinsics.checkNotNullParameter(p, "p");
      if(e.isDown()) {
         Vector2 texCoords = this.convertTouchToTexCoords(water, p);
         this.touch.setFirstColumn(new Vector2(texCoords));
         this.touch.setSecondColumn(new Vector2(texCoords));
         this.newTouchAvailable = true;
      } else if(e.isMove()) {
         Vector2 texCoords = this.convertTouchToTexCoords(water, p);
         Matrix2 currentTouch = this.touch;
         currentTouch.setSecondColumn(currentTouch.getFirstColumn());
         this.touch.setFirstColumn(new Vector2(texCoords));
         this.newTouchAvailable = true;
      } else {
         this.touch = new Matrix2(-1.0F);
      }

   }

   public final void setDamping(float damping) {
      this.damping = damping;
   }

   public final void setOffset(Vector2 offset) {
      Intrinsics.checkNotNullParameter(offset, "<set-?>");
      this.offset = offset;
   }

   public final void setRainIntensity(float rainIntensity) {
      this.rainIntensity = rainIntensity;
   }

   public final void setScale(float scale) {
      this.scale = scale;
   }

   public final void setSpeed(float speed) {
      this.speed = speed;
   }

   /**
    * Needs init. On step 0 state 0 is read and state 1 written, and on step 1 the reverse, so
    * after each call the newest state sits in the texture that was the target.
    */
   public final void update(float delta, float time) {
      int currentStep = this.step;
      int source = currentStep % 2;
      int target = (currentStep + 1) % 2;
      int textureSize = this.size;
      // For delta 0.005 and speed 1 the step is 0.4; for delta 0.016 it would be 1.28 and is
      // capped to 1.
      float timeStep = Math.min(INTERACTIVE_TIME_SPEED * delta * this.speed, 1.0F);
      FrameBuffer frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.resize(textureSize, textureSize);
      ShaderProgram[] shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      shaders[1].use();
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      ShaderProgram shader = shaders[1];
      // params0 packs the texture size twice, the time argument and rainIntensity.
      float[] params0 = new float[]{(float)textureSize, (float)textureSize, time, this.rainIntensity};
      shader.setUniformFloats("params0", params0, 1);
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      Matrix2 touchValue;
      // The stored position is sent only on the update right after an onTouch down or move;
      // otherwise the no-touch matrix goes in its place.
      if(this.newTouchAvailable) {
         touchValue = this.touch;
      } else {
         touchValue = new Matrix2(-1.0F);
      }

      shaders[1].setUniformFloats("touch", touchValue.getValues(), 1);
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      shader = shaders[1];
      // dt holds the step, its square root and the damping; for step 0.4 with default damping that
      // is {0.4, about 0.632, 0.98, 0}.
      float[] dt = new float[]{timeStep, (float)Math.sqrt((double)timeStep), this.damping, 0.0F};
      shader.setUniformFloats("dt", dt, 1);
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      ShaderProgram liquidShader = shaders[1];
      byte isInit;
      // is_init is 1 only on the first update, before any pass has written a state texture.
      if(this.step == 0) {
         isInit = 1;
      } else {
         isInit = 0;
      }

      liquidShader.setUniformInt("is_init", isInit);
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      Texture[] data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // Liquid pass: the previous state is read from unit 0 and the next state is written into the
      // target texture.
      frameBuffer.attachTexture(0, data[target], true);
      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[source].activate(0);
      this.quad.drawQuad(new RectF(-1.0F, -1.0F, 2.0F, 2.0F), new RectF(0.0F, 0.0F, 1.0F, 1.0F));
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      // Normals pass: the state just written is read on unit 1 and the result goes into data[2],
      // which has the same resolution.
      shaders[2].use();
      shaders = this.interactiveShaders;
      if(shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      ShaderProgram normalsShader = shaders[2];
      float[] resolution = new float[]{(float)textureSize, (float)textureSize};
      normalsShader.setUniformVec2("resolution", resolution, 1);
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      frameBuffer.attachTexture(0, data[2], true);
      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[target].activate(1);
      this.quad.drawQuad(new RectF(-1.0F, -1.0F, 2.0F, 2.0F), new RectF(0.0F, 0.0F, 1.0F, 1.0F));
      frameBuffer = this.fbo;
      if(frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
      data = this.interactiveData;
      if(data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // Mipmaps are rebuilt after every normals pass so lower levels match the new normals.
      data[2].generateMipmaps();
      // Clearing the flag and advancing step come last, because both were read above for this
      // frame's touch uniform, init flag and source and target choice.
      this.newTouchAvailable = false;
      ++this.step;
   }
}
