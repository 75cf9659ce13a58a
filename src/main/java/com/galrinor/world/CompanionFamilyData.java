/*
 * Keeps a saved, per-server record of companion family ties in three maps: two-way partner links,
 * parentage keyed by child, and offspring details keyed by child. Each mutator validates its
 * input, changes the maps, calls m_77762_ after a change and returns whether it acted. Offspring
 * creation checks the parents' races through resolveChildRace and records parentage before the
 * offspring entry, and removing an offspring drops both. Read-side queries walk these maps
 * breadth-first to find descendants, detect ancestor loops and gather every connected relative.
 * m_7176_ writes the maps out as tag lists, and load rebuilds them while skipping malformed or
 * inconsistent entries.
 */
package com.galrinor.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Permanent family data for DMZ companions: partner links, parentage links and offspring records.
 */
public class CompanionFamilyData extends SavedData {
    /**
     * Key names shared by m_7176_ and load; renaming one leaves entries already saved under the
     * old key unread on the next load.
     */
    private static final String DATA_NAME = "galrinor_family_data";
    private static final String TAG_PARTNERS = "Partners";
    private static final String TAG_PARENTAGE = "Parentage";
    private static final String TAG_PERSON_UUID = "PersonUUID";
    private static final String TAG_PARTNER_UUID = "PartnerUUID";
    private static final String TAG_CHILD_UUID = "ChildUUID";
    private static final String TAG_PARENT_ONE_UUID = "ParentOneUUID";
    private static final String TAG_PARENT_TWO_UUID = "ParentTwoUUID";
    private static final String TAG_OFFSPRING = "Offspring";
    private static final String TAG_OFFSPRING_UUID = "OffspringUUID";
    private static final String TAG_OFFSPRING_NAME = "Name";
    private static final String TAG_OFFSPRING_RACE = "Race";
    private static final String TAG_GROWTH_STAGE = "GrowthStage";
    private static final String TAG_CREATED_GAME_TIME = "CreatedGameTime";
    private static final String TAG_PLAYER_APPEARANCE = "PlayerAppearance";
    private static final String TAG_PARTNER_APPEARANCE = "PartnerAppearance";
    private static final String TAG_CHILD_APPEARANCE = "ChildAppearance";

    /**
     * Each link is held in both directions, so pairing A with B stores A to B and B to A;
     * insertion order is kept, which fixes the order in which pairs are saved.
     */
    private final Map<UUID, UUID> partners = new LinkedHashMap<>();
    /**
     * One record per child, so a child has at most one pair of parents; getChildren scans all
     * values, so its cost grows with the number of recorded children.
     */
    private final Map<UUID, ParentageRecord> parentageByChild = new LinkedHashMap<>();
    /**
     * createOffspring writes parentage before inserting here and load skips offspring without
     * parentage, so entries added by those paths have a matching parentageByChild entry.
     */
    private final Map<UUID, OffspringRecord> offspringByUUID = new LinkedHashMap<>();

    public static CompanionFamilyData get(MinecraftServer server) {
        // Null fails immediately; otherwise load and the no-argument constructor are passed as the
        // two factories to m_164861_ under DATA_NAME.
        if (server == null) {
            throw new IllegalArgumentException("MinecraftServer cannot be null.");
        }
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(CompanionFamilyData::load, CompanionFamilyData::new, DATA_NAME);
    }

    public UUID getPartner(UUID personUUID) {
        if (personUUID == null) return null;
        return partners.get(personUUID);
    }

    public boolean hasPartner(UUID personUUID) {
        return getPartner(personUUID) != null;
    }

    public boolean arePartners(UUID firstUUID, UUID secondUUID) {
        if (firstUUID == null || secondUUID == null) return false;
        // The link must exist both ways; a one-sided entry such as A to B while B maps to C counts
        // as not partnered.
        return secondUUID.equals(partners.get(firstUUID)) && firstUUID.equals(partners.get(secondUUID));
    }

