// Stand-in for Brigadier's CommandContextBuilder (collects nodes and arguments while a command line is parsed).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects parsed arguments and matched nodes; unlike Brigadier's, it takes no dispatcher or start
 * and keeps no range, child context, modifier or fork.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode) {
        this.source = source;
        this.rootNode = rootNode;
    }

    public S getSource() { return source; }

    public CommandNode<S> getRootNode() { return rootNode; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedCommandNode<>(node, start, end));
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode);
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes));
    }
}
