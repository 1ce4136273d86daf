/*
 * Holds constants for the whole sdk: a log tag, the display density computed lazily on first read,
 * and a plain value type for an element's bounding box in eight coordinates. DensityProvider is
 * the initializer the lazy density runs once. BoundingClientRect carries no behavior beyond value
 * equality, hashing and a readable string.
 */
package app.overlay;

import android.content.res.Resources;

import kotlin.LazyKt;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Global properties: log tag, display density and the bounding rect model
 */

public final class OverlayConfig {
   public static final OverlayConfig instance = new OverlayConfig();
   /**
    * Reads instance, which is declared just above and so is already built, and the tag comes out
    * as "OverlayConfig".
    */
   public static final String TAG = OverlayConfig.instance.getClass().getSimpleName();
   /**
    * Density comes from the system-wide display metrics, not from an app or activity context, and
    * is cached after the first get.
    */
   public static final Lazy density = LazyKt.lazy(OverlayConfig.DensityProvider.instance);

   /**
    * All eight values are stored as given. Nothing ties right to left plus width, or x to left, so
    * callers must pass consistent numbers.
    */
   public static final class BoundingClientRect {
      public final double x;
      public final double y;
      public final double width;
      public final double height;
      public final double left;
      public final double top;
      public final double right;
      public final double bottom;

      public BoundingClientRect(double x, double y, double width, double height, double left, double top, double right, double bottom) {
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.left = left;
         this.top = top;
         this.right = right;
         this.bottom = bottom;
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof OverlayConfig.BoundingClientRect) {
               OverlayConfig.BoundingClientRect rect = (OverlayConfig.BoundingClientRect)other;
               // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
               // ==. This keeps equals in line with hashCode.
               if (Double.compare(this.x, rect.x) != 0 || Double.compare(this.y, rect.y) != 0 || Double.compare(this.width, rect.width) != 0 || Double.compare(this.height, rect.height) != 0 || Double.compare(this.left, rect.left) != 0 || Double.compare(this.top, rect.top) != 0 || Double.compare(this.right, rect.right) != 0 || Double.compare(this.bottom, rect.bottom) != 0) {
                  return false;
               }
            } else {
               return false;
            }
         }

         return true;
      }

      @Override
      public int hashCode() {
         // Folds all eight fields with the multiplier 31, in the same order that equals compares
         // them.
         return ((((((Double.hashCode(this.x) * 31 + Double.hashCode(this.y)) * 31 + Double.hashCode(this.width)) * 31 + Double.hashCode(this.height)) * 31 + Double.hashCode(this.left)) * 31 + Double.hashCode(this.top)) * 31 + Double.hashCode(this.right)) * 31 + Double.hashCode(this.bottom);
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("BoundingClientRect(x=");
         sb.append(this.x);
         sb.append(", y=");
         sb.append(this.y);
         sb.append(", width=");
         sb.append(this.width);
         sb.append(", height=");
         sb.append(this.height);
         sb.append(", left=");
         sb.append(this.left);
         sb.append(", top=");
         sb.append(this.top);
         sb.append(", right=");
         sb.append(this.right);
         sb.append(", bottom=");
         sb.append(this.bottom);
         sb.append(")");
         return sb.toString();
      }
   }

   public static final class DensityProvider extends Lambda<Float> implements Function0<Float> {
      /**
       * The lambda holds no state, so one shared object serves as the lazy initializer.
       */
      public static final OverlayConfig.DensityProvider instance;

      static {
         OverlayConfig.DensityProvider provider = new OverlayConfig.DensityProvider();
         instance = provider;
      }

      public DensityProvider() {
         super(0);
      }

      @Override
      public Float invoke() {
         Resources system = Resources.getSystem();
         // Fails fast with a named message if the platform call returns null.
         Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
         return system.getDisplayMetrics().density;
      }
   }
}
