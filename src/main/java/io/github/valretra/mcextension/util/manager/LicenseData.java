/*
 * Immutable record that groups an extension id with a license URL and token.
 */
package io.github.valretra.mcextension.util.manager;

public record LicenseData(
    String extensionId,
    String url,
    String token
) {}
