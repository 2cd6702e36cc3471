/*
 * Vertical alignment choices with fixed int ids, plus a Companion mapping an id to an Android
 * Gravity flag.
 */
package io.weldaria.sdk.utils.enums;

import android.view.Gravity;

public enum VerticalUI {

    CENTER(1),
    TOP(2),
    BOTTOM(3),
    DEFAULT(4);

    private final int id;

    private VerticalUI(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }


    public static final Companion Companion = new Companion();


    public final static class Companion {
        private Companion() {
        }

        /**
         * Looks up by int id; DEFAULT (4) and any id outside 1 to 3 give Gravity.CENTER, e.g. 3
         * gives Gravity.BOTTOM.
         */
        public final int verticalLayoutGravity(int id) {
            switch (id) {
                case 1:
                    return Gravity.CENTER;
                case 2:
                    return Gravity.TOP;
                case 3:
                    return Gravity.BOTTOM;
                case 4:
                default:
                    return Gravity.CENTER;
            }
        }

    }

}