    /**
     * Creates a one-to-one permanent partner link. Existing partners are replaced safely.
     */
    public boolean setPartners(UUID firstUUID, UUID secondUUID) {
        // Self-links and nulls are refused, and relinking an existing pair returns false without
        // calling m_77762_.
        if (firstUUID == null || secondUUID == null || firstUUID.equals(secondUUID)) return false;
        if (arePartners(firstUUID, secondUUID)) return false;

        // Both people lose any current partner first, which also frees their old partners: with
        // A–B and C–D, linking A and C leaves B and D unpartnered with no leftover reverse
        // entries.
        clearPartner(firstUUID);
        clearPartner(secondUUID);
        partners.put(firstUUID, secondUUID);
        partners.put(secondUUID, firstUUID);
        this.m_77762_();
        return true;
    }

    public boolean clearPartner(UUID personUUID) {
        if (personUUID == null) return false;
        UUID oldPartner = partners.remove(personUUID);
        // No link means no change and false, so the result tells callers whether anything was
        // removed.
        if (oldPartner == null) return false;

        // Only remove the reverse record if it still belongs to this person.
        UUID reverse = partners.get(oldPartner);
        if (personUUID.equals(reverse)) partners.remove(oldPartner);
        this.m_77762_();
        return true;
    }

    public boolean setParentage(UUID childUUID, UUID parentOneUUID, UUID parentTwoUUID) {
        if (childUUID == null || parentOneUUID == null || parentTwoUUID == null) return false;
        // Only direct self-references are refused here; longer ancestor loops are what
        // wouldCreateFamilyLoop checks.
        if (parentOneUUID.equals(parentTwoUUID) || childUUID.equals(parentOneUUID) || childUUID.equals(parentTwoUUID)) {
            return false;
        }

        ParentageRecord record = new ParentageRecord(childUUID, parentOneUUID, parentTwoUUID);
        // The new record is stored before the comparison, so an identical call leaves the map as
        // it was and returns false without m_77762_, while different parents replace the old pair
        // outright.
        ParentageRecord old = parentageByChild.put(childUUID, record);
        if (record.equals(old)) return false;
        this.m_77762_();
        return true;
    }

    public ParentageRecord getParentage(UUID childUUID) {
        if (childUUID == null) return null;
        return parentageByChild.get(childUUID);
    }

    public List<UUID> getParents(UUID childUUID) {
        ParentageRecord record = getParentage(childUUID);
        if (record == null) return List.of();
        // Order follows the setParentage arguments, parent one first; an unknown child gives an
        // empty list.
        return List.of(record.parentOneUUID(), record.parentTwoUUID());
    }

    public boolean hasKnownParents(UUID childUUID) {
        return getParentage(childUUID) != null;
    }

    public boolean isDirectParent(UUID parentUUID, UUID childUUID) {
        if (parentUUID == null || childUUID == null) return false;
        ParentageRecord record = parentageByChild.get(childUUID);
        return record != null && record.hasParent(parentUUID);
    }

    public List<UUID> getChildren(UUID parentUUID) {
        if (parentUUID == null) return List.of();
        List<UUID> children = new ArrayList<>();
        // Linear scan in insertion order; a match as either parent one or parent two counts.
        for (ParentageRecord record : parentageByChild.values()) {
            if (record.hasParent(parentUUID)) children.add(record.childUUID());
        }
        return Collections.unmodifiableList(children);
    }

    public boolean removeParentage(UUID childUUID) {
        if (childUUID == null) return false;
        ParentageRecord removed = parentageByChild.remove(childUUID);
        if (removed == null) return false;
        this.m_77762_();
        return true;
    }

    /**
     * Resolves the child's actual race from the parents' races. Returns null when they cannot have a child.
     * Saiyan + Human and Human + Saiyan produce Saiyan. Saiyan + Saiyan produces Saiyan. Human + Human produces Human.
     */
    public static String resolveChildRace(String firstParentRace, String secondParentRace) {
        String first = normalizeRace(firstParentRace);
        String second = normalizeRace(secondParentRace);
        // Null, empty or blank races normalize to "" and can never produce a child.
        if (first.isEmpty() || second.isEmpty()) return null;

        // Matching races return the first parent's spelling through canonicalRace: ("elf", "ELF")
        // gives "elf", while (" human", "Human") gives "Human".
        if (first.equals(second)) return canonicalRace(firstParentRace);
        // Human with Saiyan gives "Saiyan" in either order, e.g. (" SAIYAN ", "human") normalizes
        // to "saiyan" and "human"; any other mixed pair falls through to null.
        if (("human".equals(first) && "saiyan".equals(second)) || ("saiyan".equals(first) && "human".equals(second))) {
            return "Saiyan";
        }
        return null;
    }

