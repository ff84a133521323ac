/*
 * Draws a round dial of 13 items, text labels first and then icons, that the user turns by
 * dragging around its centre; on release it snaps to the nearest item and reports highlighted item
 * values to an IndexListener. Touch handling updates rotation and selectedIndex, and onDraw reads
 * both along with an orientation angle that it animates towards targetAngle at 270 degrees per
 * second. Item count, degrees per item, the size state and every Paint and Path are static, so all
 * instances share them, and loadItems or removeSetting in one view changes the geometry of the
 * others. setSize switches between a normal and an enlarged drawing mode.
 */
package com.solronia.camera.ui2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;

import com.solronia.snap.R;

import java.util.ArrayList;

public class PasmView extends View implements Rotatable {
   static Paint backgroundPaint;
   private static final Path arrowPath;
   private static Paint centerTextPaint;
   static Paint dimBackgroundPaint;
   private static final Paint highlightPaint;
   private static final Paint highlightTextPaint;
   static Paint indicatorPaint;
   /**
    * Shared by all instances; set only by loadItems and removeSetting.
    */
   private static int itemCount;
   static Paint outlinePaint;
   static Path outerPath;
   static Path innerPath;
   /**
    * 1 after setSize(1.0F), 0 after any other level; shared by all instances and read in
    * onSizeChanged.
    */
   private static int sizeState;
   static Paint textPaint;
   private static final Paint selectedTextPaint;
   private static final Paint activePaint;
   private static final Paint invertedTextPaint;
   IndexListener listener;
   private ObjectAnimator rotationAnimator;
   /**
    * Integer division keeps this whole: 13 items give 27, and the last 9 degrees of a turn map to
    * item 0.
    */
   private static float anglePerItem = 360.0F;
   /**
    * The text is drawn under canvas.scale(0.25), so 14sp times 4 comes out as 14sp
    * on screen.
    */
   private static final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0F, Resources.getSystem().getDisplayMetrics()) * 4.0F;
   protected long animEndTime;
   protected long animStartTime;
   protected int animStartAngle = 0;
   /**
    * Orientation angles in [0, 360), kept apart from rotation, which is the user's turn of the
    * dial; onDraw moves currentAngle towards targetAngle.
    */
   protected int currentAngle = 0;
   /**
    * Last touch angle in radians from angleAt, the base for the next drag delta.
    */
   float lastTouchAngle;
   /**
    * True while the current touch began inside the centre zone; draws the centre highlight and
    * blocks dragging.
    */
   boolean longPressed;
   private float rotation;
   float size;
   /**
    * With startRotation, the touch-down state that ACTION_CANCEL restores; a centre press restores
    * only the index.
    */
   int startIndex;
   private float startRotation;
   protected int targetAngle = 0;
   boolean touchActive;
   private float touchDistance;
   int viewWidth = 64;
   int viewHeight = 64;
   protected boolean animClockwise;
   protected boolean animateEnabled = true;
   private boolean pendingLongPress;
   private final String TAG = "PasmView";
   ArrayList<PasmItem> items = new ArrayList<PasmItem>();
   int selectedIndex = 0;
   private int tempIndex = 0;
   Runnable longPressRunnable;
   Rect tempRect;

   public PasmView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.longPressRunnable = new LongPressRunnable(this);
      this.tempRect = new Rect();
      this.loadItems(context);
   }

   /**
    * Returns radians in (-pi, pi]; x goes first to atan2, so 0 points straight down from the
    * centre and a touch directly right of centre gives pi/2.
    */
   private float angleAt(float x, float y) {
      x -= (float)this.viewWidth / 2.0F;
      y -= (float)this.viewHeight / 2.0F;
      return (float)Math.atan2(x, y);
   }

   /**
    * Runs for every drag move and for the final lift; the listener hears only of actual index
    * changes.
    */
   private void updateRotation(MotionEvent event) {
      float angle = this.angleAt(event.getX(), event.getY());
      // Rotation accumulates in degrees from the per-move angle change in radians. atan2 wraps at
      // pi, so a change of more than half a turn is taken the short way round, and the rotation
      // is kept within [0, 360).
      float delta = angle - this.lastTouchAngle;
      if(delta > Math.PI) {
         delta -= 2.0F * Math.PI;
      } else if(delta < -Math.PI) {
         delta += 2.0F * Math.PI;
      }
      this.rotation = (float)(this.rotation + delta * 180.0F / Math.PI);
      this.rotation = (this.rotation % 360.0F + 360.0F) % 360.0F;
      this.lastTouchAngle = angle;
      int prevIndex = this.selectedIndex;
      // Adding one whole dial (itemCount items, 351 degrees for 13) keeps the dividend positive
      // down to that rotation, and the half item rounds to the nearest item. With 13 items (27
      // degrees each), a rotation of 40 gives (40+351+13.5)/27 = 14, and 14 % 13 = 1.
      this.selectedIndex = (int)((this.rotation + anglePerItem * itemCount + anglePerItem / 2.0F) / anglePerItem) % itemCount;
      if(this.selectedIndex != prevIndex && this.listener != null) {
         this.listener.onTabHighlighted(items.get(this.selectedIndex).value);
      }

   }

   /**
    * The centre zone is a circle of radius viewWidth / 5, rounded down: 12 px for a 64 px view.
    */
   private boolean isInCenter(MotionEvent event) {
      float distance = (float)Math.hypot(event.getX() - (float)(this.viewWidth/2), event.getY() - (float)(this.viewHeight/2));
      return distance < (float)(this.viewWidth / 5);
   }

   /**
    * Removes only the first item with that value. The selected value is read before removal so
    * setSelected can find it at its new index; if the removed item was the selected one, selection
    * falls back to index 0. Twelve items left give 30 degrees each.
    */
   public final void removeSetting(int value) {
      Log.i("PasmView", "removeSetting:" + this + "," + value + "," + this.items.size());

      for(int i = 0; i < this.items.size(); ++i) {
         PasmItem item = this.items.get(i);
         if(item.value == value) {
            int selected = this.items.get(this.selectedIndex).value;
            this.items.remove(i);
            itemCount = this.items.size();
            // whole degrees per item
            anglePerItem = 360 / itemCount;
            this.setSelected(selected);
            this.invalidate();
            break;
         }
      }
   }
   
   @Override
   public final void setOrientation(int orientation, boolean animation) {
      // Negative angles are brought into range: -90 becomes 270.
      this.animateEnabled = animation;
      if (orientation >= 0) {
         orientation = orientation % 360;
      } else {
         orientation = orientation % 360 + 360;
      }
      if(orientation != this.targetAngle) {
         this.targetAngle = orientation;
         if(this.animateEnabled) {
            this.animStartAngle = this.currentAngle;
            this.animStartTime = AnimationUtils.currentAnimationTimeMillis();
            // Picks the shorter way round: from 0 to 270 the diff of 270 becomes -90, so the angle
            // runs backwards over 90 * 1000 / 270 = 333 ms.
            int diff = targetAngle - currentAngle;
            if(diff < 0) {
               diff += 360;
            }

            if(diff > 180) {
               diff -= 360;
            }

            this.animClockwise = diff >= 0;
            this.animEndTime = this.animStartTime + Math.abs(diff) * 1000 / 270;
         } else {
            // Without animation the new angle shows in full on the next draw.
            this.currentAngle = this.targetAngle;
         }

         this.invalidate();
      }
   }
   
   /**
    * Overrides View's rotation with the dial rotation, so the ObjectAnimator on property
    * "rotation" in onTouchEvent turns the dial through setRotation and leaves the view itself
    * unrotated.
    */
   @Override
   public float getRotation() {
      return this.rotation;
   }

   public float getSize() {
      return this.size;
   }

   public String getTitle() {
      return this.items.get(this.selectedIndex).title;
   }

   /**
    * Rebuilds the fixed list of 13 items, each value equal to its index; a zero icon id leaves the
    * item as a text label, and both string arrays need at least 13 entries. The selected value
    * survives a reload and is 0 on the first load. Bitmaps are decoded again on every call.
    */
   public final void loadItems(Context context) {
      Resources res = context.getResources();
      int[] iconIds = new int[]{
              0,
              0,
              0,
              0,
              0,
              R.drawable.ic_raw_pasm,  //RAW
              R.drawable.ic_hdr_pasm,  //HDR
              R.drawable.ic_sce_flowers_pasm,  //FLOWERS
              R.drawable.ic_sce_landscape_pasm, //LANDSCAPE
              R.drawable.ic_sce_night_pasm, //NIGHT
              R.drawable.ic_sce_portrait_pasm, //PORTRAIT
              R.drawable.ic_sce_sports_pasm, //SPORTS
              R.drawable.ic_switch_pan_pasm}; // PAN

      String[] labels = res.getStringArray(R.array.pasm_entries);
      String[] titles = res.getStringArray(R.array.pasm_titles);
      int value = 0;
      if(this.items.size() > 0) {
         value = this.items.get(this.selectedIndex).value;
      }

      this.items.clear();

     for(int i = 0; i < 13; ++i) {
        PasmItem item = new PasmItem(this);
        int id = iconIds[i];
        if(id != 0) {
           item.bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        }

        item.label = labels[i];
        item.title = titles[i];
        item.value = i;
        this.items.add(item);
    }

    itemCount = 13;
    anglePerItem = 360 / itemCount;
    this.setSelected(value);
    this.invalidate();
 }

   @Override
   protected void onDraw(Canvas canvas) {
      float scale = this.getScaleX();
      // Steps the orientation animation from elapsed time at 270 degrees per second, invalidating
      // again until animEndTime passes, then settles on the target.
      if(this.currentAngle != this.targetAngle) {
         long now = AnimationUtils.currentAnimationTimeMillis();
         if(now < this.animEndTime) {
            int delta = (int)(now - this.animStartTime);
            int degree = this.animStartAngle + (this.animClockwise ? delta : -delta) * 270 / 1000;
            this.currentAngle = degree >= 0 ? degree % 360 : degree % 360 + 360;
            this.invalidate();
         } else {
            this.currentAngle = this.targetAngle;
         }
      }

      // All drawing works around the view centre, turned against the orientation angle.
      canvas.translate((float)this.viewWidth / 2.0F, (float)this.viewHeight / 2.0F);
      canvas.rotate((float)(-this.currentAngle));
      // A scale above 1 means setSize got a level above 0; this enlarged mode adds the tick ring,
      // a dimmer background, inverted ring labels and the arrow.
      if (scale > 1.0F) {
         canvas.save();
         canvas.rotate(-this.rotation);
         // Paths are built in a 640-unit square centred on the origin, so this maps them onto the
         // view.
         canvas.scale((float)this.viewHeight / 640.0F, (float)this.viewWidth / 640.0F);
         canvas.drawPath(innerPath, indicatorPaint);
         canvas.restore();
      }

      canvas.save();
      canvas.rotate(-this.rotation);
      canvas.save();
      if (scale > 1.0F) {
         // Dividing by the view's own scale times 1.125 leaves the disc at 1/1.125 of its normal
         // on-screen size.
         canvas.scale((float)this.viewHeight / (640.0F * scale * 1.125F), (float)this.viewWidth / (640.0F * scale * 1.125F));
         canvas.drawCircle(0.0F, 0.0F, 252.0F, dimBackgroundPaint);
      } else {
         canvas.scale((float) this.viewHeight / 640.0F, (float)this.viewWidth / 640.0F);
         canvas.drawCircle(0.0F, 0.0F, 252.0F, backgroundPaint);
      }
      canvas.drawPath(outerPath, outlinePaint);
      canvas.restore();
      // Centre highlight while a centre press is held.
      if(this.longPressed) {
         canvas.drawCircle(0.0F, 0.0F, (float)(this.viewWidth / 6), highlightPaint);
      }

      // At quarter scale, the x of -1.2 * viewWidth lands 0.3 * viewWidth left of centre on
      // screen.
      canvas.scale(0.25F, 0.25F);
      Paint paint = textPaint;
      if (scale > 1.0F) {
         paint = invertedTextPaint;
      }

      Paint p;
      int i;
      // The canvas turns by anglePerItem only after a drawn item, so slots follow drawing order:
      // text items take the first slots and icon items continue from where they end.
      for(i = 0; i < this.items.size(); ++i) {
         PasmItem item = this.items.get(i);
         if (item.bitmap == null) {
            p = paint;
            if (i == selectedIndex && scale < 1.1F) {
               p = highlightTextPaint;
            }

            canvas.drawText(item.label, -1.2F * (float)this.viewWidth, 0.42F * textSize, p);
            canvas.rotate(anglePerItem);
         }
      }

      // Icons draw at 0.25 * 0.65 = 0.1625 in all, so -2.4 * viewWidth lands 0.39 * viewWidth from
      // centre.
      canvas.scale(0.65F, 0.65F);
      for(i = 0; i < this.items.size(); ++i) {
         PasmItem item = this.items.get(i);
         if(item.bitmap != null) {
            p = paint;
            if (i == selectedIndex && scale < 1.1F) {
               p = highlightTextPaint;
            }

            canvas.drawBitmap(item.bitmap, (float)(-(int)(2.4D * 1.0D * (double)this.viewWidth)), (float)(-item.bitmap.getHeight() / 2), p);
            canvas.rotate(anglePerItem);
         }
      }

      // Drops the dial rotation and text scale; what follows stays fixed to the view and only
      // turns with orientation.
      canvas.restore();
      PasmItem item = this.items.get(this.selectedIndex);

      // After a snap the selected item sits at the left-hand slot, since its own turn cancels the
      // dial rotation; the arrow marks that slot.
      if (scale > 1.0) {
         //draw arrow
         canvas.save();
         canvas.scale((float)this.viewHeight / 640.0F, (float)this.viewWidth / 640.0F);
         canvas.drawPath(arrowPath, activePaint);
         canvas.restore();

         //draw selected label or icon
         if (item.label != null && item.label.length() > 0) {
            // The label is drawn twice: in the ring slot under the arrow with the selected paint,
            // then, after scale(2) makes 0.5 in all, at the centre.
            canvas.scale(0.25F, 0.25F);
            canvas.drawText(item.label, -1.2F * (float)this.viewWidth, 0.42F * textSize, selectedTextPaint);
            canvas.scale(2.0F, 2.0F);
            canvas.drawText(item.label, 0.0F, 3.0F * textSize / 8.0F, centerTextPaint);
         } else {
            // Same for an icon: 0.16 for the ring slot, then 1.8 more, 0.288 in all, centred.
            canvas.scale(0.16F, 0.16F);
            canvas.drawBitmap(item.bitmap, (float)(-(int)(2.4D * 1.0D * (double)this.viewWidth)), (float)(-item.bitmap.getHeight() / 2), centerTextPaint);
            canvas.scale(1.8F, 1.8F);
            canvas.drawBitmap(item.bitmap, (float)(-item.bitmap.getWidth() / 2), (float)(-item.bitmap.getHeight() / 2), centerTextPaint);
         }
      } else if (item.label != null && item.label.length() > 0) {
         // Normal mode shows only the centre copy of the selected label or icon.
         canvas.scale(0.625F, 0.625F);
         canvas.drawText(item.label, 0.0F, 3.0F * textSize / 8.0F, centerTextPaint);
      } else {
         canvas.scale(0.35F, 0.35F);
         canvas.translate(-item.bitmap.getWidth() / 2.0f, -item.bitmap.getHeight() / 2.0f);
         canvas.drawBitmap(item.bitmap, 0.0F, 0.0F, centerTextPaint);
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // In the enlarged state each size change re-applies the scale and sets translation to the
      // gap between the parent-centred position and getX and getY, which already include any old
      // translation.
      this.viewWidth = w;
      this.viewHeight = h;
      View parent;
      if(sizeState == 1) {
         this.setSize(1.0F);
         parent = (View)this.getParent();
         this.setTranslationX((float)(parent.getWidth() / 2 - this.getWidth() / 2) - this.getX());
         this.setTranslationY((float)(parent.getHeight() / 2 - this.getHeight() / 2) - this.getY());
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Every event is consumed.
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         // Stops a running snap so the drag continues from wherever the rotation stopped.
         if(this.rotationAnimator != null && this.rotationAnimator.isRunning()) {
            this.rotationAnimator.cancel();
         }

         this.lastTouchAngle = this.angleAt(event.getX(), event.getY());
         this.startRotation = this.rotation;
         this.startIndex = this.selectedIndex;
         this.longPressed = this.isInCenter(event);
         this.touchActive = true;
         // Outside the centre the listener gets the current value at once and must be set; a
         // centre press posts the long-press runnable for 500 ms, and only when the view is
         // long-clickable.
         if (!this.longPressed) {
            this.listener.onTabHighlighted(this.items.get(this.selectedIndex).value);
         } else if (this.isLongClickable()) {
            this.postDelayed(this.longPressRunnable, 500L);
         }
         this.touchDistance = (float)Math.hypot(event.getX() - (float)(this.viewWidth/2), event.getY() - (float)(this.viewHeight/2));
         this.invalidate();
         break;
      case MotionEvent.ACTION_UP:
         this.touchActive = false;
          // A centre press counts as a click and keeps the index from touch-down.
          if (this.longPressed) {
              this.removeCallbacks(this.longPressRunnable);
              this.performClick();
              this.selectedIndex = this.startIndex;
          } else {
              this.updateRotation(event);
          }

          // Shifts the start by a full turn when the gap passes 180 degrees so the snap takes the
          // short way: rotation 350 with target 0 animates from -10 to 0.
          float currentRot = this.rotation % 360.0F;
          float targetRot = (float) this.selectedIndex * anglePerItem % 360.0F;
          if (currentRot - targetRot > 180.0F) {
              currentRot -= 360.0F;
          }

          if (targetRot - currentRot > 180.0F) {
              currentRot += 360.0F;
          }

          // A 100 ms overshoot animation settles the dial on the item, with PressAnimatorListener
          // attached.
          this.rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", new float[]{currentRot, targetRot});
          this.rotationAnimator.setInterpolator(new OvershootInterpolator());
          this.rotationAnimator.setDuration(100L);
          this.rotationAnimator.addListener(new PressAnimatorListener(this));
          this.rotationAnimator.start();
          this.longPressed = false;
          this.invalidate();
          break;
       case MotionEvent.ACTION_MOVE:
          // Leaving the centre turns a press into a drag: the long press is dropped, and
          // lastTouchAngle is reset so the first delta starts here and the dial does not jump.
          if (this.longPressed && !this.isInCenter(event)) {
              this.removeCallbacks(this.longPressRunnable);
              this.longPressed = false;
              this.listener.onTabHighlighted(this.items.get(this.selectedIndex).value);
              this.lastTouchAngle = this.angleAt(event.getX(), event.getY());
          }

          if (!this.longPressed) {
              this.updateRotation(event);
              this.invalidate();
          }
          break;
       case MotionEvent.ACTION_CANCEL:
          this.removeCallbacks(this.longPressRunnable);
          this.touchActive = false;
          // A cancelled press or drag selects nothing: the highlight goes and the dial turns back
          // to the item selected at touch-down.
          this.longPressed = false;
          this.selectedIndex = this.startIndex;
          this.setRotation(this.startRotation);
          if (this.listener != null) {
              // Reports -1, the same value sent when a listener is set.
              this.listener.onTabHighlighted(-1);
          }
          break;
       default:
          break;
      }
      return true;
   }

   /**
    * Sends -1 to the new listener at once, as a cancelled touch does.
    */
   public void setPasmListener(IndexListener listener) {
      this.listener = listener;
      if (this.listener != null) {
         this.listener.onTabHighlighted(-1);
      }

   }

   @Override
   public void setRotation(float rotation) {
      this.rotation = rotation;
      this.invalidate();
   }

   /**
    * An unknown value falls back to index 0; with duplicates the last match wins. Index 3 with 27
    * degrees per item gives rotation 81.
    */
   public void setSelected(int value) {
      this.selectedIndex = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         PasmItem item = this.items.get(i);
         if(item.value == value) {
            this.selectedIndex = i;
         }
     }

     this.rotation = ((float) this.selectedIndex * anglePerItem) % 360.0F;
     this.invalidate();
   }

   public void setSize(float level) {
      this.size = level;
      // Level 0 is normal size and 1 doubles the view; onDraw's enlarged mode starts at any level
      // above 0, while sizeState is 1 only at exactly 1.0.
      this.setScaleX(level + 1.0F);
      this.setScaleY(level + 1.0F);
      if(level == 1.0F) {
         sizeState = 1;
      } else {
         sizeState = 0;
      }
      this.invalidate();
   }

   static {
      // Paint flag 3 is anti-alias plus bitmap filtering; flag 1 is anti-alias alone.
      outlinePaint = new Paint(3);
      outlinePaint.setColor(Color.argb(192, 0, 0, 0));
      outlinePaint.setStrokeWidth(8.0F);
      outlinePaint.setStyle(Paint.Style.STROKE);
      outlinePaint.setAntiAlias(true);
      highlightPaint = new Paint(3);
      highlightPaint.setColor(Color.argb(192, 0, 141, 253));
      highlightPaint.setStyle(Paint.Style.FILL);
      highlightPaint.setAntiAlias(true);
      indicatorPaint = new Paint(3);
      indicatorPaint.setColor(Color.argb(255, 255, 255, 255));
      indicatorPaint.setStrokeWidth(1.0F);
      indicatorPaint.setAntiAlias(true);
      backgroundPaint = new Paint(1);
      backgroundPaint.setColor(Color.argb(160, 80, 80, 80));
      backgroundPaint.setStyle(Paint.Style.FILL);
      backgroundPaint.setAntiAlias(true);
      dimBackgroundPaint = new Paint(1);
      dimBackgroundPaint.setColor(Color.argb(128, 0, 0, 0));
      dimBackgroundPaint.setStyle(Paint.Style.FILL);
      dimBackgroundPaint.setAntiAlias(true);
      textPaint = new Paint(3);
      textPaint.setColor(-1);
      textPaint.setAlpha(128);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      textPaint.setTextSize(textSize);
      selectedTextPaint = new Paint(3);
      selectedTextPaint.setColor(-1);
      selectedTextPaint.setTextAlign(Paint.Align.CENTER);
      selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
      selectedTextPaint.setTextSize(textSize);
      highlightTextPaint = new Paint(3);
      highlightTextPaint.setColor(-1);
      ColorMatrix matrix = new ColorMatrix(new float[]{0.9490196F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.12941177F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.12941177F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.0F, -255.0F});
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      highlightTextPaint.setColorFilter(filter);
      highlightTextPaint.setTextAlign(Paint.Align.CENTER);
      highlightTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
      highlightTextPaint.setTextSize(textSize);
      activePaint = new Paint(3);
      activePaint.setColor(Color.argb(255, 242, 33, 33));
      // SRC_ATOP paints only where the canvas already has pixels.
      activePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
      activePaint.setStyle(Paint.Style.FILL);
      invertedTextPaint = new Paint(3);
      invertedTextPaint.setColor(-1);
      // Each colour channel becomes 255 minus itself and alpha is kept, inverting ring labels and
      // icons in enlarged mode.
      ColorMatrix matrix1 = new ColorMatrix(
              new float[] { -1.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, -1.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, -1.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
      ColorMatrixColorFilter filter1 = new ColorMatrixColorFilter(matrix1);
      invertedTextPaint.setColorFilter(filter1);
      invertedTextPaint.setTextAlign(Paint.Align.CENTER);
      invertedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
      invertedTextPaint.setTextSize(textSize);
      centerTextPaint = new Paint(3);
      centerTextPaint.setColor(-1);
      centerTextPaint.setTextAlign(Paint.Align.CENTER);
      centerTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
      centerTextPaint.setTextSize(textSize);
      // A toothed ring of radius 256 in the 640-unit square: each step of pi/20 radians rises to
      // 263.68, 3% out, a quarter step in, returns to 256 at the half step, then runs on to the
      // full step; a plain circle is added on top.
      outerPath = new Path();
      outerPath.moveTo(0.0F, 256.0F);

      for(float angle = 0.0F; (double)angle < 6.283185307179586D; angle += 0.15707964F) {
         float xMid = 256.0F * (float)Math.sin(angle + 0.07853982F);
         float yMid = 256.0F * (float)Math.cos(angle + 0.07853982F);
         float x2 = 256.0F * (float)Math.sin(angle + 0.15707964F);
         float y2 = 256.0F * (float)Math.cos(angle + 0.15707964F);
         float x1 = 263.68F * (float)Math.sin(angle + 0.03926991F);
         float y1 = 263.68F * (float)Math.cos(angle + 0.03926991F);
         outerPath.lineTo(x1, y1);
         outerPath.lineTo(xMid, yMid);
         outerPath.lineTo(x2, y2);
      }

      outerPath.close();
      outerPath.addCircle(0.0F, 0.0F, 256.0F, Path.Direction.CW);
      innerPath = new Path();
      // Fine ticks for the enlarged mode: each pi/40 step peaks at 1.02 times the radius halfway
      // along.
      innerPath.moveTo(0.0F, 256.0F);

      float angle;
      for(angle = 0.0F; (double)angle < 6.283185307179586D; angle += 0.07853982F) {
         float x1 = 256.0F * (float)Math.sin(angle + 0.03926991F);
         float y1 = 256.0F * (float)Math.cos(angle + 0.03926991F);
         float x2 = 256.0F * (float)Math.sin(angle + 0.07853982F);
         float y2 = 256.0F * (float)Math.cos(angle + 0.07853982F);
         innerPath.lineTo(x1 * 1.02F, y1 * 1.02F);
         innerPath.lineTo(x2, y2);
      }

      innerPath.close();
      arrowPath = new Path();
      // A bar from x = -261.12, the tick tips at 1.02 * 256, to -192, ending in a half oval that
      // bulges to -128 towards the centre, on the left where the selected item rests.
      arrowPath.moveTo(-261.12F, -51.2F);
      arrowPath.lineTo(-192.0F, -51.2F);
      RectF rect = new RectF(-192.0F, -51.2F, -128.0F, 51.2F);
      arrowPath.arcTo(rect, -90.0F, 180.0F);
      arrowPath.lineTo(-261.12F, 51.2F);
      arrowPath.close();
   }
}
