/*
 * Closed cancel-failure type; its private constructor admits only nested subclasses, here the
 * single GeneralFailure instance.
 */
package io.weldaria.sdk.utils.enums;

public abstract class CancelFailure {

    private CancelFailure() {
    }

    public static final class GeneralFailure extends CancelFailure {
        public static final GeneralFailure INSTANCE = new GeneralFailure();

        private GeneralFailure() {
        }
    }

}
