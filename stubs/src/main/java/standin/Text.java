// Part of the stand-in server: renders components as the plain text a person reads.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    /** No client translations here: a translatable component shows its fallback. */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .mapper(TranslatableComponent.class, c -> c.fallback() != null ? c.fallback() : c.key())
                    .build())
            .build();

    private Text() {
    }

    public static String plain(Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }
}
