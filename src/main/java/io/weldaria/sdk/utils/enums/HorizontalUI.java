/*
 * Horizontal alignment choices, each tagged with a fixed int id, plus a Companion that turns such
 * an id back into an Android Gravity flag.
 */
package io.weldaria.sdk.utils.enums;

import android.view.Gravity;

public enum HorizontalUI {

    CENTER(1),
    LEFT(2),
    START(3),
    RIGHT(4),
    END(5),
    DEFAULT(6);

    private final int id;

    private HorizontalUI(int id) {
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
         * Matches on the raw id, not the constant, so these ids must stay in step with the enum;
         * DEFAULT (6) and any unknown id give Gravity.CENTER, e.g. END.getId() is 5 and yields
         * Gravity.END.
         */
        public final int horizontalLayoutGravity(int id) {
            switch (id) {
                case 1:
                    return Gravity.CENTER;
                case 2:
                    return Gravity.LEFT;
                case 3:
                    return Gravity.START;
                case 4:
                    return Gravity.RIGHT;
                case 5:
                    return Gravity.END;
                case 6:
                    return Gravity.CENTER;

                default:
                    return Gravity.CENTER;
            }
        }
    }

}
