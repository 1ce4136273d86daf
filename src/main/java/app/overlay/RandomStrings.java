/*
 * Builds random strings of a requested length from uppercase letters and digits.
 */
package app.overlay;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class RandomStrings {
   public static final String randomString(int length) {
      StringBuilder builder = new StringBuilder();
      Random random = new Random();

      while(builder.length() < length) {
         // nextFloat is below 1, so the index runs from 0 to 35 across the 36-character alphabet.
         // A length of zero or less gives an empty string.
         builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt((int)(random.nextFloat() * (float)36)));
      }

      String result = builder.toString();
      Intrinsics.checkNotNullExpressionValue(result, "salt.toString()");
      return result;
   }
}
