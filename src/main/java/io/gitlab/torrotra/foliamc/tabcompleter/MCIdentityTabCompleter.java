/*
 * Builds the completion list for the identity command from the argument position, the first
 * argument and whether the sender holds mcidentity.admin, pulling profession, ability and rune
 * codes from MCIdentityProvider. Whatever it collects is then narrowed to the entries that start
 * with the last typed argument, ignoring case.
 */
package io.gitlab.torrotra.foliamc.tabcompleter;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.common.MCIdentityProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Completes what MCIdentityCommand accepts; the admin subcommands and the registered codes only
 * for holders of mcidentity.admin.
 */
public class MCIdentityTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        boolean admin = sender.hasPermission("mcidentity.admin");
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(List.of("help", "check", "unuse"));
            // Non-admins get only the three player subcommands at this position, and an empty list
            // at every later position.
            if (admin) options.addAll(List.of("get", "ability", "rune"));
        } else if (admin && args.length == 2 && (args[0].equalsIgnoreCase("ability") || args[0].equalsIgnoreCase("rune"))) {
            options.add("get");
        } else if (admin && args.length == 2 && args[0].equalsIgnoreCase("get")) {
            // Tab completion has to answer at once, so the provider's future is waited for here.
            MCIdentityProvider.instance.getProfessions().join().stream().map(Profession::getSystemCode).forEach(options::add);
            // random is added after the profession codes, so "/identity get " lists the codes
            // first, and typing "r" leaves only random.
            options.add("random");
        } else if (admin && args.length == 3 && args[1].equalsIgnoreCase("get")) {
            // A first argument that is neither ability nor rune gives an empty stream, so nothing
            // is offered.
            Stream<String> codes = args[0].equalsIgnoreCase("ability")
                    ? MCIdentityProvider.instance.getAbilities().join().stream().map(Ability::getSystemCode)
                    : args[0].equalsIgnoreCase("rune")
                    ? MCIdentityProvider.instance.getRunes().join().stream().map(Rune::getSystemCode)
                    : Stream.empty();
            codes.forEach(options::add);
        }
        // An empty last argument, as after a trailing space, keeps every option; "C" becomes "c"
        // and leaves only check.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        // Returns an unmodifiable list in the order the options were added.
        return options.stream().filter(option -> option.toLowerCase().startsWith(typed)).toList();
    }
}
