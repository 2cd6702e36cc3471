/*
 * Three network configuration choices, each bound to a fixed int id returned by getId.
 */
package io.weldaria.sdk.utils.enums;

public enum NetworkConfiguration {
    DEFAULT(1),
    SIM_PREFERRED(2),
    SIM_ONLY(3);

    private final int id;

    private NetworkConfiguration(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
