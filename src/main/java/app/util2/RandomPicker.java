/*
 * Picks a drawable resource id at random from one of two fixed eight-image groups, using the
 * shared Random from DispatcherHolder. defaultId returns a fixed fallback image. The private
 * constructor leaves only the static methods and the INSTANCE field for callers.
 */
package app.util2;

import android.radioparadise.com.R;
import dispatch.DispatcherHolder;

import java.util.Random;

public final class RandomPicker {
   public static final RandomPicker INSTANCE = new RandomPicker();

   private static final Integer[] firstGroup = {
         R.drawable.first_group_1,
         R.drawable.first_group_2,
         R.drawable.first_group_3,
         R.drawable.first_group_4,
         R.drawable.first_group_5,
         R.drawable.first_group_6,
         R.drawable.first_group_7,
         R.drawable.first_group_8};

   private static final Integer[] secondGroup = {
         R.drawable.second_group_1,
         R.drawable.second_group_2,
         R.drawable.second_group_3,
         R.drawable.second_group_4,
         R.drawable.second_group_5,
         R.drawable.second_group_6,
         R.drawable.second_group_7,
         R.drawable.second_group_8};

   private RandomPicker() {
   }

   public static int defaultId() {
      return R.drawable.default_image;
   }

   public static int randomFirst() {
      final Random random = DispatcherHolder.INSTANCE.getRandom();
      // nextInt(length) returns 0 to length-1, so the index stays valid if entries are added to or
      // removed from the array.
      return firstGroup[random.nextInt(firstGroup.length)];
   }

   public static int randomSecond() {
      final Random random = DispatcherHolder.INSTANCE.getRandom();
      return secondGroup[random.nextInt(secondGroup.length)];
   }
}
