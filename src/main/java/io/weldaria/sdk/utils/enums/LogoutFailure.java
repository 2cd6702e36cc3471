/*
 * Closed set of logout failure outcomes; the private constructor limits subclasses to the three
 * nested ones, each exposing one shared INSTANCE, so callers can compare by identity or
 * instanceof.
 */
package io.weldaria.sdk.utils.enums;

public abstract class LogoutFailure {

    private LogoutFailure() {
    }

    public static final class GeneralFailure extends LogoutFailure {
        public static final GeneralFailure INSTANCE = new GeneralFailure();

        private GeneralFailure() {
        }
    }

    public static final class NotInstalled extends LogoutFailure {
        public static final NotInstalled INSTANCE = new NotInstalled();

        private NotInstalled() {
        }
    }

    public static final class AlreadyLoggedOut extends LogoutFailure {
        public static final AlreadyLoggedOut INSTANCE = new AlreadyLoggedOut();

        private AlreadyLoggedOut() {
        }
    }
}