    public static boolean canProduceChild(String firstParentRace, String secondParentRace) {
        return resolveChildRace(firstParentRace, secondParentRace) != null;
    }

    /**
     * Records a new baby offspring together with its parentage. The requested child race must be
     * compatible with the parents' races.
     */
    public boolean createOffspring(UUID childUUID, UUID parentOneUUID, UUID parentTwoUUID, String childName,
                                   String firstParentRace, String secondParentRace, String resolvedChildRace,
                                   long createdGameTime, CompoundTag playerAppearance, CompoundTag partnerAppearance,
                                   CompoundTag childAppearance) {
        // A child UUID that already has an offspring record is refused, so this path never
        // overwrites one.
        if (childUUID == null || parentOneUUID == null || parentTwoUUID == null || offspringByUUID.containsKey(childUUID)) return false;
        String compatibleRace = resolveChildRace(firstParentRace, secondParentRace);
        if (compatibleRace == null) return false;
        String first = normalizeRace(firstParentRace);
        String second = normalizeRace(secondParentRace);
        String requested = normalizeRace(resolvedChildRace);
        String canonicalRace;
        // Same-race parents allow only their own race, e.g. "Saiyan" with "saiyan" and a request
        // of "Human" fails; Human with Saiyan allows either, so a request of "human" stores
        // "Human".
        if (first.equals(second)) {
            canonicalRace = canonicalRace(firstParentRace);
            if (!normalizeRace(canonicalRace).equals(requested)) return false;
        } else if ((("human".equals(first) && "saiyan".equals(second)) || ("saiyan".equals(first) && "human".equals(second)))
                && ("human".equals(requested) || "saiyan".equals(requested))) {
            canonicalRace = "human".equals(requested) ? "Human" : "Saiyan";
        } else {
            // Reached for any other race pair or for a mixed pair whose request is neither Human
            // nor Saiyan.
            return false;
        }
        // Parentage is written first; if setParentage returns false, no offspring record is added.
        if (!setParentage(childUUID, parentOneUUID, parentTwoUUID)) return false;
        // New offspring always start at BABY; a negative creation time is clamped to 0 and null
        // appearance tags become empty tags.
        OffspringRecord record = new OffspringRecord(childUUID, safeName(childName), canonicalRace, GrowthStage.BABY,
                Math.max(0L, createdGameTime), copyTag(playerAppearance), copyTag(partnerAppearance), copyTag(childAppearance));
        offspringByUUID.put(childUUID, record);
        m_77762_();
        return true;
    }

    public OffspringRecord getOffspring(UUID childUUID) {
        if (childUUID == null) return null;
        return offspringByUUID.get(childUUID);
    }

    public boolean removeOffspring(UUID childUUID) {
        if (childUUID == null) return false;
        OffspringRecord removed = offspringByUUID.remove(childUUID);
        // Parentage is removed even when no offspring record existed, but the return value and the
        // m_77762_ call depend only on the offspring removal.
        removeParentage(childUUID);
        if (removed != null) m_77762_();
        return removed != null;
    }

    public boolean isOffspring(UUID childUUID) {
        return getOffspring(childUUID) != null;
    }

    public List<OffspringRecord> getOffspringChildren(UUID parentUUID) {
        if (parentUUID == null) return List.of();
        List<OffspringRecord> children = new ArrayList<>();
        // Follows getChildren order and keeps only children that also have an offspring record.
        for (UUID childUUID : getChildren(parentUUID)) {
            OffspringRecord record = offspringByUUID.get(childUUID);
            if (record != null) children.add(record);
        }
        return List.copyOf(children);
    }

    public boolean setOffspringName(UUID childUUID, String childName) {
        OffspringRecord old = getOffspring(childUUID);
        if (old == null) return false;
        OffspringRecord updated = new OffspringRecord(old.childUUID(), safeName(childName), old.race(), old.growthStage(),
                old.createdGameTime(), copyTag(old.playerAppearance()), copyTag(old.partnerAppearance()), copyTag(old.childAppearance()));
        // Record equality decides: a name that trims to the stored one, such as " Kai " for "Kai",
        // returns false with no m_77762_ call.
        if (updated.equals(old)) return false;
        offspringByUUID.put(childUUID, updated);
        m_77762_();
        return true;
    }

