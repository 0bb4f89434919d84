/*
 * Holds three static lists of six drawable resource IDs, one list per card shape (vertical,
 * horizontal, square), numbered 1 to 6 in order.
 */
package quanero.apps.weddingcardmaker.activities;

import quanero.apps.weddingcardmaker.R;

class ShapeDrawables {
    /**
     * Static and not final, so any class in this package shares these arrays and may reassign
     * them.
     */
    static Integer[] verticalImages = {R.drawable.vertical_1,R.drawable.vertical_2,
            R.drawable.vertical_3, R.drawable.vertical_4,R.drawable.vertical_5,R.drawable.vertical_6};

    static Integer[] horizontalImages = {R.drawable.horizontal_1,R.drawable.horizontal_2,
            R.drawable.horizontal_3, R.drawable.horizontal_4,R.drawable.horizontal_5,R.drawable.horizontal_6};

    static Integer[] squareImages = {R.drawable.square_1,R.drawable.square_2,
            R.drawable.square_3, R.drawable.square_4,R.drawable.square_5,R.drawable.square_6};

}
