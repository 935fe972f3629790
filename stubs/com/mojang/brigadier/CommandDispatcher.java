// Stand-in for Brigadier's CommandDispatcher: parses literals and greedy strings along the
// registered tree, honouring each node's requirement, and runs the command that the input ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        // Replaces a command of the same name outright, while Brigadier merges the new node into
        // the existing one.
        root.children.removeIf(child -> child.name.equals(command.name));
        root.then(command);
    }

    /** Runs a command given without its leading slash. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.children) {
                if (!child.requirement.test(source)) {
                    continue;
                }
                if (child.type != null) {
                    arguments.put(child.name, rest);
                    rest = "";
                } else if (rest.equals(child.name) || rest.startsWith(child.name + " ")) {
                    rest = rest.substring(child.name.length()).strip();
                } else {
                    continue;
                }
                next = child;
                break;
            }
            if (next == null) {
                // Unchecked here, while Brigadier throws a CommandSyntaxException.
                throw new IllegalArgumentException("Unknown or incorrect command: " + input);
            }
            node = next;
        }
        if (node == root || node.command == null) {
            throw new IllegalArgumentException("Incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