    /**
     * Replaces the child's appearance and race. The name, growth stage, timestamp
     * and contextual parent appearances are preserved.
     */
    public boolean updateOffspringAppearance(UUID childUUID, CompoundTag childAppearance, String race) {
        OffspringRecord old = getOffspring(childUUID);
        // Any non-blank race is accepted and passed through canonicalRace, so "saiyan" is stored
        // as "Saiyan"; an empty or null appearance is refused.
        if (old == null || childAppearance == null || childAppearance.m_128456_() || race == null || race.isBlank()) return false;
        String resolvedRace = canonicalRace(race);
        CompoundTag resolvedAppearance = childAppearance.m_6426_();
        // An unchanged race and appearance returns true without m_77762_, whereas most other
        // setters return false when nothing changes.
        if (resolvedRace.equals(old.race()) && resolvedAppearance.equals(old.childAppearance())) return true;
        offspringByUUID.put(childUUID, new OffspringRecord(old.childUUID(), old.name(), resolvedRace,
                old.growthStage(), old.createdGameTime(), old.playerAppearance(), old.partnerAppearance(),
                resolvedAppearance));
        m_77762_();
        return true;
    }

    /**
     * Fills in only the player, partner and child appearance layers that are still empty.
     * Fails unless all three layers end up present; existing layers are never overwritten.
     */
    public boolean fillMissingOffspringAppearance(UUID childUUID, CompoundTag playerAppearance,
                                                  CompoundTag partnerAppearance, CompoundTag childAppearance) {
        OffspringRecord old = getOffspring(childUUID);
        if (old == null) return false;
        // Each layer comes from the argument only while the stored one is empty; a null argument
        // passes through copyTag as an empty tag.
        CompoundTag resolvedPlayer = old.playerAppearance().m_128456_() ? copyTag(playerAppearance) : old.playerAppearance();
        CompoundTag resolvedPartner = old.partnerAppearance().m_128456_() ? copyTag(partnerAppearance) : old.partnerAppearance();
        CompoundTag resolvedChild = old.childAppearance().m_128456_() ? copyTag(childAppearance) : old.childAppearance();
        // Example: a stored partner layer that is empty plus a null partnerAppearance stays empty,
        // so the call returns false and nothing is written.
        if (resolvedPlayer.m_128456_() || resolvedPartner.m_128456_() || resolvedChild.m_128456_()) return false;
        boolean changed = old.playerAppearance().m_128456_()
                || old.partnerAppearance().m_128456_() || old.childAppearance().m_128456_();
        // All three layers were already present, so nothing is rewritten and the call still
        // reports success.
        if (!changed) return true;
        offspringByUUID.put(childUUID, new OffspringRecord(old.childUUID(), old.name(), old.race(), old.growthStage(),
                old.createdGameTime(), resolvedPlayer, resolvedPartner, resolvedChild));
        m_77762_();
        return true;
    }

    public boolean setGrowthStage(UUID childUUID, GrowthStage growthStage) {
        OffspringRecord old = getOffspring(childUUID);
        // A null or unchanged stage returns false; any other stage is accepted, including a move
        // from ADULT back to BABY.
        if (old == null || growthStage == null || old.growthStage() == growthStage) return false;
        OffspringRecord updated = new OffspringRecord(old.childUUID(), old.name(), old.race(), growthStage,
                old.createdGameTime(), copyTag(old.playerAppearance()), copyTag(old.partnerAppearance()), copyTag(old.childAppearance()));
        offspringByUUID.put(childUUID, updated);
        m_77762_();
        return true;
    }


    public List<UUID> getDescendants(UUID ancestorUUID) {
        if (ancestorUUID == null) return List.of();
        LinkedHashSet<UUID> descendants = new LinkedHashSet<>();
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        // Breadth-first walk over getChildren; the set both collects results and blocks revisits,
        // so a loop in parentage records cannot make it run forever. The start itself is not added
        // up front.
        queue.add(ancestorUUID);

        while (!queue.isEmpty()) {
            UUID current = queue.removeFirst();
            for (UUID child : getChildren(current)) {
                if (descendants.add(child)) queue.addLast(child);
            }
        }
        return List.copyOf(descendants);
    }

