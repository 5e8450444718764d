package io.github.valretra.mcextension.api;

import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * IMCExtension interface for implementing custom extension logic.
 * <p>
 * Extensions can override onLoad, onDisable, and license/update hooks.
 */
public interface IMCExtension {

    /**
     * Called when the extension is loaded.
     *
     * @param plugin   The Bukkit JavaPlugin instance.
     * @param executor The executor for background work.
     */
    default void onLoad(JavaPlugin plugin, Executor executor) {}

    /**
     * Called when the extension is disabled.
     *
     * @param plugin   The Bukkit JavaPlugin instance.
     * @param executor The executor for background work.
     */
    default void onDisable(JavaPlugin plugin, Executor executor) {}

    /**
     * Check if an update is available for this extension.
     *
     * @param url   The update endpoint URL.
     * @param token The access token.
     * @return true if an update is available; false otherwise.
     */
    default boolean checkUpdate(String url, String token) {
        // Defaults to no update, so an extension that never overrides this is never reported as
        // outdated; url and token are ignored.
        return false;
    }

    /**
     * Validate the license for this extension.
     *
     * @param url   The license validation endpoint URL.
     * @param token The license token or key.
     * @return true if the license is valid; false otherwise.
     */
    default boolean checkLicense(String url, String token) {
        // Defaults to valid without using url or token, so an extension that does not override
        // this always passes the license check.
        return true;
    }
}
