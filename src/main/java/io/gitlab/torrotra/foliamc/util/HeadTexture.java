/*
 * Holds fixed Base64 skin-texture strings as static constants, so other code can refer to them by
 * name instead of repeating the literals. Four single textures are String fields, and the default
 * tanker textures form one List built with List.of. That list is unmodifiable, so add, remove or
 * set calls on it throw UnsupportedOperationException. It keeps the given order, so an index into
 * TANKER_DEFAULTS always maps to the same texture. Each value is written as several string
 * literals joined with +, which Java treats as a constant expression, so the pieces become one
 * string with no concatenation at run time. The class keeps no mutable state and needs no call
 * order, since every field is ready once the class is initialized.
 */
package io.gitlab.torrotra.foliamc.util;

import java.util.List;

/**
 * Centralized collection of Base64-encoded Minecraft skin textures.
 */
public final class HeadTexture {

    /**
     * The constructor is private and throws, so the class cannot be instantiated, not even through
     * reflection that bypasses the access check. Together with the final modifier, this keeps the
     * class a holder of static constants only. The exception message is for the reader and carries
     * no other meaning.
     */
    private HeadTexture() { throw new UnsupportedOperationException("Utility class"); }

    // ------------------------------------------------------------------ //
    // Named singleton textures
    // ------------------------------------------------------------------ //

    /** Head texture for the rune GUI. */
    public static final String RUNE_GUI =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
            "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjVmZmRmYmQ0OTBm" +
            "YzczMTBkNjFhMWM0YzM1YTRlMGNkMmY5ZmNjYzEyMzljNmE0YmNkN2RlYzA1ZTI1ZW" +
            "E2NyJ9fX0=";

    /** Head texture for the ability GUI. */
    public static final String ABILITY_GUI =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
            "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjJlNTE2ZmNhNWQ0" +
            "MDMyYjI3MWUyMGYyNDQ2ZTAzMzdjMmMxZWE2M2U5MzkwYTgxNTdlMjVkMjExYjRiOG" +
            "Y5NiJ9fX0=";

    /** Head texture for the GUI back button. */
    public static final String BACK_BUTTON =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
            "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGNlYzgwN2RjYzE0" +
            "MzYzMzRmZDRkYzlhYjM0OTM0MmY2YzUyYzllN2IyYmYzNDY3MTJkYjcyYTBkNmQ3YT" +
            "QifX19";

    /** Head texture for unidentified items. */
    public static final String UNIDENTIFIED =
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
            "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWQ5Y2M1OGFkMjVh" +
            "MWFiMTZkMzZiYjVkNmQ0OTNjOGY1ODk4YzJiZjMwMmI2NGUzMjU5MjFjNDFjMzU4Nj" +
            "cifX19";

    // ------------------------------------------------------------------ //
    // Default tanker head textures
    // ------------------------------------------------------------------ //

    public static final List<String> TANKER_DEFAULTS = List.of(
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTEzNWExMzUwMjc4" +
        "MDNiZGMzMmUyNDFjZmNkOTNhZWJjNzNjZTBhZWViZjEzY2ZlODI2ZDk2NGY2ZTcyZT" +
        "Q3In19fQ==",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjE3OTJlYWQ4MzE0" +
        "OWQ3MTI5YjBmNmFhZGQ4OWMxMmUwZTc3OWNmZmY0YWFiMTI2YTZhMzhiY2FjZDQ2YT" +
        "ljNiJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODMxMGZlMjRlNDUy" +
        "ZDI3MTI5ZGQzMjFkYTFjZTk2MWNhODkxMDMwMTlmYzQ2N2JlNzZjMGZiZjg1YzEyMT" +
        "c2OSJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmQ4NmUxMjNhMGEz" +
        "ODAzYmQ0ZDYyOTQ1MGZmMDY2YjUwOTAxOGZmMWZlN2IzZGI2MjA0N2VjYTcyOTc3MT" +
        "k1MCJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjI0NzgxNGJmNzg4" +
        "Mzg1YmUwOGU2YzRmMTg1MjRiMTVmZGYxNTNmM2MzMzg5ZDcwZDA2ZDc3ODU4MWRkZD" +
        "IwOCJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNGNjY2E0ZjAyMjdi" +
        "YTJkMjcyMDcwMTM4MmQ2MzZmOGZkZDkzOTEzMWQ1YjU2YTVlNzNhNmZkYmIyNGZkOT" +
        "hhYSJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjQyMmMwMmZlMThk" +
        "MjllZDJlMzU1NGZlYmFiN2VmNGUzZjE3Yzg1YTZjYzM3OWFlYzVkODlhZWMyMzNiNz" +
        "hjYiJ9fX0=",
        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Im" +
        "h0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTljNTg4YThiNjJh" +
        "ZmZkNzQ2NDNlMGQ2NjQxYmRhM2EwNzg0YTMwNGM1NzljMDY3ZmE0OTVlMmM0M2VjOT" +
        "Q2MiJ9fX0="
    );
}
