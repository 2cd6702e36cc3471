/*
 * Sixteen screen positions, each tied to a fixed int id from 1 to 16 returned by getId, with
 * DEFAULT taking the last id.
 */
package io.weldaria.sdk.utils.enums;

public enum UIPosition {
    CENTER(1),
    CENTER_LEFT(2),
    CENTER_START(3),
    CENTER_RIGHT(4),
    CENTER_END(5),
    CENTER_TOP(6),
    CENTER_BOTTOM(7),
    TOP_LEFT(8),
    TOP_START(9),
    TOP_RIGHT(10),
    TOP_END(11),
    BOTTOM_LEFT(12),
    BOTTOM_START(13),
    BOTTOM_RIGHT(14),
    BOTTOM_END(15),
    DEFAULT(16);

    private final int id;

    private UIPosition(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
