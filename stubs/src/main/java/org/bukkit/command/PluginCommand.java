// Stand-in for the Paper/Folia server API: a command declared in plugin.yml, run through its executor.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    /** As a server does: when the executor returns false, the sender gets the usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit checks the command's permission before the executor runs; this stub does not.
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        if (getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> completions = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, label, args);
        return completions == null ? List.of() : completions;
    }
}
