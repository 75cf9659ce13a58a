// Stand-in for Forge's RegisterEvent (mod bus). The host posts one (no-arg) RegisterEvent after constructing the mod:
// every DeferredRegister registered on that bus then creates and registers all its entries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
