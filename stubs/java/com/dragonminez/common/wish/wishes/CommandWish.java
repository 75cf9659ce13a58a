// Stand-in for DragonMineZ's CommandWish (a wish that runs server commands for the wisher).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandWish extends Wish {
    private static final Pattern EXECUTE_AS = Pattern.compile("^/?execute as (\\S+) run (.+)$");
    private String[] commands;

    public CommandWish(String name, String description, String... commands) {
        super(name, description);
        this.commands = commands == null ? new String[0] : commands.clone();
    }

    /**
     * Runs each command through the server's dispatcher with %player% replaced by the wisher's name; a command of
     * the form "execute as NAME run CMD" runs CMD as that player, any other as the wisher.
     */
    @Override
    public void grant(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        String name = player.m_36316_().getName();
        for (String raw : commands) {
            String line = raw.replace("%player%", name);
            CommandSourceStack source = player.m_20203_();
            Matcher m = EXECUTE_AS.matcher(line);
            if (m.matches()) {
                ServerPlayer target = server.m_6846_().m_11314_().stream()
                        .filter(p -> p.m_36316_().getName().equals(m.group(1))).findFirst().orElse(null);
                if (target == null) continue;
                source = target.m_20203_();
                line = m.group(2);
            }
            server.m_129892_().m_230957_(source, line);
        }
    }
}