    public boolean isDescendantOf(UUID possibleDescendant, UUID possibleAncestor) {
        // Nothing counts as its own descendant; otherwise the ancestor's whole descendant tree is
        // built, so the cost grows with family size.
        if (possibleDescendant == null || possibleAncestor == null || possibleDescendant.equals(possibleAncestor)) return false;
        return getDescendants(possibleAncestor).contains(possibleDescendant);
    }

    /**
     * Returns true when linking the two would be a self-link or would join an ancestor with one of
     * its descendants. Null inputs are treated as a loop.
     */
    public boolean wouldCreateFamilyLoop(UUID firstUUID, UUID secondUUID) {
        if (firstUUID == null || secondUUID == null) return true;
        if (firstUUID.equals(secondUUID)) return true;
        // Both directions are checked, so argument order does not matter: a grandparent and
        // grandchild give true either way.
        return isDescendantOf(firstUUID, secondUUID) || isDescendantOf(secondUUID, firstUUID);
    }

    public Set<UUID> getConnectedFamily(UUID startingUUID) {
        if (startingUUID == null) return Set.of();
        LinkedHashSet<UUID> connected = new LinkedHashSet<>();
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        // The start is added to the result before the walk so it is never queued twice; each
        // visited person contributes their partner, both parents and children, so from a child the
        // walk reaches parents, siblings, the parents' partners and onward.
        connected.add(startingUUID);
        queue.add(startingUUID);

        while (!queue.isEmpty()) {
            UUID current = queue.removeFirst();
            UUID partner = getPartner(current);
            if (partner != null && connected.add(partner)) queue.addLast(partner);

            ParentageRecord parentage = getParentage(current);
            if (parentage != null) {
                if (connected.add(parentage.parentOneUUID())) queue.addLast(parentage.parentOneUUID());
                if (connected.add(parentage.parentTwoUUID())) queue.addLast(parentage.parentTwoUUID());
            }

            for (UUID child : getChildren(current)) {
                if (connected.add(child)) queue.addLast(child);
            }
        }
        return Collections.unmodifiableSet(connected);
    }

