/*
 * Backend environments, each carrying a numeric id, a server base URL ending in a slash and the
 * package name of a plugin app, read through the three getters.
 */
package io.weldaria.sdk_internal.data;

public enum DataEnvironments {

    STAGING(1, "https://staging-api.payments.example/", "io.weldaria.weldaria"),
    SANDBOX(2, "https://sandbox-api.payments.example/", "io.weldaria.weldaria.sandbox"),
    TESTING(3, "https://testing-api.payments.example/", "io.weldaria.weldaria.testing"),
    /**
     * STAGING shares its package name with PRODUCTION, so the package name alone can't tell those
     * two apart.
     */
    PRODUCTION(4, "https://api.payments.example/", "io.weldaria.weldaria");


    private final int id;
    private final String serverUrl;
    private final String pluginPackageName;


    private DataEnvironments(int id, String serverUrl, String pluginPackageName) {
        this.id = id;
        this.serverUrl = serverUrl;
        this.pluginPackageName = pluginPackageName;

    }


    public int getId() {
        return this.id;
    }


    public String getPluginPackageName() {
        return this.pluginPackageName;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }
}
