package com.galrinor.client.dialogue;

import net.minecraft.network.chat.Component;

/**
 * One dialogue row: an id matched against the selected id, a label, the action run on click, a
 * submenu flag that adds a marker, and the time from which it accepts clicks.
 */
final class DialogueOption {
    final String id;
    final Component label;
    final Runnable action;
    boolean submenu;
    long availableAt;

    private DialogueOption(String id, Component label, Runnable action) {
        this.id = id;
        this.label = label;
        this.action = action;
    }

    static DialogueOption of(String id, Component label, Runnable action) {
        return new DialogueOption(id, label, action);
    }

    DialogueOption submenu() {
        this.submenu = true;
        return this;
    }

    /**
     * availableAt starts at 0, so an option is available at once until OptionColumn.sync schedules
     * it.
     */
    boolean available(long nowMs) {
        return nowMs >= this.availableAt;
    }
}