    /**
     * Writes the three maps as separate lists; load reads them back in the order partners,
     * parentage, offspring.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag partnerList = new ListTag();
        Set<UUID> alreadySaved = new HashSet<>();
        for (Map.Entry<UUID, UUID> entry : partners.entrySet()) {
            UUID first = entry.getKey();
            UUID second = entry.getValue();
            // Each pair is saved once: after A to B is written, the B to A entry is skipped
            // because both are in alreadySaved, and a person already saved in another pair is
            // skipped, so each UUID appears in at most one saved pair.
            if (first == null || second == null || alreadySaved.contains(first) || alreadySaved.contains(second)) continue;

            CompoundTag partnerTag = new CompoundTag();
            partnerTag.m_128362_(TAG_PERSON_UUID, first);
            partnerTag.m_128362_(TAG_PARTNER_UUID, second);
            partnerList.add(partnerTag);
            alreadySaved.add(first);
            alreadySaved.add(second);
        }
        tag.m_128365_(TAG_PARTNERS, partnerList);

        ListTag parentageList = new ListTag();
        for (ParentageRecord record : parentageByChild.values()) {
            CompoundTag parentageTag = new CompoundTag();
            parentageTag.m_128362_(TAG_CHILD_UUID, record.childUUID());
            parentageTag.m_128362_(TAG_PARENT_ONE_UUID, record.parentOneUUID());
            parentageTag.m_128362_(TAG_PARENT_TWO_UUID, record.parentTwoUUID());
            parentageList.add(parentageTag);
        }
        tag.m_128365_(TAG_PARENTAGE, parentageList);

        ListTag offspringList = new ListTag();
        for (OffspringRecord record : offspringByUUID.values()) {
            CompoundTag offspringTag = new CompoundTag();
            offspringTag.m_128362_(TAG_OFFSPRING_UUID, record.childUUID());
            offspringTag.m_128359_(TAG_OFFSPRING_NAME, record.name());
            offspringTag.m_128359_(TAG_OFFSPRING_RACE, record.race());
            // Stored by enum name and read back through fromSavedName.
            offspringTag.m_128359_(TAG_GROWTH_STAGE, record.growthStage().name());
            offspringTag.m_128356_(TAG_CREATED_GAME_TIME, record.createdGameTime());
            // Empty appearance layers are left out; load turns a missing layer back into an empty
            // tag.
            if (!record.playerAppearance().m_128456_()) offspringTag.m_128365_(TAG_PLAYER_APPEARANCE, record.playerAppearance());
            if (!record.partnerAppearance().m_128456_()) offspringTag.m_128365_(TAG_PARTNER_APPEARANCE, record.partnerAppearance());
            if (!record.childAppearance().m_128456_()) offspringTag.m_128365_(TAG_CHILD_APPEARANCE, record.childAppearance());
            offspringList.add(offspringTag);
        }
        tag.m_128365_(TAG_OFFSPRING, offspringList);
        return tag;
    }

    public static CompanionFamilyData load(CompoundTag tag) {
        CompanionFamilyData data = new CompanionFamilyData();
        // A null tag yields empty data rather than an error.
        if (tag == null) return data;

        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_(TAG_PARTNERS, 9)) {
            ListTag partnerList = tag.m_128437_(TAG_PARTNERS, 10);
            for (int index = 0; index < partnerList.size(); index++) {
                CompoundTag partnerTag = partnerList.m_128728_(index);
                // Entries failing either m_128403_ check are skipped instead of aborting the load.
                if (!partnerTag.m_128403_(TAG_PERSON_UUID) || !partnerTag.m_128403_(TAG_PARTNER_UUID)) continue;
                UUID first = partnerTag.m_128342_(TAG_PERSON_UUID);
                UUID second = partnerTag.m_128342_(TAG_PARTNER_UUID);
                // Self-links are dropped; one saved entry rebuilds both directions, and a later
                // entry naming the same person overwrites the earlier mapping.
                if (first.equals(second)) continue;
                data.partners.put(first, second);
                data.partners.put(second, first);
            }
        }

        if (tag.m_128425_(TAG_PARENTAGE, 9)) {
            ListTag parentageList = tag.m_128437_(TAG_PARENTAGE, 10);
            for (int index = 0; index < parentageList.size(); index++) {
                CompoundTag parentageTag = parentageList.m_128728_(index);
                if (!parentageTag.m_128403_(TAG_CHILD_UUID)
                        || !parentageTag.m_128403_(TAG_PARENT_ONE_UUID)
                        || !parentageTag.m_128403_(TAG_PARENT_TWO_UUID)) continue;
                UUID child = parentageTag.m_128342_(TAG_CHILD_UUID);
                UUID parentOne = parentageTag.m_128342_(TAG_PARENT_ONE_UUID);
                UUID parentTwo = parentageTag.m_128342_(TAG_PARENT_TWO_UUID);
                // Applies the same self-reference checks as setParentage.
                if (child.equals(parentOne) || child.equals(parentTwo) || parentOne.equals(parentTwo)) continue;
                data.parentageByChild.put(child, new ParentageRecord(child, parentOne, parentTwo));
            }
        }

        if (tag.m_128425_(TAG_OFFSPRING, 9)) {
            ListTag offspringList = tag.m_128437_(TAG_OFFSPRING, 10);
            for (int index = 0; index < offspringList.size(); index++) {
                CompoundTag offspringTag = offspringList.m_128728_(index);
                if (!offspringTag.m_128403_(TAG_OFFSPRING_UUID)) continue;
                UUID childUUID = offspringTag.m_128342_(TAG_OFFSPRING_UUID);
                // Offspring entries are kept only when their child has a parentage entry, which is
                // why parentage is loaded before this block.
                if (!data.parentageByChild.containsKey(childUUID)) continue;
                String name = offspringTag.m_128461_(TAG_OFFSPRING_NAME);
                String race = offspringTag.m_128461_(TAG_OFFSPRING_RACE);
                // Missing or unrecognized stage text becomes BABY.
                GrowthStage stage = GrowthStage.fromSavedName(offspringTag.m_128461_(TAG_GROWTH_STAGE));
                long createdGameTime = offspringTag.m_128454_(TAG_CREATED_GAME_TIME);
                CompoundTag playerAppearance = offspringTag.m_128425_(TAG_PLAYER_APPEARANCE, 10)
                        ? offspringTag.m_128469_(TAG_PLAYER_APPEARANCE).m_6426_() : new CompoundTag();
                CompoundTag partnerAppearance = offspringTag.m_128425_(TAG_PARTNER_APPEARANCE, 10)
                        ? offspringTag.m_128469_(TAG_PARTNER_APPEARANCE).m_6426_() : new CompoundTag();
                CompoundTag childAppearance = offspringTag.m_128425_(TAG_CHILD_APPEARANCE, 10)
                        ? offspringTag.m_128469_(TAG_CHILD_APPEARANCE).m_6426_() : new CompoundTag();
                // Name, race and time go through the same trim, canonicalRace and clamp-to-0 steps
                // as createOffspring.
                data.offspringByUUID.put(childUUID, new OffspringRecord(childUUID, safeName(name),
                        canonicalRace(race), stage, Math.max(0L, createdGameTime), playerAppearance,
                        partnerAppearance, childAppearance));
            }
        }

        return data;
    }

    private static String normalizeRace(String race) {
        if (race == null) return "";
        // Comparison form: trimmed and lower-cased with Locale.ROOT so results do not vary with
        // the default locale, e.g. " Saiyan " becomes "saiyan".
        return race.trim().toLowerCase(Locale.ROOT);
    }

    private static String canonicalRace(String race) {
        if (race == null) return "";
        String trimmed = race.trim();
        if (trimmed.isEmpty()) return "";
        // Only Human and Saiyan get fixed capitalization; other races keep their trimmed spelling,
        // such as " elf " becoming "elf".
        if ("human".equalsIgnoreCase(trimmed)) return "Human";
        if ("saiyan".equalsIgnoreCase(trimmed)) return "Saiyan";
        return trimmed;
    }

    private static CompoundTag copyTag(CompoundTag value) {
        // Null becomes a new empty tag, so callers and record fields never deal with a null tag.
        return value == null ? new CompoundTag() : value.m_6426_();
    }

    private static String safeName(String name) {
        if (name == null) return "";
        return name.trim();
    }

    public enum GrowthStage {
        BABY,
        CHILD,
        TEEN,
        ADULT;

        public static GrowthStage fromSavedName(String savedName) {
            // Null or blank text gives BABY; otherwise the text is trimmed and upper-cased, so "
            // teen " gives TEEN, and an unknown word such as "giant" falls back to BABY.
            if (savedName == null || savedName.isBlank()) return BABY;
            try {
                return GrowthStage.valueOf(savedName.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return BABY;
            }
        }
    }

    public record ParentageRecord(UUID childUUID, UUID parentOneUUID, UUID parentTwoUUID) {
        public boolean hasParent(UUID parentUUID) {
            if (parentUUID == null) return false;
            return parentUUID.equals(parentOneUUID) || parentUUID.equals(parentTwoUUID);
        }

        public UUID getOtherParent(UUID knownParentUUID) {
            if (knownParentUUID == null) return null;
            // Returns the other parent when the given UUID is one of the two, and null when it is
            // neither.
            if (knownParentUUID.equals(parentOneUUID)) return parentTwoUUID;
            if (knownParentUUID.equals(parentTwoUUID)) return parentOneUUID;
            return null;
        }
    }

    public record OffspringRecord(UUID childUUID, String name, String race, GrowthStage growthStage, long createdGameTime,
                                  CompoundTag playerAppearance, CompoundTag partnerAppearance,
                                  CompoundTag childAppearance) {
        public OffspringRecord {
            // All three layers pass through copyTag, so null arguments become empty tags and the
            // m_128456_ checks elsewhere never meet null.
            playerAppearance = copyTag(playerAppearance);
            partnerAppearance = copyTag(partnerAppearance);
            childAppearance = copyTag(childAppearance);
        }

        /**
         * Accessors also return through copyTag rather than the stored field itself.
         */
        public CompoundTag playerAppearance() { return copyTag(playerAppearance); }
        public CompoundTag partnerAppearance() { return copyTag(partnerAppearance); }
        public CompoundTag childAppearance() { return copyTag(childAppearance); }
    }
}
