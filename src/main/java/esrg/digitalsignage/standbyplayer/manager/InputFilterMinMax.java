package esrg.digitalsignage.standbyplayer.manager;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting number lies between the two bounds, which may be given
 * in either order.
 */
public class InputFilterMinMax implements InputFilter {

        private int min;
        private int max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the old text with the edited range replaced by the new text. For
                // example, "4" then "2" gives 42. Empty or non-numeric text throws and is rejected.
                int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // An empty string discards the edit. Returning null keeps it.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // The order of the bounds does not matter: (10, 1) accepts the same values as (1, 10).
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

}
