/*
 * Draws and drives a client-side companion menu: a 490 by 300 window with a column of tab buttons
 * on the left and one content pane, chosen by selectedTab, on the right. Each frame, most tab
 * content is painted directly by a render method. m_6375_ matches presses against rectangles it
 * recomputes from the same offsets, so any layout change must be made in both places. Game actions
 * go to the server as C2S packets through CompanionNetwork, and server snapshots come back through
 * the public apply methods, which replace the roster, family, ally, reward and partner state the
 * renderers read. Mouse positions are converted with toUiX/toUiY, and drawing happens between
 * beginUiScale and endUiScale, so all hit tests work in UI units. The companion field may be null;
 * selectTab then redirects the tabs that need a live entity to COMPANIONS.
 */
package com.galrinor.client;

import com.galrinor.combat.CompanionTechniqueCatalog;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.forms.CompanionFormCatalog;
import com.galrinor.network.CallCompanionC2S;
import com.galrinor.network.CompanionCombatSettingsC2S;
import com.galrinor.network.CompanionFamilySyncS2C;
import com.galrinor.network.CompanionFormActionC2S;
import com.galrinor.network.CompanionMenuActionC2S;
import com.galrinor.network.CompanionMissionActionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CompanionRosterActionC2S;
import com.galrinor.network.CompanionRosterSyncS2C;
import com.galrinor.network.EncounterAlliesSyncS2C;
import com.galrinor.network.EncounterAllyActionC2S;
import com.galrinor.network.RequestCompanionFamilyC2S;
import com.galrinor.network.RequestCompanionPartnerStatusC2S;
import com.galrinor.network.RequestEncounterAlliesC2S;
import com.galrinor.network.SetCompanionHomeC2S;
import com.galrinor.network.SetCompanionPartnerC2S;
import com.galrinor.network.StartCompanionFusionC2S;
import com.galrinor.network.ToggleCombatC2S;
import com.galrinor.network.ToggleFollowC2S;
import com.galrinor.network.ToggleStayC2S;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.config.FormConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mutable fields below fall into three groups: view state such as scroll offsets, selections
 * and pending confirmations; the latest server snapshots; and local copies of the companion's
 * behavior switches. Renderers read them each frame, and m_6375_ uses the same values to decide
 * what a press hits.
 */
@OnlyIn(Dist.CLIENT)
public class CompanionMenuScreen extends BaseMenuScreen {
    /**
     * Font resource that dmzText applies to every label, so the widths measured for centering and
     * the text that is drawn use the same glyphs.
     */
    private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * Texture sheet sampled with a 256 by 256 texture size in every call. textureBorderTheme,
     * headerTheme and renderWindow cut their corner, edge, cap and plate pieces from fixed source
     * offsets in it, so those offsets depend on this sheet's layout.
     */
    private static final ResourceLocation MENU_BIG = ResourceLocation.fromNamespaceAndPath(
            "dragonminez",
            "textures/gui/menu/menubig.png");

    /**
     * Window size in UI units. getWindowX and getWindowY center the window from these, and nearly
     * every content offset is built from them plus SIDEBAR_WIDTH and HEADER_HEIGHT.
     */
    private static final int WINDOW_WIDTH = 490;
    private static final int WINDOW_HEIGHT = 300;
    /**
     * Width of the tab column. Content panes start 11 or 13 units past it, and most tabs use a
     * pane 490 - 98 - 26 = 366 units wide.
     */
    private static final int SIDEBAR_WIDTH = 98;
    private static final int HEADER_HEIGHT = 28;
    private static final int TAB_WIDTH = 80;
    private static final int TAB_HEIGHT = 18;
    /**
     * Vertical pitch between tab buttons. With the first tab 38 units below the window top, the
     * tenth (ENCOUNTERS) sits at 38 + 9 * 22 = 236, which leaves room above CONFIG, pinned near
     * the bottom.
     */
    private static final int TAB_SPACING = 22;
    /**
     * Width of the two texture plates behind the title and the companion name; renderHeader
     * centers each text within this width.
     */
    private static final int HEADER_PLATE_WIDTH = 107;

    /**
     * Packed colour ints handed directly to the rectangle and text draw calls.
     */
    private static final int WINDOW_BACKGROUND = -301524462;
    private static final int SIDEBAR_BACKGROUND = -871748836;
    private static final int FRAME_DARK = -15190487;
    private static final int FRAME_LIGHT = -12818863;
    private static final int TAB_NORMAL = -586536164;
    private static final int TAB_HOVER = -300794582;
    private static final int TAB_SELECTED = -300395461;
    private static final int TAB_SEPARATOR = -13542583;
    private static final int GOLD = -277220;
    private static final int CYAN = -10223617;

    /**
     * The entity the menu was opened for, or null when it was opened for the roster alone. Code
     * that dereferences it relies on either an explicit null check or on selectTab redirecting the
     * entity-only tabs.
     */
    private final CompanionEntity companion;
    /**
     * Already passed through normalizePersonality, so it holds one of the six accepted personality
     * names.
     */
    private final String companionPersonality;
    /**
     * Static, so it is shared by every screen instance. It is set by the static method of the same
     * name and reset to false whenever a screen runs its setup in m_7856_.
     */
    private static boolean openCompanionsTabOnNextOpen = false;
    /**
     * Latest roster snapshot. It holds the numbered slots 1 to 5, entries flagged familyCompanion,
     * and entries whose slot is 1000 or more. It is searched linearly by slot number or UUID.
     */
    private List<CompanionRosterSyncS2C.RosterEntry> rosterEntries = List.of();
    /**
     * Number of usable numbered slots, clamped to 1..5 on each snapshot. Slot N counts as unlocked
     * when N <= this value, and only slot unlockedRosterSlots + 1 can be bought next.
     */
    private int unlockedRosterSlots = 1;
    /**
     * Slot armed by a first DELETE press, or -1 when none is armed. A second press on the same
     * slot sends DELETE_SLOT; a press on a different slot re-arms that slot instead.
     */
    private int pendingRosterDeleteSlot = -1;
    /**
     * The companion selected on the server side, as reported in the roster snapshot. It drives the
     * SELECTED label, the select-button guard in handleRosterCardClick, and which entry
     * renderRemoteOverview shows.
     */
    private UUID selectedRosterCompanionUUID = null;
    /**
     * Player TP from the roster snapshot, floored at 0. It is compared with 100,000, or 200,000
     * for slot 5, to enable the UNLOCK button.
     */
    private float playerTrainingPoints = 0.0F;
    /**
     * Set only by applyPartnerStatus, and only for the companion this screen was opened for. It
     * switches the Relations button between SET and REMOVE and gates the CREATE CHILD button.
     */
    private boolean selectedCompanionIsPartner = false;
    /**
     * The last UUID reported as a partner. It is cleared only when that same UUID is later
     * reported as not a partner, and it is handed to the child-creation screen.
     */
    private UUID familyPartnerUUID = null;
    /**
     * Which of the companion's children the tree shows. The value may exceed the list size; every
     * read goes through Math.floorMod, so with 3 children an index of 4 shows the second child.
     */
    private int familyChildIndex = 0;
    private List<CompanionFamilySyncS2C.ChildEntry> familyChildren = List.of();
    /**
     * Name shown on the PLAYER node; a snapshot with a null or blank name falls back to Player.
     */
    private String familyPlayerDisplayName = "Player";
    /**
     * Ally list from the latest snapshot. Cards and hit tests use at most its first four entries.
     */
    private List<EncounterAlliesSyncS2C.AllyEntry> encounterAllies = List.of();
    /**
     * The ally card picked by the user. getSelectedEncounterAlly resets it to null once that ally
     * is no longer in the list.
     */
    private UUID selectedEncounterAllyUUID = null;
    /**
     * Ally armed for removal by a first REMOVE press. It is cleared when any other control is sent
     * or another card is selected.
     */
    private UUID pendingEncounterAllyRemovalUUID = null;
    /**
     * Tree offset from the canvas center, in UI units. The drag handler clamps it to bounds that
     * depend on familyZoom.
     */
    private double familyPanX = 0.0;
    private double familyPanY = 0.0;
    /**
     * Scale applied to the family tree. The wheel changes it by FAMILY_ZOOM_STEP between
     * FAMILY_MIN_ZOOM and FAMILY_MAX_ZOOM, and the on-screen label shows the value as a
     * percentage, starting at 82%.
     */
    private double familyZoom = 0.82;
    /**
     * Set when button 0 goes down inside the family canvas and cleared when button 0 is released.
     * While it is set, drag events pan the tree.
     */
    private boolean familyDragging = false;


    /**
     * Index of the first visible roster card. It is clamped against the card count both before
     * drawing and before hit testing, because the roster can shrink between snapshots.
     */
    private int companionRosterScroll = 0;
    /**
     * Reward stacks stored by applyMissionRewards, listed five rows at a time starting at
     * missionRewardsScroll.
     */
    private List<ItemStack> missionRewards = List.of();
    private int missionRewardsScroll = 0;

    /**
     * Number of cards per view, laid out as a 2 by 2 grid: visible % 2 picks the column and
     * visible / 2 the row.
     */
    private static final int COMPANION_ROSTER_VISIBLE_CARDS = 4;
    /**
     * Starting from 0.82, zooming in gives 0.90 and then 0.98. The next step would give 1.06, so
     * it is clamped to 1.05.
     */
    private static final double FAMILY_MIN_ZOOM = 0.55D;
    private static final double FAMILY_MAX_ZOOM = 1.05D;
    private static final double FAMILY_ZOOM_STEP = 0.08D;

    /**
     * Local copies of the companion's behavior switches. The constructor seeds them, and each
     * toggle button flips them right after sending its packet. Of these, only dynamicCombatEnabled
     * is re-read from the entity, once during setup.
     */
    private boolean followEnabled;
    private boolean staying;
    private boolean wandering;
    private boolean areaProtectionEnabled;
    private boolean dynamicCombatEnabled;
    /**
     * First visible row of the forms list. renderForms clamps it to forms.size() -
     * VISIBLE_FORM_ROWS, so with 8 forms it ranges from 0 to 2.
     */
    private int formScrollOffset = 0;
    private static final int VISIBLE_FORM_ROWS = 6;
    /**
     * First visible row of the technique list. With 5 visible rows, a 12-entry catalog allows
     * offsets 0 to 7.
     */
    private int techniqueScrollOffset = 0;
    private static final int VISIBLE_TECHNIQUE_ROWS = 5;

    /**
     * Decides which content renderer runs, which press branches in m_6375_ are live, and which
     * BehaviorControlButtons draw and respond.
     */
    private CompanionTab selectedTab = CompanionTab.OVERVIEW;

    /**
     * Passes Friendly as the personality, which normalizePersonality keeps unchanged.
     */
    public CompanionMenuScreen(CompanionEntity companion, boolean followEnabled, boolean staying, boolean wandering, boolean areaProtectionEnabled, boolean dynamicCombatEnabled) {
        this(companion, "Friendly", followEnabled, staying, wandering, areaProtectionEnabled, dynamicCombatEnabled);
    }

    /**
     * Only stores state. All widgets are created later in m_7856_, which computes positions from
     * the UI size through getWindowX and getWindowY.
     */
    public CompanionMenuScreen(CompanionEntity companion, String companionPersonality, boolean followEnabled, boolean staying, boolean wandering, boolean areaProtectionEnabled, boolean dynamicCombatEnabled) {
        super(Component.m_237113_("Companion Menu"));
        this.companion = companion;
        this.companionPersonality = normalizePersonality(companionPersonality);
        this.followEnabled = followEnabled;
        this.staying = staying;
        this.wandering = wandering;
        this.areaProtectionEnabled = areaProtectionEnabled;
        this.dynamicCombatEnabled = dynamicCombatEnabled;
    }

    /**
     * Builds the widgets. Tab buttons are always added; behavior buttons are added only for a live
     * companion, and its dynamic-combat flag is re-read first so that button's label starts in
     * step with the entity. Setup then asks the server for this companion's partner status.
     * Finally it opens OVERVIEW, or COMPANIONS when there is no companion, and selectTab sends
     * whatever sync request that tab needs.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        initCompanionTabs();
        if (companion != null) {
            dynamicCombatEnabled = companion.isCombatModeEnabled();
            initBehaviorControls();
        }
        if (companion != null) {
            CompanionNetwork.sendToServer(new RequestCompanionPartnerStatusC2S(companion.m_20148_()));
        }
        // Reset here, so a request raised before this screen opened does not stay set for later
        // instances.
        openCompanionsTabOnNextOpen = false;
        if (companion != null) {
            selectTab(CompanionTab.OVERVIEW);
        } else {
            selectTab(CompanionTab.COMPANIONS);
        }
    }

    /**
     * Applies one partner-status answer. A true answer makes that UUID the family partner. A false
     * answer clears familyPartnerUUID only when it names the stored UUID, so answers about other
     * roster companions leave it alone. selectedCompanionIsPartner changes only when the answer
     * concerns this screen's companion. A null UUID is ignored.
     */
    public void applyPartnerStatus(UUID companionUUID, boolean partner) {
        if (companionUUID == null) {
            return;
        }
        if (partner) {
            familyPartnerUUID = companionUUID;
        } else if (companionUUID.equals(familyPartnerUUID)) {
            familyPartnerUUID = null;
        }
        if (companion != null && companion.m_20148_().equals(companionUUID)) {
            selectedCompanionIsPartner = partner;
        }
    }

    /**
     * Has no body, so no navigation buttons are added here; switching tabs is done with the
     * CompanionTabButtons created in initCompanionTabs.
     */
    protected void initNavigationButtons() {
    }

    /**
     * Stacks the tab buttons TAB_SPACING apart, starting 10 units under the header, in the same
     * order as the CompanionTab enum. The positions are absolute UI coordinates taken from the
     * window position at the time this runs.
     */
    private void initCompanionTabs() {
        int windowX = getWindowX();
        int windowY = getWindowY();
        int tabX = windowX + 9;
        int startY = windowY + HEADER_HEIGHT + 10;

        addTabButton(CompanionTab.OVERVIEW, tabX, startY);
        addTabButton(CompanionTab.RELATIONS, tabX, startY + TAB_SPACING);
        addTabButton(CompanionTab.FORMS, tabX, startY + TAB_SPACING * 2);
        addTabButton(CompanionTab.TECHNIQUES, tabX, startY + TAB_SPACING * 3);


        addTabButton(CompanionTab.ACTIVITIES, tabX, startY + TAB_SPACING * 4);
        addTabButton(CompanionTab.MISSIONS, tabX, startY + TAB_SPACING * 5);
        addTabButton(CompanionTab.COMBAT, tabX, startY + TAB_SPACING * 6);
        addTabButton(CompanionTab.COMPANIONS, tabX, startY + TAB_SPACING * 7);
        addTabButton(CompanionTab.FAMILY, tabX, startY + TAB_SPACING * 8);
        addTabButton(CompanionTab.ENCOUNTERS, tabX, startY + TAB_SPACING * 9);
        // With WINDOW_HEIGHT 300 and TAB_HEIGHT 18, CONFIG's top lands 277 units below the window
        // top, clear of ENCOUNTERS, which ends at 254.
        addTabButton(CompanionTab.CONFIG, tabX, windowY + WINDOW_HEIGHT - TAB_HEIGHT - 5);
    }

    private void addTabButton(CompanionTab tab, int x, int y) {
        m_142416_(new CompanionTabButton(x, y, TAB_WIDTH, TAB_HEIGHT, tab));
    }

    /**
     * Without a companion, any tab other than Overview, Companions, Family, Encounters, Missions
     * and Config is replaced by COMPANIONS before it is stored. Selecting a data-backed tab sends
     * its refresh request every time, including re-selecting the current tab. Until new data is
     * applied, the tab draws the state it already holds.
     */
    private void selectTab(CompanionTab tab) {
        if (tab == null) return;
        if (companion == null && tab != CompanionTab.OVERVIEW && tab != CompanionTab.COMPANIONS && tab != CompanionTab.FAMILY && tab != CompanionTab.ENCOUNTERS && tab != CompanionTab.MISSIONS && tab != CompanionTab.CONFIG) {
            tab = CompanionTab.COMPANIONS;
        }
        selectedTab = tab;
        if (tab == CompanionTab.COMPANIONS) {
            CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.REQUEST_SYNC));
        }
        if (tab == CompanionTab.FAMILY) {
            CompanionNetwork.sendToServer(new RequestCompanionFamilyC2S());
        }
        if (tab == CompanionTab.MISSIONS) {
            // Code 0 with index 0 is what opening this tab sends. m_6375_ sends codes 1, 2 and 5
            // for the force-start buttons, 3 with a list index for a single withdraw, and 4 for
            // withdraw all.
            CompanionNetwork.sendToServer(new CompanionMissionActionC2S(0, 0));
        }


        if (tab == CompanionTab.ENCOUNTERS) {
            CompanionNetwork.sendToServer(new RequestEncounterAlliesC2S());
        }
    }

    /**
     * Lays out a 3 by 3 grid of 108 by 21 buttons with 6 units between columns and 5 between rows.
     * Some buttons are registered for OVERVIEW and some for COMBAT, so one grid cell can hold a
     * button for each tab. BehaviorControlButton hides whichever one is not on the selected tab;
     * for example, column two, row two holds Set Home and Defend Home.
     */
    private void initBehaviorControls() {
        int overviewX = getWindowX() + SIDEBAR_WIDTH + 11;
        int topHeight = 116;
        // Repeats renderOverview's vertical layout: header 28 + 7, panel heading 26, top panel
        // 116, gap 8, then 26 more for the behavior panel heading. That puts row one 211 units
        // below the window top, with rows at 211, 237 and 263, and the last row ending at 284.
        int behaviorY = getWindowY() + HEADER_HEIGHT + 7 + 26 + topHeight + 8 + 26;
        int behaviorX = overviewX + 12;
        int columnWidth = 108;
        int columnGap = 6;
        int rowHeight = 21;
        int rowGap = 5;

        int columnOne = behaviorX;
        int columnTwo = behaviorX + columnWidth + columnGap;
        int columnThree = behaviorX + (columnWidth + columnGap) * 2;
        int rowOne = behaviorY;
        int rowTwo = behaviorY + rowHeight + rowGap;
        int rowThree = behaviorY + (rowHeight + rowGap) * 2;

        // Flips the local flag right after sending, so the label changes on this frame instead of
        // waiting for any update from the server.
        addBehaviorButton(columnOne, rowOne, columnWidth, rowHeight, () -> "Follow  " + onOff(followEnabled), () -> {
            CompanionNetwork.sendToServer(new ToggleFollowC2S(companion.m_20148_()));
            followEnabled = !followEnabled;
        });

        // Stay and Wander are kept mutually exclusive in the local flags: turning Stay on clears
        // wandering, and the Wander button does the reverse.
        addBehaviorButton(columnOne, rowTwo, columnWidth, rowHeight, () -> "Stay  " + onOff(staying), () -> {
            CompanionNetwork.sendToServer(new ToggleStayC2S(companion.m_20148_()));
            staying = !staying;
            if (staying) wandering = false;
        });

        // The label reads isBasicCombatEnabled() from the entity. The press sends the false
        // variant of ToggleCombatC2S and, when it turns local protection on, clears
        // dynamicCombatEnabled, so the Dynamic Combat label switches to OFF at once.
        addCombatButton(columnOne, rowThree, columnWidth, rowHeight, () -> "Protection  " + onOff(companion.isBasicCombatEnabled()), () -> {
            CompanionNetwork.sendToServer(new ToggleCombatC2S(false, companion.m_20148_()));
            areaProtectionEnabled = !areaProtectionEnabled;
            if (areaProtectionEnabled) dynamicCombatEnabled = false;
        });

        // TOGGLE_WANDER carries the companion UUID; turning wandering on clears the local staying
        // flag.
        addBehaviorButton(columnTwo, rowOne, columnWidth, rowHeight, () -> "Wander  " + onOff(wandering), () -> {
            CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.TOGGLE_WANDER, companion.m_20148_()));
            wandering = !wandering;
            if (wandering) staying = false;
        });

        // Sends only the companion UUID. No local flag changes, so the label is fixed.
        addBehaviorButton(columnTwo, rowTwo, columnWidth, rowHeight, () -> "Set Home", () -> {
            CompanionNetwork.sendToServer(new SetCompanionHomeC2S(companion.m_20148_()));
        });

        // Row 3: "Go Home" button centered across the behavior columns
        int centerButtonWidth = 128;
        // Centers the 128-wide button across the three-column span: (108 * 3 + 6 * 2 - 128) / 2 =
        // 104 units in from behaviorX.
        int centerButtonX = behaviorX + (columnWidth * 3 + columnGap * 2 - centerButtonWidth) / 2;
        addBehaviorButton(centerButtonX, rowThree, centerButtonWidth, rowHeight, () -> "Go Home", () -> {
            CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.GO_HOME, companion.m_20148_()));
        });

        // The boolean in CallCompanionC2S is what separates the two buttons: false here, true for
        // Bring Companion.
        addBehaviorButton(columnThree, rowOne, columnWidth, rowHeight, () -> "Call Companion", () -> {
            CompanionNetwork.sendToServer(new CallCompanionC2S(false, companion.m_20148_()));
        });

        addBehaviorButton(columnThree, rowTwo, columnWidth, rowHeight, () -> "Bring Companion", () -> {
            CompanionNetwork.sendToServer(new CallCompanionC2S(true, companion.m_20148_()));
        });


        // Sends the true variant of ToggleCombatC2S. m_6375_ also catches presses over this exact
        // rectangle while COMBAT is selected, performs the same send and flips there, and returns
        // before super.m_6375_ is reached.
        addCombatButton(columnTwo, rowThree, columnWidth, rowHeight, () -> "Dynamic Combat  " + onOff(dynamicCombatEnabled), () -> {
            CompanionNetwork.sendToServer(new ToggleCombatC2S(true, companion.m_20148_()));
            dynamicCombatEnabled = !dynamicCombatEnabled;
            if (dynamicCombatEnabled) {
                areaProtectionEnabled = false;
            }
        });

        // The label reads isKiModeEnabled() from the entity. The string argument names the setting
        // being toggled: ki here, home for Defend Home.
        addCombatButton(columnThree, rowThree, columnWidth, rowHeight, () -> "Ki Mode  " + onOff(companion.isKiModeEnabled()), () -> {
            CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(companion.m_20148_(), "ki"));
            kiModeEnabled = !kiModeEnabled;
        });

        // Shares column two, row two with Set Home; only one of them is visible at a time, because
        // they are registered for different tabs.
        addCombatButton(columnTwo, rowTwo, columnWidth, rowHeight, () -> "Defend Home  " + onOff(companion.isDefendHomeEnabled()), () -> {
            CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(companion.m_20148_(), "home"));
            defendHomeEnabled = !defendHomeEnabled;
        });
    }

    /**
     * Flipped by the Ki Mode and Defend Home presses. Those buttons take their labels from the
     * entity's getters, not from these fields.
     */
    private boolean kiModeEnabled = false;
    private boolean defendHomeEnabled = false;

    /**
     * addCombatButton and addBehaviorButton differ only in the tab passed to
     * BehaviorControlButton, which decides when the button draws and accepts presses.
     */
    private void addCombatButton(int x, int y, int width, int height, Supplier<String> labelSupplier, Runnable action) {
        m_142416_(new BehaviorControlButton(x, y, width, height, labelSupplier, action, CompanionTab.COMBAT));
    }

    private void addBehaviorButton(int x, int y, int width, int height, Supplier<String> labelSupplier, Runnable action) {
        m_142416_(new BehaviorControlButton(x, y, width, height, labelSupplier, action, CompanionTab.OVERVIEW));
    }

    /**
     * Produces the ON and OFF suffixes that BehaviorControlButton later reads back from the label
     * text.
     */
    private static String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * Converts the mouse position to UI units once, then draws in back-to-front order inside the
     * UI scale: window, header, sidebar, tab content, and finally super's pass. super receives the
     * converted coordinates, so anything it hit-tests uses the same units as the rest of the
     * screen.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int uiMouseX = (int) Math.round(this.toUiX((double) mouseX));
        int uiMouseY = (int) Math.round(this.toUiY((double) mouseY));
        this.beginUiScale(graphics);
        renderWindow(graphics);
        renderHeader(graphics);
        renderSidebar(graphics);
        renderSelectedTab(graphics, uiMouseX, uiMouseY);
        super.m_88315_(graphics, uiMouseX, uiMouseY, partialTick);
        this.endUiScale(graphics);
    }

    /**
     * Builds a rounded rectangle from plain rectangles. Two overlapping rectangles cover
     * everything except the r-by-r corners, then each corner row dy in 1..r-1 is drawn from an
     * inset taken from the circle equation. For r = 5, row 1 gets inset ceil(5 - sqrt(25 - 16)) =
     * 2 and row 4 gets ceil(5 - sqrt(25 - 1)) = 1. The radius is capped at half the smaller side,
     * and a zero or negative size draws nothing.
     */
    private void roundedTheme(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        r = Math.min(r, Math.min(w, h) / 2);
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        g.m_280509_(x, y + r, x + w, y + h - r, color);
        for (int dy = 1; dy < r; dy++) {
            // The same inset is used for the matching top and bottom rows, so all four corners
            // stay symmetric.
            int inset = (int) Math.ceil(r - Math.sqrt(r * r - (r - dy) * (r - dy)));
            g.m_280509_(x + inset, y + dy, x + w - inset, y + dy + 1, color);
            g.m_280509_(x + inset, y + h - dy - 1, x + w - inset, y + h - dy, color);
        }
    }

    /**
     * Draws only the frame, with no center: four 5 by 5 corners copied as they are, then edges
     * drawn from 1-unit source strips across the remaining w - 10 or h - 10. Sizes under 12 in
     * either direction are skipped, so the stretched edges are at least 2 units long.
     */
    private void textureBorderTheme(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 12 || h < 12) return;
        g.m_280411_(MENU_BIG, x, y, 5, 5, 142, 22, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y, 5, 5, 244, 22, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + h - 5, 5, 5, 142, 38, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + h - 5, 5, 5, 244, 38, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y, w - 10, 5, 151, 22, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y + h - 5, w - 10, 5, 151, 38, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + 5, 5, h - 10, 142, 32, 5, 1, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + 5, 5, h - 10, 244, 32, 5, 1, 256, 256);
    }

    /**
     * Layers four passes: a dark outer rounded plate; an inner plate in the top colour, inset by
     * 5; an inner area drawn from the top and bottom colours, inset by 8 and only when both sides
     * exceed 18; and the texture border last, so it sits above the fills.
     */
    private void bezelTheme(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        roundedTheme(g, x, y, w, h, 5, -16642805);
        roundedTheme(g, x + 5, y + 5, w - 10, h - 10, 3, top);
        if (w > 18 && h > 18) g.m_280024_(x + 8, y + 8, x + w - 8, y + h - 8, top, bottom);
        textureBorderTheme(g, x, y, w, h);
    }

    private void frameTheme(GuiGraphics g, int x, int y, int w, int h) {
        bezelTheme(g, x, y, w, h, -16304866, -16769517);
    }

    private void panelTheme(GuiGraphics g, int x, int y, int w, int h) {
        bezelTheme(g, x, y, w, h, -16304353, -16766953);
    }

    /**
     * Builds a header strip from MENU_BIG: a 22-wide left cap, 21-wide middle tiles, and a right
     * cap. The last middle tile is narrowed to fit, so a width of 366 leaves 322 middle units,
     * drawn as fifteen full tiles and one 7 wide. A width of 44 or less draws nothing, title
     * included.
     */
    private void headerTheme(GuiGraphics g, String value, int x, int y, int w) {
        final int cap = 22;
        final int height = 23;
        if (w <= cap * 2) return;
        g.m_280411_(MENU_BIG, x, y, cap, height, 142, 22, cap, 21, 256, 256);
        int end = x + w - cap;
        // midX advances by the width actually drawn, so the loop ends exactly at the right cap's
        // x.
        for (int midX = x + cap; midX < end; ) {
            int tileWidth = Math.min(21, end - midX);
            g.m_280411_(MENU_BIG, midX, y, tileWidth, height, 164, 22, tileWidth, 21, 256, 256);
            midX += tileWidth;
        }
        g.m_280411_(MENU_BIG, end, y, cap, height, 227, 22, cap, 21, 256, 256);
        MutableComponent heading = dmzText(value.toUpperCase(Locale.ROOT)).m_130938_(style -> style.m_131136_(true));
        // Scales the bold uppercase title down to fit w - 20, capped at 0.92. The max with 1 keeps
        // an empty title from dividing by zero. Centering works by translating to the strip's
        // middle and drawing at minus half the unscaled width, which the scale then shrinks to
        // match.
        float titleScale = Math.min(0.92F, (w - 20.0F) / Math.max(1.0F, this.f_96547_.m_92852_(heading)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2.0F, y + 9, 0.0F);
        g.m_280168_().m_85841_(titleScale, titleScale, 1.0F);
        TextUtil.drawStringWithBorder(g, this.f_96547_, heading, -this.f_96547_.m_92852_(heading) / 2, 0, GOLD, 0);
        g.m_280168_().m_85849_();
    }

    /**
     * The fill colour is chosen by priority: activeFill first, then hover, then the idle colour,
     * so a selected or ON button keeps its colour under the mouse. The fill sits 3 units inside
     * the texture border, and buttons under 12 in either direction draw nothing.
     */
    private void flatThemeButton(GuiGraphics g, int x, int y, int w, int h, boolean hovered, boolean activeFill) {
        if (w < 12 || h < 12) return;
        int fill = activeFill ? -15181760 : hovered ? -15579343 : -16370911;
        roundedTheme(g, x + 3, y + 3, w - 6, h - 6, 3, fill);
        textureBorderTheme(g, x, y, w, h);
    }

    /**
     * Draws a label and a value at 0.84 scale at two fixed x positions. The value, or Unknown when
     * it is null or blank, loses one trailing character at a time while its scaled width exceeds
     * available. Each text gets its own translate-and-scale block, so the scale does not carry
     * over to later draws.
     */
    private void smallThemeField(GuiGraphics g, String label, String value, int labelX, int valueX, int y, int available, int color) {
        float textScale = 0.84f;
        String shown = value == null || value.isBlank() ? "Unknown" : value;
        while (shown.length() > 1 && this.f_96547_.m_92852_(dmzText(shown)) * textScale > available) {
            shown = shown.substring(0, shown.length() - 1);
        }
        // When the shown text differs from value and is longer than three characters, its last
        // three characters are replaced with an ellipsis.
        if (!shown.equals(value) && shown.length() > 3) {
            shown = shown.substring(0, shown.length() - 3) + "...";
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(labelX, y + 1, 0.0F);
        g.m_280168_().m_85841_(textScale, textScale, 1.0F);
        g.m_280614_(this.f_96547_, dmzText(label), 0, 0, -919822, false);
        g.m_280168_().m_85849_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(valueX, y + 1, 0.0F);
        g.m_280168_().m_85841_(textScale, textScale, 1.0F);
        g.m_280614_(this.f_96547_, dmzText(shown), 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Builds the window body from three overlapping rectangles (inset 4 horizontally, 2 both ways,
     * and 4 vertically), which gives stepped corners. It then traces the outline and corner steps
     * in FRAME_LIGHT, the rule under the header, the sidebar divider, both header plates, and the
     * texture border. Blending is turned on around these draws and turned off again afterwards.
     */
    private void renderWindow(GuiGraphics graphics) {
        int windowX = getWindowX();
        int windowY = getWindowY();
        int right = windowX + WINDOW_WIDTH;
        int bottom = windowY + WINDOW_HEIGHT;

        // Resets the shader colour to full white and opacity, so a tint left by an earlier draw
        // does not colour the window.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        graphics.m_280509_(windowX + 4, windowY, right - 4, bottom, WINDOW_BACKGROUND);
        graphics.m_280509_(windowX + 2, windowY + 2, right - 2, bottom - 2, WINDOW_BACKGROUND);
        graphics.m_280509_(windowX, windowY + 4, right, bottom - 4, WINDOW_BACKGROUND);
        graphics.m_280509_(windowX + 4, windowY, right - 4, windowY + 2, FRAME_LIGHT);
        graphics.m_280509_(windowX + 2, windowY + 2, windowX + 4, windowY + 4, FRAME_LIGHT);
        graphics.m_280509_(right - 4, windowY + 2, right - 2, windowY + 4, FRAME_LIGHT);
        graphics.m_280509_(windowX + 4, bottom - 2, right - 4, bottom, FRAME_LIGHT);
        graphics.m_280509_(windowX + 2, bottom - 4, windowX + 4, bottom - 2, FRAME_LIGHT);
        graphics.m_280509_(right - 4, bottom - 4, right - 2, bottom - 2, FRAME_LIGHT);
        graphics.m_280509_(windowX, windowY + 4, windowX + 2, bottom - 4, FRAME_LIGHT);
        graphics.m_280509_(right - 2, windowY + 4, right, bottom - 4, FRAME_LIGHT);

        graphics.m_280509_(windowX + 8, windowY + HEADER_HEIGHT + 6, right - 8, windowY + HEADER_HEIGHT + 7, FRAME_LIGHT);
        graphics.m_280509_(windowX + SIDEBAR_WIDTH, windowY + HEADER_HEIGHT + 7,
                windowX + SIDEBAR_WIDTH + 1, bottom - 7, FRAME_LIGHT);

        graphics.m_280163_(MENU_BIG, getLeftHeaderPlateX(), windowY + 9, 142, 22, HEADER_PLATE_WIDTH, 21, 256, 256);
        graphics.m_280163_(MENU_BIG, getRightHeaderPlateX(), windowY + 9, 142, 22, HEADER_PLATE_WIDTH, 21, 256, 256);

        textureBorderTheme(graphics, windowX, windowY, WINDOW_WIDTH, WINDOW_HEIGHT);
        RenderSystem.disableBlend();
    }

    /**
     * Centers the fixed title on the left plate, and the companion's name (or ROSTER when there is
     * no companion) on the right plate, using HEADER_PLATE_WIDTH. The widths are measured on the
     * bold components, so the centering accounts for bold glyphs.
     */
    private void renderHeader(GuiGraphics graphics) {
        int windowY = getWindowY();

        MutableComponent title = dmzText("COMPANION MENU").m_130938_(style -> style.m_131136_(true));
        int titleX = getLeftHeaderPlateX() + (HEADER_PLATE_WIDTH - this.f_96547_.m_92852_(title)) / 2;
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                title,
                titleX,
                windowY + 17,
                GOLD,
                0
        );

        String companionName = companion == null ? "ROSTER" : companion.getCompanionDisplayName();
        MutableComponent name = dmzText(companionName).m_130938_(style -> style.m_131136_(true));
        int nameX = getRightHeaderPlateX() + (HEADER_PLATE_WIDTH - this.f_96547_.m_92852_(name)) / 2;
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                name,
                nameX,
                windowY + 15,
                CYAN,
                0
        );
    }

    /**
     * Darkens the tab column between the header and the bottom edge; the tab buttons are widgets
     * and are drawn separately from this.
     */
    private void renderSidebar(GuiGraphics graphics) {
        int windowX = getWindowX();
        int windowY = getWindowY();
        int left = windowX + 5;
        int top = windowY + HEADER_HEIGHT + 5;
        int right = windowX + SIDEBAR_WIDTH - 4;
        int bottom = windowY + WINDOW_HEIGHT - 5;

        graphics.m_280509_(left, top, right, bottom, -1291179236);
    }

    /**
     * Dispatches to one renderer per tab. The Relations, Forms, Techniques and Activities
     * renderers dereference companion without a check and rely on selectTab redirecting those tabs
     * to COMPANIONS when there is no companion.
     */
    private void renderSelectedTab(GuiGraphics graphics, int mouseX, int mouseY) {
        switch (selectedTab) {
            case OVERVIEW -> renderOverview(graphics, mouseX, mouseY);
            case RELATIONS -> renderRelations(graphics);
            case FORMS -> renderForms(graphics, mouseX, mouseY);
            case TECHNIQUES -> renderTechniques(graphics, mouseX, mouseY);
            case COMBAT -> renderCombatTab(graphics);
            case MISSIONS -> renderMissions(graphics, mouseX, mouseY);
            case ACTIVITIES -> renderActivities(graphics, mouseX, mouseY);
            case COMPANIONS -> renderCompanions(graphics, mouseX, mouseY);
            case FAMILY -> renderFamilyTree(graphics);
            case ENCOUNTERS -> renderEncounterAllies(graphics, mouseX, mouseY);
            case CONFIG -> renderPlaceholderTab(graphics, "CONFIG", "Companion configuration will appear here.");
            default -> {
            }
        }
    }

    /**
     * Draws only a heading, a rule and static help text. The clickable Combat controls are the
     * BehaviorControlButtons registered for COMBAT, which appear in the lower rows of the behavior
     * grid.
     */
    private void renderCombatTab(GuiGraphics graphics) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;

        MutableComponent title = dmzText("COMBAT").m_130938_(style -> style.m_131136_(true));
        // 183 is half of the 366-unit pane width, so centerX is the middle of the pane.
        int centerX = contentX + 183;
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                title,
                centerX - this.f_96547_.m_92852_(title) / 2,
                contentY + 2,
                CYAN,
                0
        );

        graphics.m_280509_(contentX, contentY + 18, getWindowX() + WINDOW_WIDTH - 13, contentY + 19, GOLD);
        graphics.m_280653_(this.f_96547_, dmzText("PROTECTION / COMBAT SETTINGS"), centerX, contentY + 36, GOLD);
        graphics.m_280653_(this.f_96547_, dmzText("Protection works with Follow, Stay, or Wander."), centerX, contentY + 57, -917512);
        graphics.m_280653_(this.f_96547_, dmzText("Defend Home guards the saved home location."), centerX, contentY + 73, -917512);
    }

    /**
     * Draws the shared frame first, so it appears with or without a companion. The frame is the
     * header, a 236-wide information panel, a status panel taking the remaining 371 - 236 - 9 =
     * 126 units, and a 105-tall behavior panel beneath them. Then it draws either the roster-based
     * summary or the live model and fields.
     */
    private void renderOverview(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = getWindowX() + SIDEBAR_WIDTH + 11;
        int y = getWindowY() + HEADER_HEIGHT + 7;
        int width = WINDOW_WIDTH - SIDEBAR_WIDTH - 21;

        headerTheme(graphics, "Overview", x, y, width);

        int topY = y + 26;
        int topHeight = 116;
        int leftWidth = 236;
        int rightX = x + leftWidth + 9;
        // This tab's pane is 371 wide, because it subtracts 21 rather than the 26 used by the
        // other tabs.
        int rightWidth = width - leftWidth - 9;

        panelTheme(graphics, x, topY, leftWidth, topHeight);
        panelTheme(graphics, rightX, topY, rightWidth, topHeight);

        headerTheme(graphics, "Character Information", x + 4, topY + 3, leftWidth - 8);
        headerTheme(graphics, "Companion Status", rightX + 4, topY + 3, rightWidth - 8);

        int behaviorY = topY + topHeight + 8;
        panelTheme(graphics, x, behaviorY, width, 105);
        headerTheme(graphics, "Companion Behavior", x + 4, behaviorY + 2, width - 8);

        // Without a live entity the behavior panel stays empty, because initBehaviorControls never
        // ran.
        if (companion == null) {
            renderRemoteOverview(graphics, x, y);
            return;
        }
        // Frames the 74 by 82 box that renderCompanionModel draws the entity into.
        bezelTheme(graphics, x + 10, topY + 32, 74, 82, -16305375, -16570341);

        renderCompanionModel(graphics, mouseX, mouseY);
        renderOverviewInformation(graphics);
        renderStatusInformation(graphics);

    }

    /**
     * Looks for the roster entry whose UUID equals selectedRosterCompanionUUID; when nothing
     * matches, including when nothing is selected, it shows a prompt instead. A matching entry
     * fills the left panel with name, race, class and a state, which is Dismissed or otherwise
     * Unloaded. The right panel is filled only when the entry carries a remoteSummary tag.
     */
    private void renderRemoteOverview(GuiGraphics graphics, int contentX, int contentY) {
        CompanionRosterSyncS2C.RosterEntry selected = null;
        for (CompanionRosterSyncS2C.RosterEntry entry : rosterEntries) {
            if (entry != null && entry.companionUUID() != null && entry.companionUUID().equals(selectedRosterCompanionUUID)) {
                selected = entry;
                break;
            }
        }

        int y = contentY + 26;
        if (selected == null) {
            graphics.m_280653_(this.f_96547_, dmzText("Choose a Companion from your roster"), contentX + 101, y + 61, -917512);
            return;
        }

        smallThemeField(graphics, "Name", selected.displayName(), contentX + 13, contentX + 56, y + 37, 130, GOLD);
        smallThemeField(graphics, "Race", formatDisplayValue(selected.race()), contentX + 13, contentX + 56, y + 54, 130, GOLD);
        smallThemeField(graphics, "Class", formatDisplayValue(selected.companionClass()), contentX + 13, contentX + 56, y + 71, 130, -33125);
        smallThemeField(graphics, "State", selected.dismissed() ? "Dismissed" : "Unloaded", contentX + 13, contentX + 56, y + 88, 130, CYAN);

        // The tag is read under the keys BattlePower, Health, MaxHealth and TrainingPoints, and
        // the values go through the same formatters as the live status panel.
        CompoundTag summary = selected.remoteSummary();
        if (summary != null) {
            int x = contentX + 208;
            smallThemeField(graphics, "BP", formatNumber(summary.m_128459_("BattlePower")), x + 11, x + 66, y + 36, 54, GOLD);
            smallThemeField(graphics, "HP", formatHealth(summary.m_128457_("Health"), summary.m_128457_("MaxHealth")), x + 11, x + 66, y + 53, 54, GOLD);
            smallThemeField(graphics, "TP", formatNumber(summary.m_128459_("TrainingPoints")), x + 11, x + 66, y + 70, 54, GOLD);
        }
    }

    /**
     * Draws the entity at (x + 47, y + 110) with size 29, passing along the UI-space mouse
     * position. x and y repeat renderOverview's topY arithmetic.
     */
    private void renderCompanionModel(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = getWindowX() + SIDEBAR_WIDTH + 11;
        int y = getWindowY() + HEADER_HEIGHT + 7 + 26;

        InventoryScreen.m_274545_(graphics, x + 47, y + 110, 29, mouseX, mouseY, companion);
    }

    /**
     * Values get 86 units before they are truncated. Running an already normalized personality
     * through normalizePersonality again leaves it unchanged.
     */
    private void renderOverviewInformation(GuiGraphics graphics) {
        int x = getWindowX() + SIDEBAR_WIDTH + 11;
        int y = getWindowY() + HEADER_HEIGHT + 7 + 26;
        int labelX = x + 92;
        int valueX = x + 160;

        String name = companion.getCompanionDisplayName();
        String race = formatDisplayValue(companion.getCompanionCharacter().getRace());
        String type = formatDisplayValue(companion.getCompanionClass());
        String personality = normalizePersonality(companionPersonality);

        smallThemeField(graphics, "Name", name, labelX, valueX, y + 35, 86, GOLD);
        smallThemeField(graphics, "Race", race, labelX, valueX, y + 50, 86, GOLD);
        smallThemeField(graphics, "Class", type, labelX, valueX, y + 65, 86, -33125);
        smallThemeField(graphics, "Personality", personality, labelX, valueX, y + 80, 86, GOLD);
    }

    /**
     * start repeats renderOverview's rightX (x + 236 + 9). A null or blank active form shows Base;
     * anything else goes through formatFormDisplayName, so super_saiyan_2 becomes Super Saiyan 2.
     */
    private void renderStatusInformation(GuiGraphics graphics) {
        int x = getWindowX() + SIDEBAR_WIDTH + 11;
        int y = getWindowY() + HEADER_HEIGHT + 7 + 26;
        int start = x + 236 + 9;
        int labelX = start + 12;
        int valueX = start + 74;

        String battlePower = formatNumber(companion.getCompanionBattlePower());
        String health = formatHealth(companion.m_21223_(), companion.m_21233_());
        String tp = formatNumber(companion.getCompanionStats().getTrainingPoints());

        String activeForm = companion.getCompanionCharacter().getActiveForm();
        String formLabel = activeForm != null && !activeForm.isBlank()
                ? formatFormDisplayName(activeForm)
                : "Base";

        smallThemeField(graphics, "BP", battlePower, labelX, valueX, y + 35, 84, GOLD);
        smallThemeField(graphics, "Health", health, labelX, valueX, y + 50, 84, GOLD);
        smallThemeField(graphics, "TP", tp, labelX, valueX, y + 65, 84, GOLD);
        smallThemeField(graphics, "Form", formLabel, labelX, valueX, y + 80, 84, CYAN);
    }

    private void renderBehaviorInformation(GuiGraphics graphics) {
    }
    @SuppressWarnings("unused")
    private void drawSectionTitle(GuiGraphics graphics, String title, int x, int y) {
        MutableComponent component = dmzText(title).m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, component, x, y, GOLD, 0);
    }

    private void drawDataLine(GuiGraphics graphics, String label, String value, int x, int y) {
        MutableComponent labelComponent = dmzText(label).m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, labelComponent, x, y, 14155509, 0);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(value == null || value.isBlank() ? "Unknown" : value), x + 78, y, 16770451, 0);
    }

    private void drawCompactState(GuiGraphics graphics, String label, boolean enabled, int x, int y) {
        MutableComponent labelComponent = dmzText(label);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, labelComponent, x, y, 14155509, 0);
        int stateX = x + this.f_96547_.m_92852_(labelComponent) + 6;
        MutableComponent stateComponent = dmzText(enabled ? "ON" : "OFF").m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, stateComponent, stateX, y, enabled ? CYAN : 10921638, 0);
    }

    /**
     * Draws a 0..100 bar: an outer rounded track, a dark inner track inset by 2, and a fill
     * round((width - 4) * amount / 100) wide. With the 350-wide Relations bar and a bond of 55,
     * the fill is round(346 * 0.55) = 190 units in the middle of the three colours, used for
     * 40..69. The bond is clamped first, so out-of-range values draw as an empty or full bar.
     */
    private void settlementBondBar(GuiGraphics g, int x, int y, int width, int height, int bond) {
        int amount = Mth.m_14045_(bond, 0, 100);
        roundedTheme(g, x, y, width, height, Math.max(2, height / 2), -2827543);
        roundedTheme(g, x + 2, y + 2, width - 4, height - 4, Math.max(1, (height - 4) / 2), -14998477);
        // No fill is drawn at 0, and the fill's radius is capped at 3 so a short fill stays a
        // small rounded block.
        int fill = Math.round((width - 4) * amount / 100.0F);
        if (fill > 0) {
            int color = amount >= 70 ? -11540314 : amount >= 40 ? -932513 : -2135976;
            roundedTheme(g, x + 2, y + 2, Math.max(1, fill), height - 4, Math.min(3, Math.max(1, fill / 2)), color);
        }
    }

    /**
     * Shows the relationship value, a bond bar, the tier name, progress within the tier, and the
     * partner and fusion buttons. The buttons are only drawn here; m_6375_ tests the same
     * rectangles, 110 by 18 at contentY + 111: FUSE at contentX + 126 from relationship 70, and
     * the partner toggle at contentX + 8 from 80.
     */
    private void renderRelations(GuiGraphics graphics) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Relations", contentX, contentY, contentWidth);

        panelTheme(graphics, contentX, contentY + 24, contentWidth, 150);

        int relationship = companion.getRelationship();
        String tier = companion.getRelationshipTierName();

        MutableComponent companionName = dmzText(companion.getCompanionDisplayName()).m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, companionName, contentX + 8, contentY + 30, GOLD, 0);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Relationship"), contentX + 8, contentY + 45, 14155509, 0);
        MutableComponent relationshipValue = dmzText(relationship + " / 100").m_130938_(style -> style.m_131136_(true));
        int valueX = contentX + contentWidth - 8 - this.f_96547_.m_92852_(relationshipValue);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, relationshipValue, valueX, contentY + 45, CYAN, 0);

        int barX = contentX + 8;
        int barY = contentY + 58;
        int barWidth = contentWidth - 16;
        int barHeight = 9;
        settlementBondBar(graphics, barX, barY, barWidth, 12, Math.round(relationship * 100.0F / 100.0F));

        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Bond: " + tier), contentX + 8, contentY + 76, GOLD, 0);

        // Progress is counted within the current tier: with floor 40, ceiling 60 and relationship
        // 47, it reads 7 / 20. The max calls show 0 for a relationship below the floor and use 1
        // as the denominator when a tier has no width.
        int tierFloor = companion.getRelationshipTierFloor();
        int tierCeiling = companion.getRelationshipTierCeiling();
        String progressText;
        // Any value of 100 or more replaces the progress line with the maximum message.
        if (relationship >= 100) {
            progressText = "Maximum relationship reached.";
        } else {
            progressText = "Next tier progress: "
                    + Math.max(0, relationship - tierFloor) + " / "
                    + Math.max(1, tierCeiling - tierFloor);
        }
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(progressText), contentX + 8, contentY + 90, 14155509, 0);

        // Drawn from relationship 80. m_6375_ also accepts a press on this rectangle while
        // selectedCompanionIsPartner is true, whatever the relationship.
        if (relationship >= 80) {
            int buttonX = contentX + 8;
            int buttonY = contentY + 111;
            int buttonWidth = 110;
            int buttonHeight = 18;

            graphics.m_280509_(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, TAB_NORMAL);

            MutableComponent partnerLabel = dmzText(selectedCompanionIsPartner ? "REMOVE PARTNER" : "SET PARTNER");
            int partnerLabelX = buttonX + (buttonWidth - this.f_96547_.m_92852_(partnerLabel)) / 2;
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, partnerLabel, partnerLabelX, buttonY + 5, selectedCompanionIsPartner ? CYAN : GOLD, 0);

            TextUtil.drawStringWithBorder(
                    graphics,
                    this.f_96547_,
                    dmzText(selectedCompanionIsPartner ? "Press again to remove this Companion as your Partner." : "Bonded Companions may be chosen as your Partner."),
                    contentX + 8,
                    contentY + 134,
                    10921638,
                    0
            );
        }

        // The fusion threshold is 70, lower than the partner threshold, so between 70 and 79 only
        // FUSE appears.
        if (relationship >= 70) {
            int fusionButtonX = contentX + 126;
            int fusionButtonY = contentY + 111;
            int fusionButtonWidth = 110;
            int fusionButtonHeight = 18;

            graphics.m_280509_(fusionButtonX, fusionButtonY, fusionButtonX + fusionButtonWidth, fusionButtonY + fusionButtonHeight, TAB_NORMAL);

            MutableComponent fusionLabel = dmzText("FUSE");
            int fusionLabelX = fusionButtonX + (fusionButtonWidth - this.f_96547_.m_92852_(fusionLabel)) / 2;
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, fusionLabel, fusionLabelX, fusionButtonY + 5, GOLD, 0);
        }

    }

    /**
     * Lists the catalog's forms for this companion, six rows at a time. Each row has a 122-wide
     * name column, a status column whose text is scaled to fit, and an action button. The label
     * follows a fixed precedence: active gives REVERT, unlocked gives TRANSFORM, purchasable gives
     * BUY, otherwise LOCKED. m_6375_ repeats the same row geometry and precedence to choose
     * DEACTIVATE, ACTIVATE or PURCHASE, so the two must change together.
     */
    private void renderForms(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Forms", contentX, contentY, contentWidth);

        double companionTp = companion.getCompanionStats().getTrainingPoints();
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                dmzText("Companion TP: " + formatNumber(companionTp)),
                contentX + 8,
                contentY + 31,
                GOLD,
                0
        );

        String activeForm = companion.getCompanionCharacter().getActiveForm();
        String activeLabel = activeForm == null || activeForm.isBlank() ? "Base" : formatFormDisplayName(activeForm);
        String activeText = "Active Form: " + activeLabel;
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                dmzText(activeText),
                contentX + contentWidth - 8 - this.f_96547_.m_92895_(activeText),
                contentY + 31,
                14155509,
                0
        );

        int listY = contentY + 44;
        int listHeight = 150;
        panelTheme(graphics, contentX, listY, contentWidth, listHeight);

        List<CompanionFormCatalog.Entry> forms = CompanionFormCatalog.getForms(companion);
        int maxOffset = Math.max(0, forms.size() - VISIBLE_FORM_ROWS);
        // Clamped on each frame because the list is fetched fresh and may be shorter than it was
        // when the offset last changed.
        formScrollOffset = Math.max(0, Math.min(formScrollOffset, maxOffset));

        if (forms.isEmpty()) {
            TextUtil.drawStringWithBorder(
                    graphics,
                    this.f_96547_,
                    dmzText("No transformations are configured for this Companion's race."),
                    contentX + 12,
                    listY + 18,
                    14155509,
                    0
            );
            return;
        }

        int rowX = contentX + 8;
        int rowY = listY + 9;
        int rowWidth = contentWidth - 16;
        int rowHeight = 22;
        int buttonWidth = 92;
        int buttonHeight = 18;
        int buttonX = rowX + rowWidth - buttonWidth - 5;
        // Fixed columns: status text is scaled to fit between the name column and the buttons.
        int nameColumnEnd = rowX + 122;
        // In the 366-wide pane, rows are 350 wide, the button starts 253 units in, and the action
        // column starts at 247. Status text therefore gets max(50, 253 - 130 - 8) = 115 units.
        int actionColumnStart = rowX + rowWidth - buttonWidth - 11;
        int statusX = nameColumnEnd + 8;
        int statusMaxWidth = Math.max(50, buttonX - statusX - 8);

        int end = Math.min(forms.size(), formScrollOffset + VISIBLE_FORM_ROWS);
        for (int index = formScrollOffset; index < end; index++) {
            CompanionFormCatalog.Entry entry = forms.get(index);
            int visibleIndex = index - formScrollOffset;
            int y = rowY + visibleIndex * rowHeight;

            // The bottom 2 units of each 22-unit row are the gap to the next row and do not count
            // as hovered.
            boolean rowHovered = mouseX >= rowX
                    && mouseX < rowX + rowWidth
                    && mouseY >= y
                    && mouseY < y + rowHeight - 2;

            graphics.m_280509_(rowX, y, nameColumnEnd, y + rowHeight - 2, rowHovered ? -586463693 : -871943386);
            graphics.m_280509_(nameColumnEnd, y, actionColumnStart, y + rowHeight - 2, rowHovered ? -586531538 : -872011489);
            graphics.m_280509_(actionColumnStart, y, rowX + rowWidth, y + rowHeight - 2, rowHovered ? -586332363 : -871879390);
            graphics.m_280509_(nameColumnEnd, y + 1, nameColumnEnd + 1, y + rowHeight - 2, -13930406);
            graphics.m_280509_(actionColumnStart, y + 1, actionColumnStart + 1, y + rowHeight - 2, -13930406);

            String formName = formatFormDisplayName(entry.formName());
            boolean active = CompanionFormCatalog.isActive(companion, entry);
            int formColor = active ? CYAN : (entry.unlocked() ? 14155509 : 10921638);
            drawScaledFormsText(graphics, formName, rowX + 7, y + 5, 116, formColor);

            String subText;
            int subTextColor;
            // Mastery is read with the character's own active group and form names rather than the
            // entry's. The numbers are shown only when the form data gives a positive maximum;
            // otherwise the row says Currently transformed. A missing character, group or form
            // name leaves mastery at 0.
            if (active) {
                com.dragonminez.common.stats.character.Character character = companion.getCompanionCharacter();
                FormConfig.FormData formData = character != null ? character.getActiveFormData() : null;
                String activeGroup = character != null ? character.getActiveFormGroup() : "";
                String activeFormName = character != null ? character.getActiveForm() : "";
                double mastery = 0.0;
                double maxMastery = formData != null ? Math.max(0.0, formData.getMaxMastery().doubleValue()) : 0.0;
                if (character != null && activeGroup != null && !activeGroup.isBlank() && activeFormName != null && !activeFormName.isBlank()) {
                    mastery = character.getFormMasteries().getMastery(activeGroup, activeFormName);
                }
                subText = maxMastery > 0.0
                        ? String.format(Locale.US, "Mastery: %.2f / %.2f", mastery, maxMastery)
                        : "Currently transformed";
                subTextColor = CYAN;
            } else if (entry.unlocked()) {
                subText = "Unlocked";
                subTextColor = 10921638;
            } else if (entry.purchasable()) {
                subText = "Cost: " + formatNumber(entry.price()) + " TP";
                subTextColor = GOLD;
            } else {
                subText = entry.unavailableReason() == null ? "Special unlock requirement" : entry.unavailableReason();
                subTextColor = 10921638;
            }
            drawScaledFormsText(graphics, subText, statusX, y + 5, statusMaxWidth, subTextColor);

            int currentButtonY = y + 2;
            boolean buttonHovered = mouseX >= buttonX
                    && mouseX < buttonX + buttonWidth
                    && mouseY >= currentButtonY
                    && mouseY < currentButtonY + buttonHeight;
            // LOCKED rows use the disabled text colour and never get the hover fill. The active
            // fill marks REVERT and TRANSFORM, matching the gold text those labels get.
            boolean buttonEnabled = active || entry.unlocked() || entry.purchasable();
            flatThemeButton(graphics, buttonX, currentButtonY, buttonWidth, buttonHeight, buttonHovered && buttonEnabled, active || entry.unlocked());
            String buttonText = active ? "REVERT" : entry.unlocked() ? "TRANSFORM" : entry.purchasable() ? "BUY" : "LOCKED";
            // TRANSFORM, the longest label, is drawn at 0.56 instead of 0.62. The centering offset
            // uses the rounded width after scaling.
            float buttonTextScale = "TRANSFORM".equals(buttonText) ? 0.56F : 0.62F;
            int scaledButtonTextWidth = Math.round(this.f_96547_.m_92895_(buttonText) * buttonTextScale);
            int buttonTextX = buttonX + (buttonWidth - scaledButtonTextWidth) / 2;
            int buttonTextY = currentButtonY + 6;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(buttonTextX, buttonTextY, 0.0F);
            graphics.m_280168_().m_85841_(buttonTextScale, buttonTextScale, 1.0F);
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(buttonText), 0, 0, buttonEnabled ? (buttonHovered || active || entry.unlocked() ? GOLD : 14155509) : 8947848, 0);
            graphics.m_280168_().m_85849_();
        }

        // When the list fits on one page the offset is clamped to 0, so both branches give the
        // same text; with 4 forms it reads 1-4 / 4.
        String footerText = forms.size() > VISIBLE_FORM_ROWS
                ? (formScrollOffset + 1) + "-" + end + " / " + forms.size()
                : "1-" + end + " / " + forms.size();
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Scroll to browse forms."), contentX + 8, contentY + 201, 10921638, 0);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(footerText), contentX + contentWidth - 68, contentY + 201, 10921638, 0);
    }

    /**
     * Turns a raw form id into a display title. The id is compacted (lowercased, with underscores,
     * hyphens and spaces removed) and matched against known names and against the numbered
     * supersaiyan and supersaiyangrade patterns. Anything else is split at separators, at
     * lower-to-upper case changes and at letter-digit boundaries, then each word is capitalized
     * with the rest lowercased, so fullPowerV2 becomes Full Power V 2. Null or blank input gives
     * an empty string.
     */
    private String formatFormDisplayName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "";
        }

        String trimmed = rawName.trim();
        String compact = trimmed.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        return switch (compact) {
            case "supersaiyan" -> "Super Saiyan";
            case "supersaiyangod" -> "Super Saiyan God";
            case "supersaiyanblue" -> "Super Saiyan Blue";
            case "supersaiyanblueevolved" -> "Super Saiyan Blue Evolved";
            case "supersaiyanrose" -> "Super Saiyan Rose";
            case "supersaiyanroseevolved" -> "Super Saiyan Rose Evolved";
            case "supersaiyanmastered" -> "Super Saiyan Mastered";
            case "oozaru" -> "Oozaru";
            case "goldenoozaru" -> "Golden Oozaru";
            case "shinshiyoken" -> "Shin Shiyoken";
            case "metalcore" -> "Metal Core";
            case "fullpower" -> "Full Power";
            case "frostdemon" -> "Frost Demon";
            case "innocencedemon" -> "Innocence Demon";
            case "giantinnocencedemon" -> "Giant Innocence Demon";
            default -> {
                // The digits are copied as they are, so SUPER_SAIYAN_GRADE_3 compacts to
                // supersaiyangrade3 and yields Super Saiyan Grade 3.
                if (compact.matches("supersaiyangrade[0-9]+")) {
                    String number = compact.substring("supersaiyangrade".length());
                    yield "Super Saiyan Grade " + number;
                }
                if (compact.matches("supersaiyan[0-9]+")) {
                    String number = compact.substring("supersaiyan".length());
                    yield "Super Saiyan " + number;
                }

                // The splitting works on the trimmed original rather than the compacted form,
                // because the compact form has lost its case changes and separators.
                String normalized = trimmed
                        .replace('_', ' ')
                        .replace('-', ' ')
                        .replaceAll("([a-z])([A-Z])", "$1 $2")
                        .replaceAll("([A-Za-z])([0-9])", "$1 $2")
                        .replaceAll("([0-9])([A-Za-z])", "$1 $2")
                        .replaceAll("\\s+", " ");

                StringBuilder builder = new StringBuilder();
                for (String part : normalized.split(" ")) {
                    if (part.isBlank()) continue;
                    if (!builder.isEmpty()) builder.append(' ');
                    builder.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) {
                        builder.append(part.substring(1).toLowerCase(Locale.ROOT));
                    }
                }
                yield builder.toString();
            }
        };
    }

    /**
     * Draws text at 0.64 scale, shrinking it only when that scale would exceed maxWidth, and never
     * below 0.48, so very long text can still run past maxWidth. A 240-wide string with maxWidth
     * 115 gets 115 / 240 ≈ 0.479, which is raised to 0.48. A null text draws nothing.
     */
    private void drawScaledFormsText(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        if (text == null) return;
        int textWidth = this.f_96547_.m_92895_(text);
        float scale = 0.64F;
        if (textWidth > 0 && textWidth * scale > maxWidth) {
            scale = Math.max(0.48F, maxWidth / (float) textWidth);
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(text), 0, 0, color, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses the same row layout as renderForms over the full technique catalog, five rows at a
     * time, with the list 13 units lower to make room for the hint line. Learned status is checked
     * per row against the companion's stats and turns BUY into USE. For USE, m_6375_ sends the
     * entity id of the current lock-on target, or -1 when there is none.
     */
    private void renderTechniques(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Techniques", contentX, contentY, contentWidth);

        double companionTp = companion.getCompanionStats().getTrainingPoints();
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                dmzText("Companion TP: " + formatNumber(companionTp)),
                contentX + 8,
                contentY + 31,
                GOLD,
                0
        );

        drawScaledFormsText(graphics, "Learn attacks with TP. Lock on for targeted techniques, then press USE.", contentX + 8, contentY + 44, contentWidth - 16, 10921638);

        int listY = contentY + 57;
        int listHeight = 128;
        panelTheme(graphics, contentX, listY, contentWidth, listHeight);

        // The catalog is the same for every companion; only the learned check depends on the
        // entity.
        List<CompanionTechniqueCatalog.Entry> entries = CompanionTechniqueCatalog.getAll();
        int maxOffset = Math.max(0, entries.size() - VISIBLE_TECHNIQUE_ROWS);
        techniqueScrollOffset = Math.max(0, Math.min(techniqueScrollOffset, maxOffset));

        int rowX = contentX + 8;
        int firstRowY = listY + 9;
        int rowWidth = contentWidth - 16;
        int rowHeight = 22;
        int nameColumnEnd = rowX + 122;
        int buttonWidth = 92;
        int buttonHeight = 18;
        int actionColumnStart = rowX + rowWidth - buttonWidth - 11;
        int end = Math.min(entries.size(), techniqueScrollOffset + VISIBLE_TECHNIQUE_ROWS);

        for (int index = techniqueScrollOffset; index < end; index++) {
            CompanionTechniqueCatalog.Entry entry = entries.get(index);
            int visibleIndex = index - techniqueScrollOffset;
            int rowY = firstRowY + visibleIndex * rowHeight;

            boolean rowHovered = mouseX >= rowX
                    && mouseX < rowX + rowWidth
                    && mouseY >= rowY
                    && mouseY < rowY + rowHeight - 2;

            graphics.m_280509_(rowX, rowY, nameColumnEnd, rowY + rowHeight - 2, rowHovered ? -586463693 : -871943386);
            graphics.m_280509_(nameColumnEnd, rowY, actionColumnStart, rowY + rowHeight - 2, rowHovered ? -586531538 : -872011489);
            graphics.m_280509_(actionColumnStart, rowY, rowX + rowWidth, rowY + rowHeight - 2, rowHovered ? -586332363 : -871879390);
            graphics.m_280509_(nameColumnEnd, rowY + 1, nameColumnEnd + 1, rowY + rowHeight - 1, -13930406);
            graphics.m_280509_(actionColumnStart, rowY + 1, actionColumnStart + 1, rowY + rowHeight - 1, -13930406);

            boolean learned = companion.getCompanionStats().hasKiTechnique(entry.techniqueId());
            drawScaledFormsText(graphics, entry.displayName(), rowX + 7, rowY + 6, 116, learned ? CYAN : 14155509);

            String statusText = learned ? "Learned - " + entry.typeLabel() : "Cost: " + formatNumber(entry.price()) + " TP";
            // Status text gets 247 - 122 - 18 = 107 units between the name column and the action
            // column.
            drawScaledFormsText(graphics, statusText, nameColumnEnd + 10, rowY + 6, actionColumnStart - nameColumnEnd - 18, learned ? 14155509 : GOLD);

            int buttonX = rowX + rowWidth - buttonWidth - 5;
            int buttonY = rowY + 2;
            boolean buttonHovered = mouseX >= buttonX
                    && mouseX < buttonX + buttonWidth
                    && mouseY >= buttonY
                    && mouseY < buttonY + buttonHeight;
            flatThemeButton(graphics, buttonX, buttonY, buttonWidth, buttonHeight, buttonHovered, learned);
            String buttonText = learned ? "USE" : "BUY";
            float buttonTextScale = 0.62F;
            int scaledButtonTextWidth = Math.round(this.f_96547_.m_92895_(buttonText) * buttonTextScale);
            int buttonTextX = buttonX + (buttonWidth - scaledButtonTextWidth) / 2;
            int buttonTextY = buttonY + 6;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(buttonTextX, buttonTextY, 0.0F);
            graphics.m_280168_().m_85841_(buttonTextScale, buttonTextScale, 1.0F);
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(buttonText), 0, 0, buttonHovered || learned ? GOLD : 14155509, 0);
            graphics.m_280168_().m_85849_();
        }

        // An empty catalog shows 0 / 0, with end at 0 and no rows drawn.
        String pageText = entries.size() > 0 ? (techniqueScrollOffset + 1) + "-" + end + " / " + entries.size() : "0 / 0";
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Scroll to browse techniques."), contentX + 8, contentY + 191, 10921638, 0);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(pageText), contentX + contentWidth - 72, contentY + 191, 10921638, 0);
    }

    /**
     * Stores each given stack mapped through m_41777_ in an unmodifiable list; null gives an empty
     * list. The scroll is then pulled back so the five-row window stays inside the new list: 7
     * rewards allow offsets 0 to 2.
     */
    public void applyMissionRewards(List<ItemStack> rewards) {
        this.missionRewards = rewards == null ? List.of() : rewards.stream().map(ItemStack::m_41777_).toList();
        this.missionRewardsScroll = Math.max(0, Math.min(this.missionRewardsScroll, Math.max(0, this.missionRewards.size() - 5)));
    }

    /**
     * Draws three force-start buttons, a five-row window onto missionRewards with a Withdraw
     * button per row, and a Withdraw All button. Every rectangle here repeats the numbers m_6375_
     * tests, where each button maps to a CompanionMissionActionC2S code. No companion is needed,
     * because this tab stays reachable without one.
     */
    private void renderMissions(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = getWindowX() + SIDEBAR_WIDTH + 13;
        int y = getWindowY() + HEADER_HEIGHT + 10;
        int width = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Missions", x, y, width);

        panelTheme(graphics, x, y + 28, width, 72);
        headerTheme(graphics, "Force Start", x + 5, y + 31, width - 10);

        renderActivityButton(graphics, x + 9, y + 67, 106, 19, mouseX >= x + 9 && mouseX < x + 115 && mouseY >= y + 67 && mouseY < y + 86, "Encounter", false);
        renderActivityButton(graphics, x + 121, y + 67, 106, 19, mouseX >= x + 121 && mouseX < x + 227 && mouseY >= y + 67 && mouseY < y + 86, "Escort", false);
        renderActivityButton(graphics, x + 233, y + 67, 128, 19, mouseX >= x + 233 && mouseX < x + 361 && mouseY >= y + 67 && mouseY < y + 86, "Red Ribbon Assault", false);

        panelTheme(graphics, x, y + 106, width, 135);
        headerTheme(graphics, "Mission Rewards", x + 5, y + 109, width - 10);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Stored items: " + missionRewards.size()), x + 11, y + 139, 14155509, 0);

        // Stops at the end of the list, so fewer than five rewards draw fewer rows and Withdraw
        // buttons.
        for (int slot = 0; slot < 5; slot++) {
            int index = missionRewardsScroll + slot;
            int yy = y + 153 + slot * 12;
            if (index >= missionRewards.size()) break;
            ItemStack stack = missionRewards.get(index);
            String name = stack.m_41786_().getString();
            // Names longer than 27 characters are cut to 26 plus a single ellipsis character, so
            // at most 27 characters are shown.
            if (name.length() > 27) name = name.substring(0, 26) + "…";
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText((index + 1) + ". " + name + " x" + stack.m_41613_()), x + 12, yy, 14155509, 0);
            renderActivityButton(graphics, x + width - 94, yy - 2, 81, 13, mouseX >= x + width - 94 && mouseX < x + width - 13 && mouseY >= yy - 2 && mouseY < yy + 11, "Withdraw", false);
        }
        renderActivityButton(graphics, x + 10, y + 217, 135, 17, false, "Withdraw All", false);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(missionRewards.isEmpty() ? "No unclaimed rewards" : "Scroll to browse saved items"), x + 155, y + 222, 14155509, 0);
    }

    /**
     * Draws five panels in two columns, Meditation, Sparring and Mining Trip on the left and
     * Farming and Home Storage on the right, each with status text and one or two buttons. The
     * buttons are placed on a 12-unit column split while the panels use a 10-unit split. m_6375_
     * rebuilds the button rectangles from the same 12-unit split.
     */
    private void renderActivities(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
        int centerX = contentX + contentWidth / 2;

        headerTheme(graphics, "Activities", contentX, contentY, contentWidth);

        int sectionGap = 10;
        // With the 366-wide pane, each panel is (366 - 10) / 2 = 178 wide, and the button columns
        // are (366 - 12) / 2 = 177 wide, centered at 88 and 277 units in.
        int sectionWidth = (contentWidth - sectionGap) / 2;
        int sectionRight = contentX + sectionWidth + sectionGap;

        panelTheme(graphics, contentX, contentY + 27, sectionWidth, 62);
        panelTheme(graphics, contentX, contentY + 94, sectionWidth, 62);
        panelTheme(graphics, contentX, contentY + 161, sectionWidth, 78);
        panelTheme(graphics, sectionRight, contentY + 27, sectionWidth, 62);
        panelTheme(graphics, sectionRight, contentY + 94, sectionWidth, 113);

        headerTheme(graphics, "Meditation", contentX + 4, contentY + 30, sectionWidth - 8);
        headerTheme(graphics, "Sparring", contentX + 4, contentY + 97, sectionWidth - 8);
        headerTheme(graphics, "Mining Trip", contentX + 4, contentY + 164, sectionWidth - 8);
        headerTheme(graphics, "Farming", sectionRight + 4, contentY + 30, sectionWidth - 8);
        headerTheme(graphics, "Home Storage", sectionRight + 4, contentY + 97, sectionWidth - 8);

        int columnGap = 12;
        int columnWidth = (contentWidth - columnGap) / 2;
        int leftX = contentX;
        int rightX = contentX + columnWidth + columnGap;
        int leftCenterX = leftX + columnWidth / 2;
        int rightCenterX = rightX + columnWidth / 2;
        int buttonWidth = 118;
        int buttonHeight = 16;
        int leftButtonX = leftCenterX - buttonWidth / 2;
        int rightButtonX = rightCenterX - buttonWidth / 2;

        MutableComponent meditationDescription = dmzText("Build your bond.");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, meditationDescription, leftCenterX - this.f_96547_.m_92852_(meditationDescription) / 2, contentY + 55, 14155509, 0);
        int meditationButtonY = contentY + 72;
        boolean meditationHovered = mouseX >= leftButtonX && mouseX < leftButtonX + buttonWidth
                && mouseY >= meditationButtonY && mouseY < meditationButtonY + buttonHeight;
        renderActivityButton(graphics, leftButtonX, meditationButtonY, buttonWidth, buttonHeight, meditationHovered, companion.isMeditating() ? "Meditating..." : "Meditate", companion.isMeditating());

        MutableComponent sparringDescription = dmzText("Spar: Bond +2");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, sparringDescription, leftCenterX - this.f_96547_.m_92852_(sparringDescription) / 2, contentY + 122, 14155509, 0);
        int sparringButtonY = contentY + 139;
        // Spar and Start Mining drop their hover highlight while busy; m_6375_ ignores presses on
        // them in that state.
        boolean sparringHovered = !companion.isSparring() && mouseX >= leftButtonX && mouseX < leftButtonX + buttonWidth
                && mouseY >= sparringButtonY && mouseY < sparringButtonY + buttonHeight;
        renderActivityButton(graphics, leftButtonX, sparringButtonY, buttonWidth, buttonHeight, sparringHovered, companion.isSparring() ? "Sparring..." : "Spar", companion.isSparring());

        MutableComponent farmingDescription = dmzText("Farm nearby crops.");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, farmingDescription, rightCenterX - this.f_96547_.m_92852_(farmingDescription) / 2, contentY + 55, 14155509, 0);
        int farmButtonY = contentY + 72;
        boolean farmHovered = mouseX >= rightButtonX && mouseX < rightButtonX + buttonWidth
                && mouseY >= farmButtonY && mouseY < farmButtonY + buttonHeight;
        // Farming is a toggle, so the button stays pressable in both states and its label shows
        // the current one.
        renderActivityButton(graphics, rightButtonX, farmButtonY, buttonWidth, buttonHeight, farmHovered, companion.isFarming() ? "Farm  ON" : "Farm  OFF", companion.isFarming());

        MutableComponent miningDescription = dmzText("60s mining trip.");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, miningDescription, leftCenterX - this.f_96547_.m_92852_(miningDescription) / 2, contentY + 189, 14155509, 0);
        // While a trip is active, this shows the entity's remaining seconds; otherwise it shows
        // Ready.
        String miningStatus = companion.isMiningTripActive() ? "Away: " + companion.getMiningTripRemainingSeconds() + "s" : "Ready";
        MutableComponent miningStatusText = dmzText(miningStatus);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, miningStatusText, leftCenterX - this.f_96547_.m_92852_(miningStatusText) / 2, contentY + 202, companion.isMiningTripActive() ? CYAN : 10921638, 0);
        int miningButtonY = contentY + 216;
        boolean miningHovered = !companion.isMiningTripActive() && mouseX >= leftButtonX && mouseX < leftButtonX + buttonWidth
                && mouseY >= miningButtonY && mouseY < miningButtonY + buttonHeight;
        renderActivityButton(graphics, leftButtonX, miningButtonY, buttonWidth, buttonHeight, miningHovered, companion.isMiningTripActive() ? "Away Mining..." : "Start Mining", companion.isMiningTripActive());

        String storageStatus;
        // The storage position is shown as three comma-separated coordinates, or Not assigned when
        // the entity reports no home storage.
        if (companion.hasHomeStorage()) {
            BlockPos storagePos = companion.getHomeStoragePos();
            storageStatus = storagePos.m_123341_() + ", " + storagePos.m_123342_() + ", " + storagePos.m_123343_();
        } else {
            storageStatus = "Not assigned";
        }
        MutableComponent storageStatusText = dmzText(storageStatus);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, storageStatusText, rightCenterX - this.f_96547_.m_92852_(storageStatusText) / 2, contentY + 128, companion.hasHomeStorage() ? CYAN : 10921638, 0);
        int setStorageButtonY = contentY + 151;
        int clearStorageButtonY = contentY + 176;
        boolean setStorageHovered = mouseX >= rightButtonX && mouseX < rightButtonX + buttonWidth
                && mouseY >= setStorageButtonY && mouseY < setStorageButtonY + buttonHeight;
        boolean clearStorageHovered = mouseX >= rightButtonX && mouseX < rightButtonX + buttonWidth
                && mouseY >= clearStorageButtonY && mouseY < clearStorageButtonY + buttonHeight;
        renderActivityButton(graphics, rightButtonX, setStorageButtonY, buttonWidth, buttonHeight, setStorageHovered, "Set Storage", false);
        renderActivityButton(graphics, rightButtonX, clearStorageButtonY, buttonWidth, buttonHeight, clearStorageHovered, "Clear Storage", false);
    }

    /**
     * The active flag overrides hover for both fill and text colour. Text is centered horizontally
     * by its measured width.
     */
    private void renderActivityButton(GuiGraphics graphics, int x, int y, int width, int height, boolean hovered, String label, boolean active) {
        roundedTheme(graphics, x + 3, y + 3, width - 6, height - 6, 2, active ? -15116740 : (hovered ? -15579343 : -16370911));
        textureBorderTheme(graphics, x, y, width, height);
        MutableComponent text = dmzText(label);
        int textX = x + (width - this.f_96547_.m_92852_(text)) / 2;
        Objects.requireNonNull(this.f_96547_);
        // Centers text vertically with a 9-unit line height; a 16-tall button puts the text 3
        // units down.
        int textY = y + (height - 9) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, text, textX, textY, active ? CYAN : (hovered ? GOLD : 14155509), 0);
    }

    /**
     * Handles only button 0 for this screen's own areas. Each tab branch converts the raw position
     * with toUiX/toUiY, recomputes that tab's layout from the same numbers its renderer uses, and
     * returns true once it sends a packet, opens a screen or changes selection state. Branches run
     * in order, and a press that matches nothing falls through to super.m_6375_.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // behaviorX is the overview pane x plus 12, combatX is column two, and combatY = behaviorY
        // + 52 is row three, so this tests exactly the Dynamic Combat button's rectangle.
        if (button == 0 && selectedTab == CompanionTab.COMBAT && companion != null) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int behaviorX = getWindowX() + SIDEBAR_WIDTH + 23;
            int behaviorY = getWindowY() + HEADER_HEIGHT + 7 + 26 + 116 + 8 + 26;
            int combatX = behaviorX + 108 + 6;
            int combatY = behaviorY + 52;
            if (uiMouseX >= combatX && uiMouseX < combatX + 108 && uiMouseY >= combatY && uiMouseY < combatY + 21) {
                CompanionNetwork.sendToServer(new ToggleCombatC2S(true, companion.m_20148_()));
                dynamicCombatEnabled = !dynamicCombatEnabled;
                if (dynamicCombatEnabled) areaProtectionEnabled = false;
                return true;
            }
        }

        // Same rectangle and same threshold of 70 as renderRelations, so a press is accepted only
        // where FUSE is drawn.
        if (button == 0 && selectedTab == CompanionTab.RELATIONS && companion != null && companion.getRelationship() >= 70) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int fusionButtonX = contentX + 126;
            int fusionButtonY = contentY + 111;
            int fusionButtonWidth = 110;
            int fusionButtonHeight = 18;
            if (uiMouseX >= fusionButtonX && uiMouseX < fusionButtonX + fusionButtonWidth
                    && uiMouseY >= fusionButtonY && uiMouseY < fusionButtonY + fusionButtonHeight) {
                CompanionNetwork.sendToServer(new StartCompanionFusionC2S(companion.m_20148_()));
                return true;
            }
        }

        // Sends the same SetCompanionPartnerC2S whether the label reads SET PARTNER or REMOVE
        // PARTNER; the packet carries only the companion UUID.
        if (button == 0 && selectedTab == CompanionTab.RELATIONS && companion != null && (selectedCompanionIsPartner || companion.getRelationship() >= 80)) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int partnerButtonX = contentX + 8;
            int partnerButtonY = contentY + 111;
            int partnerButtonWidth = 110;
            int partnerButtonHeight = 18;
            if (uiMouseX >= partnerButtonX && uiMouseX < partnerButtonX + partnerButtonWidth
                    && uiMouseY >= partnerButtonY && uiMouseY < partnerButtonY + partnerButtonHeight) {
                CompanionNetwork.sendToServer(new SetCompanionPartnerC2S(companion.m_20148_()));
                return true;
            }
        }

        // Tests only the visible rows. The action precedence, active then unlocked then
        // purchasable, matches the labels chosen in renderForms.
        if (button == 0 && selectedTab == CompanionTab.FORMS && companion != null) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int listY = contentY + 44;
            int rowX = contentX + 8;
            int rowY = listY + 9;
            int rowWidth = contentWidth - 16;
            int rowHeight = 22;
            int buttonWidth = 92;
            int buttonHeight = 18;
            // Must equal renderForms's buttonX, which is rowX + 253 in the 366-wide pane.
            int buttonX = rowX + rowWidth - buttonWidth - 5;

            List<CompanionFormCatalog.Entry> forms = CompanionFormCatalog.getForms(companion);
            int end = Math.min(forms.size(), formScrollOffset + VISIBLE_FORM_ROWS);
            for (int index = formScrollOffset; index < end; index++) {
                CompanionFormCatalog.Entry entry = forms.get(index);
                int visibleIndex = index - formScrollOffset;
                int currentButtonY = rowY + visibleIndex * rowHeight + 2;
                if (uiMouseX < buttonX || uiMouseX >= buttonX + buttonWidth || uiMouseY < currentButtonY || uiMouseY >= currentButtonY + buttonHeight) {
                    continue;
                }

                boolean active = CompanionFormCatalog.isActive(companion, entry);
                CompanionFormActionC2S.Action action;
                if (active) {
                    action = CompanionFormActionC2S.Action.DEACTIVATE;
                } else if (entry.unlocked()) {
                    action = CompanionFormActionC2S.Action.ACTIVATE;
                } else if (entry.purchasable()) {
                    action = CompanionFormActionC2S.Action.PURCHASE;
                } else {
                    // A LOCKED button consumes the press without sending anything.
                    return true;
                }
                CompanionNetwork.sendToServer(new CompanionFormActionC2S(action, entry.groupName(), entry.formName(), companion.m_20148_()));
                return true;
            }
        }

        // An unlearned technique is bought with PURCHASE_TECHNIQUE. A learned one is used with
        // USE_TECHNIQUE, which also carries a target entity id.
        if (button == 0 && selectedTab == CompanionTab.TECHNIQUES && companion != null) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int listY = contentY + 57;
            int rowX = contentX + 8;
            int firstRowY = listY + 9;
            int rowWidth = contentWidth - 16;
            int rowHeight = 22;
            int buttonWidth = 92;
            int buttonHeight = 18;
            int buttonX = rowX + rowWidth - buttonWidth - 5;

            List<CompanionTechniqueCatalog.Entry> entries = CompanionTechniqueCatalog.getAll();
            int end = Math.min(entries.size(), techniqueScrollOffset + VISIBLE_TECHNIQUE_ROWS);
            for (int index = techniqueScrollOffset; index < end; index++) {
                CompanionTechniqueCatalog.Entry entry = entries.get(index);
                int visibleIndex = index - techniqueScrollOffset;
                int buttonY = firstRowY + visibleIndex * rowHeight + 2;

                if (uiMouseX < buttonX || uiMouseX >= buttonX + buttonWidth || uiMouseY < buttonY || uiMouseY >= buttonY + buttonHeight) {
                    continue;
                }

                boolean learned = companion.getCompanionStats().hasKiTechnique(entry.techniqueId());
                if (!learned) {
                    CompanionNetwork.sendToServer(new CompanionMenuActionC2S(
                            CompanionMenuActionC2S.Action.PURCHASE_TECHNIQUE,
                            entry.techniqueId(),
                            companion.m_20148_()
                    ));
                    return true;
                }

                // LockOnEvent.getLockedTarget() supplies the target. With no lock the packet
                // carries -1.
                LivingEntity lockedTarget = LockOnEvent.getLockedTarget();
                int targetEntityId = lockedTarget == null ? -1 : lockedTarget.m_19879_();
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(
                        CompanionMenuActionC2S.Action.USE_TECHNIQUE,
                        entry.techniqueId(),
                        targetEntityId,
                        companion.m_20148_()
                ));
                return true;
            }
        }

        // Works without a companion, since MISSIONS stays reachable then. Codes 1, 2 and 5 map to
        // the three force-start buttons in drawing order, 3 with a list index to a single
        // withdraw, and 4 to withdraw all.
        if (button == 0 && selectedTab == CompanionTab.MISSIONS) {
            double ux = toUiX(mouseX), uy = toUiY(mouseY);
            int x = getWindowX() + SIDEBAR_WIDTH + 13;
            int y = getWindowY() + HEADER_HEIGHT + 10;
            int width = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            if (uy >= y + 67 && uy < y + 86) {
                if (ux >= x + 9 && ux < x + 115) { CompanionNetwork.sendToServer(new CompanionMissionActionC2S(1, 0)); return true; }
                if (ux >= x + 121 && ux < x + 227) { CompanionNetwork.sendToServer(new CompanionMissionActionC2S(2, 0)); return true; }
                if (ux >= x + 233 && ux < x + 361) { CompanionNetwork.sendToServer(new CompanionMissionActionC2S(5, 0)); return true; }
            }
            for (int slot = 0; slot < 5; slot++) {
                int index = missionRewardsScroll + slot;
                int yy = y + 153 + slot * 12;
                // index is missionRewardsScroll + slot, so with the list scrolled by 2, the second
                // visible row withdraws entry 3. Rows past the end of the list are not pressable.
                if (index < missionRewards.size() && ux >= x + width - 94 && ux < x + width - 13 && uy >= yy - 2 && uy < yy + 11) {
                    CompanionNetwork.sendToServer(new CompanionMissionActionC2S(3, index));
                    return true;
                }
            }
            // Withdraw All is sent even with an empty list, and its index is always 0.
            if (ux >= x + 10 && ux < x + 145 && uy >= y + 217 && uy < y + 234) { CompanionNetwork.sendToServer(new CompanionMissionActionC2S(4, 0)); return true; }
        }

        // Rebuilds the same 177-wide button columns as renderActivities. Meditate, Spar and Start
        // Mining ignore presses while the entity reports that activity as running; Farm, Set
        // Storage and Clear Storage always send.
        if (button == 0 && selectedTab == CompanionTab.ACTIVITIES && companion != null) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int columnGap = 12;
            int columnWidth = (contentWidth - columnGap) / 2;
            int leftX = contentX;
            int rightX = contentX + columnWidth + columnGap;
            int leftCenterX = leftX + columnWidth / 2;
            int rightCenterX = rightX + columnWidth / 2;
            int buttonWidth = 118;
            int buttonHeight = 16;
            int leftButtonX = leftCenterX - buttonWidth / 2;
            int rightButtonX = rightCenterX - buttonWidth / 2;

            int meditationButtonY = contentY + 72;
            if (!companion.isMeditating() && uiMouseX >= leftButtonX && uiMouseX < leftButtonX + buttonWidth && uiMouseY >= meditationButtonY && uiMouseY < meditationButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_MEDITATION, companion.m_20148_()));
                return true;
            }

            int sparringButtonY = contentY + 139;
            if (!companion.isSparring() && uiMouseX >= leftButtonX && uiMouseX < leftButtonX + buttonWidth && uiMouseY >= sparringButtonY && uiMouseY < sparringButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_SPAR, companion.m_20148_()));
                return true;
            }

            // Shares its y with the Meditate button but lies in the right column, so the x test
            // keeps the two apart.
            int farmButtonY = contentY + 72;
            if (uiMouseX >= rightButtonX && uiMouseX < rightButtonX + buttonWidth && uiMouseY >= farmButtonY && uiMouseY < farmButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.TOGGLE_FARMING, companion.m_20148_()));
                return true;
            }

            int miningButtonY = contentY + 216;
            if (!companion.isMiningTripActive() && uiMouseX >= leftButtonX && uiMouseX < leftButtonX + buttonWidth && uiMouseY >= miningButtonY && uiMouseY < miningButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_MINING_TRIP, companion.m_20148_()));
                return true;
            }

            int setStorageButtonY = contentY + 151;
            if (uiMouseX >= rightButtonX && uiMouseX < rightButtonX + buttonWidth && uiMouseY >= setStorageButtonY && uiMouseY < setStorageButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_HOME_STORAGE_SELECTION, companion.m_20148_()));
                return true;
            }

            int clearStorageButtonY = contentY + 176;
            if (uiMouseX >= rightButtonX && uiMouseX < rightButtonX + buttonWidth && uiMouseY >= clearStorageButtonY && uiMouseY < clearStorageButtonY + buttonHeight) {
                CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.CLEAR_HOME_STORAGE, companion.m_20148_()));
                return true;
            }
        }

        // Checked in order. First CREATE CHILD in the top-right corner, accepted only when the
        // companion has a roster entry and is the partner; it opens CompanionChildCreationScreen
        // with familyPartnerUUID. Next NAME CHILD in the top-left, when getChildAvailableForNaming
        // finds a child. Otherwise, any press inside the canvas starts a drag.
        if (button == 0 && selectedTab == CompanionTab.FAMILY) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int createButtonWidth = 82;
            int createButtonHeight = 14;
            int createButtonX = contentX + contentWidth - createButtonWidth;
            int createButtonY = contentY - 1;

            if (getSelectedFamilyPartnerEntry() != null && selectedCompanionIsPartner
                    && uiMouseX >= createButtonX && uiMouseX < createButtonX + createButtonWidth
                    && uiMouseY >= createButtonY && uiMouseY < createButtonY + createButtonHeight) {
                this.f_96541_.m_91152_(new CompanionChildCreationScreen(
                        this,
                        familyPartnerUUID
                ));
                return true;
            }
            // Uses the same selection as the tree, so NAME CHILD targets the child that is drawn.
            CompanionFamilySyncS2C.ChildEntry childToName = getChildAvailableForNaming();
            int nameButtonWidth = 82;
            int nameButtonHeight = 14;
            int nameButtonX = contentX + 4;
            int nameButtonY = contentY - 1;

            if (childToName != null
                    && uiMouseX >= nameButtonX && uiMouseX < nameButtonX + nameButtonWidth
                    && uiMouseY >= nameButtonY && uiMouseY < nameButtonY + nameButtonHeight) {
                this.f_96541_.m_91152_(new CompanionChildNamingScreen(this, childToName.childUUID()));
                return true;
            }
            // isInsideFamilyCanvas converts the raw coordinates itself, which is why mouseX and
            // mouseY are passed rather than the UI values.
            if (isInsideFamilyCanvas(mouseX, mouseY)) {
                familyDragging = true;
                return true;
            }
        }

        // The five controls share one row at contentY + 42. Each is (366 - 12) / 5 = 70 units wide
        // with 3-unit gaps, matching renderEncounterAllies. Card presses are tested afterwards and
        // select an ally.
        if (button == 0 && selectedTab == CompanionTab.ENCOUNTERS) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            EncounterAlliesSyncS2C.AllyEntry selected = getSelectedEncounterAlly();
            if (selected != null) {
                int controlsY = contentY + 42;
                int gap = 3;
                int buttonWidth = (contentWidth - gap * 4) / 5;
                if (uiMouseY >= controlsY && uiMouseY < controlsY + 14) {
                    for (int i = 0; i < 5; i++) {
                        int bx = contentX + i * (buttonWidth + gap);
                        if (uiMouseX >= bx && uiMouseX < bx + buttonWidth) {
                            EncounterAllyActionC2S.Action action = switch (i) {
                                case 0 -> EncounterAllyActionC2S.Action.SUMMON_DISMISS;
                                case 1 -> EncounterAllyActionC2S.Action.FOLLOW;
                                case 2 -> EncounterAllyActionC2S.Action.STAY;
                                case 3 -> EncounterAllyActionC2S.Action.COMBAT;
                                default -> EncounterAllyActionC2S.Action.REMOVE;
                            };
                            // REMOVE needs two presses on the same ally. The first only arms
                            // pendingEncounterAllyRemovalUUID, which turns the label into CONFIRM;
                            // the second sends REMOVE. Sending any control clears the armed state.
                            if (action == EncounterAllyActionC2S.Action.REMOVE && !selected.encounterUuid().equals(pendingEncounterAllyRemovalUUID)) {
                                pendingEncounterAllyRemovalUUID = selected.encounterUuid();
                                return true;
                            }
                            CompanionNetwork.sendToServer(new EncounterAllyActionC2S(selected.encounterUuid(), action));
                            pendingEncounterAllyRemovalUUID = null;
                            return true;
                        }
                    }
                }
            }
            // Card geometry matches renderEncounterAllies: two columns (366 - 8) / 2 = 179 wide,
            // with rows 87 apart. Picking a card also drops any pending removal.
            int gap = 8;
            int cardWidth = (contentWidth - gap) / 2;
            int cardHeight = 79;
            int gridTop = contentY + 65;
            for (int slot = 0; slot < encounterAllies.size() && slot < 4; slot++) {
                int cardX = contentX + (slot % 2) * (cardWidth + gap);
                int cardY = gridTop + (slot / 2) * (cardHeight + 8);
                if (uiMouseX >= cardX && uiMouseX < cardX + cardWidth && uiMouseY >= cardY && uiMouseY < cardY + cardHeight) {
                    selectedEncounterAllyUUID = encounterAllies.get(slot).encounterUuid();
                    pendingEncounterAllyRemovalUUID = null;
                    return true;
                }
            }
        }

        // Cards index a combined list: indices 0 to 4 are roster slots 1 to 5, followed by family
        // entries and then village entries, with four cards shown from companionRosterScroll. For
        // each visible card, the DELETE button at y + 52 is tested first, then the two action
        // buttons at y + 79.
        if (button == 0 && selectedTab == CompanionTab.COMPANIONS) {
            double uiMouseX = toUiX(mouseX);
            double uiMouseY = toUiY(mouseY);
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int gap = 8;
            // Cards are (366 - 12 - 8) / 2 = 173 wide, and each action button is (173 - 22) / 2 =
            // 75 wide.
            int cardWidth = (contentWidth - 12 - gap) / 2;
            int cardHeight = 104;
            int cardX = contentX + 6;
            int viewportTop = contentY + 29;
            List<CompanionRosterSyncS2C.RosterEntry> familyEntries = getFamilyRosterEntries();
            List<CompanionRosterSyncS2C.RosterEntry> villageEntries = getVillageRosterEntries();
            // Recomputed on every press because the roster can change between snapshots; the
            // scroll is clamped before use for the same reason.
            int totalCards = 5 + familyEntries.size() + villageEntries.size();
            int maxFirst = Math.max(0, totalCards - COMPANION_ROSTER_VISIBLE_CARDS);
            companionRosterScroll = Math.max(0, Math.min(companionRosterScroll, maxFirst));
            for (int visible = 0; visible < COMPANION_ROSTER_VISIBLE_CARDS; visible++) {
                int cardIndex = companionRosterScroll + visible;
                if (cardIndex >= totalCards) break;
                int x = cardX + (visible % 2) * (cardWidth + gap);
                int y = viewportTop + (visible / 2) * (cardHeight + gap);
                int buttonWidth = (cardWidth - 22) / 2;
                int firstButtonX = x + 8;
                int secondButtonX = x + cardWidth - 8 - buttonWidth;
                int buttonY = y + 79;
                int buttonHeight = 19;
                // Same x as the second action button, one row higher. DELETE is offered on every
                // extra card and on numbered slots that hold an entry.
                int deleteButtonX = x + cardWidth - 8 - ((cardWidth - 22) / 2);
                if ((cardIndex >= 5 || getRosterEntry(cardIndex + 1) != null) && uiMouseX >= deleteButtonX && uiMouseX < x + cardWidth - 8 && uiMouseY >= y + 52 && uiMouseY < y + 71) {
                    // Numbered cards map to slot cardIndex + 1. Extra cards use their entry's own
                    // slot: with 2 family entries, card 6 is familyEntries[1] and card 7 is
                    // villageEntries[0].
                    int targetSlot = cardIndex < 5 ? cardIndex + 1 : (cardIndex < 5 + familyEntries.size() ? familyEntries.get(cardIndex - 5).slot() : villageEntries.get(cardIndex - 5 - familyEntries.size()).slot());
                    // The first press only arms the slot; the second press on the same slot sends
                    // DELETE_SLOT and disarms it.
                    if (pendingRosterDeleteSlot == targetSlot) {
                        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.DELETE_SLOT, targetSlot));
                        pendingRosterDeleteSlot = -1;
                    } else {
                        pendingRosterDeleteSlot = targetSlot;
                    }
                    return true;
                }
                if (uiMouseY < buttonY || uiMouseY >= buttonY + buttonHeight) continue;
                boolean firstClicked = uiMouseX >= firstButtonX && uiMouseX < firstButtonX + buttonWidth;
                boolean secondClicked = uiMouseX >= secondButtonX && uiMouseX < secondButtonX + buttonWidth;
                if (!firstClicked && !secondClicked) continue;
                if (cardIndex < 5) {
                    int slot = cardIndex + 1;
                    CompanionRosterSyncS2C.RosterEntry entry = getRosterEntry(slot);
                    // A filled, unlocked slot goes to handleRosterCardClick. An empty unlocked
                    // slot has no actions here, and its press falls through.
                    if (slot <= unlockedRosterSlots) {
                        if (entry != null && handleRosterCardClick(uiMouseX, uiMouseY, entry, firstButtonX, secondButtonX, buttonY, buttonWidth, buttonHeight)) return true;
                    } else if (firstClicked && slot == unlockedRosterSlots + 1 && playerTrainingPoints >= (slot == 5 ? 200000.0F : 100000.0F)) {
                        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.PURCHASE_NEXT_SLOT));
                        return true;
                    }
                } else {
                    int extraIndex = cardIndex - 5;
                    CompanionRosterSyncS2C.RosterEntry entry = extraIndex < familyEntries.size() ? familyEntries.get(extraIndex) : villageEntries.get(extraIndex - familyEntries.size());
                    if (handleRosterCardClick(uiMouseX, uiMouseY, entry, firstButtonX, secondButtonX, buttonY, buttonWidth, buttonHeight)) return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Pans the tree while a drag started inside the canvas. The horizontal limit keeps the parent
     * row, (12 + 100) * familyZoom on each side of center, at least 8 units inside the pane; at
     * zoom 1.0, maxPanX = 183 - 112 - 8 = 63. Vertically, the pan runs from -18 down to the canvas
     * height less 24, the scaled 110-unit tree, and 8; at zoom 1.0 that is 214 - 24 - 110 - 8 =
     * 72.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && selectedTab == CompanionTab.FAMILY && familyDragging) {
            // Converts the drag delta by taking the difference between the converted current and
            // previous positions, so the UI scale applies to the delta too.
            double uiDragX = (this.toUiX(mouseX) - this.toUiX(mouseX - dragX));
            double uiDragY = (this.toUiY(mouseY) - this.toUiY(mouseY - dragY));
            int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
            int contentY = getWindowY() + HEADER_HEIGHT + 10;
            int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
            int canvasTop = contentY + 20;
            int canvasBottom = getWindowY() + WINDOW_HEIGHT - HEADER_HEIGHT;
            int nodeWidth = 100;
            int nodeHeight = 32;
            int spouseGap = 24;
            // Uses the same node and gap sizes as renderFamilyTree, so the bounds follow the drawn
            // layout.
            double horizontalTreeHalfWidth = ((spouseGap / 2.0D) + nodeWidth) * familyZoom;
            double maxPanX = Math.max(0.0D, (contentWidth / 2.0D) - horizontalTreeHalfWidth - 8.0D);
            double minPanY = -18.0D;
            double scaledTreeHeight = (78.0D + nodeHeight) * familyZoom;
            // The max with minPanY keeps the range valid when the scaled tree is taller than the
            // room available.
            double maxPanY = Math.max(minPanY, (canvasBottom - canvasTop) - 24.0D - scaledTreeHeight - 8.0D);

            familyPanX = Math.max(-maxPanX, Math.min(maxPanX, familyPanX + uiDragX));
            familyPanY = Math.max(minPanY, Math.min(maxPanY, familyPanY + uiDragY));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends a family drag when button 0 is released and consumes that release; every other release
     * goes to super.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && familyDragging) { familyDragging = false; return true; }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Tab-specific wheel handling. A positive delta scrolls lists toward index 0 and zooms the
     * tree in. Missions, Companions, Forms and Techniques move one row or card per event, whatever
     * the delta's size. On the family canvas, a zoom already at its limit changes nothing, and the
     * event falls through to super.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (selectedTab == CompanionTab.MISSIONS && delta != 0.0D) {
            int maxScroll = Math.max(0, missionRewards.size() - 5);
            missionRewardsScroll = Math.max(0, Math.min(maxScroll, missionRewardsScroll + (delta > 0.0D ? -1 : 1)));
            return true;
        }

        if (selectedTab == CompanionTab.FAMILY && isInsideFamilyCanvas(mouseX, mouseY) && delta != 0.0D) {
            // While Screen.m_96638_() is true (the hint names this SHIFT + WHEEL), the wheel
            // cycles the shown child instead of zooming, and does nothing with one child or none.
            if (Screen.m_96638_()) {
                int count = getSelectedCompanionFamilyChildren().size();
                if (count > 1) {
                    // floorMod wraps in both directions: with 3 children, scrolling up from index
                    // 0 gives index 2.
                    familyChildIndex = Math.floorMod(familyChildIndex + (delta > 0.0D ? -1 : 1), count);
                }
                return true;
            }

            double oldZoom = familyZoom;
            familyZoom = Math.max(FAMILY_MIN_ZOOM, Math.min(FAMILY_MAX_ZOOM, familyZoom + (delta > 0.0D ? FAMILY_ZOOM_STEP : -FAMILY_ZOOM_STEP)));
            // Returns only when the zoom actually changed.
            if (oldZoom != familyZoom) return true;
        }

        if (selectedTab == CompanionTab.COMPANIONS && delta != 0.0D) {
            // The card count is recomputed instead of stored, because roster snapshots can arrive
            // while the screen is open.
            int totalCards = 5 + getFamilyRosterEntries().size() + getVillageRosterEntries().size();
            int maxFirst = Math.max(0, totalCards - COMPANION_ROSTER_VISIBLE_CARDS);
            if (delta > 0.0D) {
                companionRosterScroll = Math.max(0, companionRosterScroll - 1);
            } else {
                companionRosterScroll = Math.min(maxFirst, companionRosterScroll + 1);
            }
            return true;
        }

        if (selectedTab == CompanionTab.FORMS && companion != null) {
            List<CompanionFormCatalog.Entry> forms = CompanionFormCatalog.getForms(companion);
            int maxOffset = Math.max(0, forms.size() - VISIBLE_FORM_ROWS);
            if (delta > 0.0D) {
                formScrollOffset = Math.max(0, formScrollOffset - 1);
            } else if (delta < 0.0D) {
                formScrollOffset = Math.min(maxOffset, formScrollOffset + 1);
            }
            return true;
        }

        if (selectedTab == CompanionTab.TECHNIQUES && companion != null) {
            int maxOffset = Math.max(0, CompanionTechniqueCatalog.getAll().size() - VISIBLE_TECHNIQUE_ROWS);
            if (delta > 0.0D) {
                techniqueScrollOffset = Math.max(0, techniqueScrollOffset - 1);
            } else if (delta < 0.0D) {
                techniqueScrollOffset = Math.min(maxOffset, techniqueScrollOffset + 1);
            }
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Only sets the shared static flag; m_7856_ of the next screen to run setup clears it again.
     */
    public static void openCompanionsTabOnNextOpen() {
        openCompanionsTabOnNextOpen = true;
    }

    /**
     * Replaces the roster with an immutable copy (null gives an empty list), clamps unlocked slots
     * to 1..5 and TP to at least 0, and stores the selected UUID as given.
     */
    public void applyRosterSnapshot(List<CompanionRosterSyncS2C.RosterEntry> entries, int unlockedSlots, UUID selectedCompanionUUID, float playerTrainingPoints) {
        this.rosterEntries = entries == null ? List.of() : List.copyOf(entries);
        this.unlockedRosterSlots = Math.max(1, Math.min(5, unlockedSlots));
        this.selectedRosterCompanionUUID = selectedCompanionUUID;
        this.playerTrainingPoints = Math.max(0.0F, playerTrainingPoints);
        // Requests partner status for every listed companion. applyPartnerStatus accepts answers
        // for any UUID, so familyPartnerUUID can end up naming a companion other than this
        // screen's.
        for (CompanionRosterSyncS2C.RosterEntry entry : this.rosterEntries) {
            if (entry != null && entry.companionUUID() != null) {
                CompanionNetwork.sendToServer(new RequestCompanionPartnerStatusC2S(entry.companionUUID()));
            }
        }
    }


    /**
     * Stores an immutable copy of the child list and keeps a non-blank name for the PLAYER node.
     */
    public void applyFamilySnapshot(List<CompanionFamilySyncS2C.ChildEntry> children, String playerDisplayName) {
        this.familyChildren = children == null ? List.of() : List.copyOf(children);
        this.familyPlayerDisplayName = playerDisplayName == null || playerDisplayName.isBlank() ? "Player" : playerDisplayName;
    }

    /**
     * Stores an immutable copy; null becomes an empty list, and the selection is validated lazily
     * by getSelectedEncounterAlly.
     */
    public void applyEncounterAlliesSnapshot(List<EncounterAlliesSyncS2C.AllyEntry> allies) {
        this.encounterAllies = allies == null ? List.of() : List.copyOf(allies);
    }

    /**
     * Chooses between three views. If this screen's companion is itself listed as a child, its
     * lineage is shown with two parents above it. Otherwise, for a companion that is not a partner
     * and has no children, a no-tree message is shown. Otherwise a player, partner and child tree
     * is drawn. Tree coordinates are local units around x = 0; the pose is offset by the pan and
     * scaled by familyZoom.
     */
    private void renderFamilyTree(GuiGraphics graphics) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
        int canvasTop = contentY + 20;
        int canvasBottom = getWindowY() + WINDOW_HEIGHT - HEADER_HEIGHT;
        int canvasCenterX = contentX + contentWidth / 2;

        MutableComponent title = dmzText("FAMILY TREE").m_130938_(style -> style.m_131136_(true));
        int titleX = contentX + (contentWidth - this.f_96547_.m_92852_(title)) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, title, titleX, contentY, CYAN, 0);
        graphics.m_280509_(contentX, contentY + 12, contentX + contentWidth, contentY + 13, FRAME_LIGHT);

        CompanionRosterSyncS2C.RosterEntry partnerEntry = getSelectedFamilyPartnerEntry();
        List<CompanionFamilySyncS2C.ChildEntry> visibleFamilyChildren = getSelectedCompanionFamilyChildren();
        CompanionFamilySyncS2C.ChildEntry selectedChild = getSelectedFamilyChild();

        // The lineage view takes precedence, so a companion that is both a child and a parent
        // shows its own parents here.
        if (selectedChild != null) {
            if (isUnnamedBaby(selectedChild)) {
                renderNameChildButton(graphics, contentX, contentY, contentWidth);
            }
            renderChildLineageTree(graphics, selectedChild, canvasCenterX, canvasTop, canvasBottom, contentX, contentWidth);
            return;
        }

        // Without a companion this check is skipped, and the tree is drawn with the player node
        // and placeholder nodes.
        if (companion != null && !selectedCompanionIsPartner && visibleFamilyChildren.isEmpty()) {
            MutableComponent emptyFamily = dmzText(companion.getCompanionDisplayName() + " does not currently have a Family Tree.");
            TextUtil.drawStringWithBorder(
                    graphics,
                    this.f_96547_,
                    emptyFamily,
                    contentX + (contentWidth - this.f_96547_.m_92852_(emptyFamily)) / 2,
                    contentY + 82,
                    10921638,
                    0
            );
            return;
        }

        // Drawn under the same two conditions that m_6375_ requires before accepting a press on
        // this rectangle.
        if (partnerEntry != null && selectedCompanionIsPartner) {
            int createButtonWidth = 82;
            int createButtonHeight = 14;
            int createButtonX = contentX + contentWidth - createButtonWidth;
            int createButtonY = contentY - 1;
            graphics.m_280509_(createButtonX, createButtonY, createButtonX + createButtonWidth, createButtonY + createButtonHeight, TAB_NORMAL);
            MutableComponent createLabel = dmzText("CREATE CHILD");
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, createLabel, createButtonX + (createButtonWidth - this.f_96547_.m_92852_(createLabel)) / 2, createButtonY + 3, GOLD, 0);
        }

        if (!visibleFamilyChildren.isEmpty()
                && isUnnamedBaby(visibleFamilyChildren.get(Math.floorMod(familyChildIndex, visibleFamilyChildren.size())))) {
            renderNameChildButton(graphics, contentX, contentY, contentWidth);
        }

        graphics.m_280168_().m_85836_();
        // Puts the origin at the canvas center, 24 units below its top, shifted by the pan; all
        // node coordinates below are unscaled local units.
        graphics.m_280168_().m_85837_(canvasCenterX + familyPanX, canvasTop + 24 + familyPanY, 0.0D);
        graphics.m_280168_().m_85841_((float) familyZoom, (float) familyZoom, 1.0F);

        int nodeWidth = 100;
        int nodeHeight = 32;
        int spouseGap = 24;
        // Parents sit symmetrically around x = 0 with a 24-unit gap: the player spans -112 to -12,
        // the partner 12 to 112. The child is centered from -50 to 50, 78 units lower.
        int playerX = -spouseGap / 2 - nodeWidth;
        int partnerX = spouseGap / 2;
        int parentY = 0;
        int childX = -nodeWidth / 2;
        int childY = 78;
        int treeLine = -7536712;

        // Connectors: a bar between the parents at their mid-height (y 16); a stem from their
        // midpoint (x 0) down to 10 above the child; a short joint to the child's center; and a
        // drop into the child's top. With this symmetric layout, the midpoint and the child's
        // center are both x 0.
        int playerJoinX = playerX + nodeWidth;
        int partnerJoinX = partnerX;
        int joinY = parentY + nodeHeight / 2;
        int middleX = (playerJoinX + partnerJoinX) / 2;
        graphics.m_280509_(playerJoinX, joinY - 1, partnerJoinX, joinY + 1, treeLine);
        graphics.m_280509_(middleX - 1, joinY, middleX + 1, childY - 10, treeLine);
        graphics.m_280509_(middleX, childY - 11, childX + nodeWidth / 2 + 1, childY - 9, treeLine);
        graphics.m_280509_(childX + nodeWidth / 2 - 1, childY - 10, childX + nodeWidth / 2 + 1, childY, treeLine);

        String playerName = familyPlayerDisplayName;
        renderFamilyNode(graphics, playerX, parentY, nodeWidth, nodeHeight, "PLAYER", playerName, CYAN);

        if (partnerEntry != null) {
            renderFamilyNode(graphics, partnerX, parentY, nodeWidth, nodeHeight, "PARTNER", partnerEntry.displayName(), GOLD);
        } else {
            renderFamilyNode(graphics, partnerX, parentY, nodeWidth, nodeHeight, "PARTNER", "Not Selected", 10921638);
        }

        CompanionFamilySyncS2C.ChildEntry childEntry = visibleFamilyChildren.isEmpty()
                ? null
                : visibleFamilyChildren.get(Math.floorMod(familyChildIndex, visibleFamilyChildren.size()));
        // Shown only when there is more than one child to cycle through. It is drawn at x 0 in the
        // scaled pose, so it sits centered under the child.
        if (visibleFamilyChildren.size() > 1) {
            String counter = "CHILD " + (Math.floorMod(familyChildIndex, visibleFamilyChildren.size()) + 1) + "/" + visibleFamilyChildren.size() + "  SHIFT + WHEEL TO SELECT";
            graphics.m_280137_(this.f_96547_, counter, 0, childY + 41, GOLD);
        }
        // With no child, the node shows a CHILD / Future Child placeholder. Its accent depends on
        // whether a partner entry exists.
        renderFamilyNode(
                graphics,
                childX,
                childY,
                nodeWidth,
                nodeHeight,
                childEntry == null ? "CHILD" : childEntry.growthStage(),
                childEntry == null ? "Future Child" : childEntry.name(),
                childEntry != null ? treeLine : (partnerEntry != null ? treeLine : 10921638)
        );

        graphics.m_280168_().m_85849_();

        // Rounds the zoom to a whole percentage, so the starting 0.82 shows as 82%.
        String zoomText = "Wheel: Zoom  " + Math.round(familyZoom * 100.0D) + "%";
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText("Drag empty space to move the tree."), contentX + 6, canvasBottom - 11, 10921638, 0);
        MutableComponent zoomComponent = dmzText(zoomText);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, zoomComponent, contentX + contentWidth - 6 - this.f_96547_.m_92852_(zoomComponent), canvasBottom - 11, 10921638, 0);

    }

    /**
     * Only draws the button. m_6375_ tests the same 82 by 14 rectangle at contentX + 4, contentY -
     * 1 against getChildAvailableForNaming.
     */
    private void renderNameChildButton(GuiGraphics graphics, int contentX, int contentY, int contentWidth) {
        int buttonWidth = 82;
        int buttonHeight = 14;
        int buttonX = contentX + 4;
        int buttonY = contentY - 1;
        graphics.m_280509_(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, TAB_NORMAL);
        MutableComponent label = dmzText("NAME CHILD");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, label, buttonX + (buttonWidth - this.f_96547_.m_92852_(label)) / 2, buttonY + 3, GOLD, 0);
    }

    /**
     * Prefers this screen's companion when it is itself an unnamed child, then the child the tree
     * currently shows, and otherwise returns null. This matches renderFamilyTree's selection, so
     * NAME CHILD targets the child that is drawn.
     */
    private CompanionFamilySyncS2C.ChildEntry getChildAvailableForNaming() {
        CompanionFamilySyncS2C.ChildEntry selectedChild = getSelectedFamilyChild();
        if (isUnnamedBaby(selectedChild)) {
            return selectedChild;
        }

        List<CompanionFamilySyncS2C.ChildEntry> visibleChildren = getSelectedCompanionFamilyChildren();
        if (!visibleChildren.isEmpty()) {
            CompanionFamilySyncS2C.ChildEntry firstChild = visibleChildren.get(Math.floorMod(familyChildIndex, visibleChildren.size()));
            if (isUnnamedBaby(firstChild)) {
                return firstChild;
            }
        }

        return null;
    }

    /**
     * Treats a child as still needing a name when its trimmed name equals one of the listed
     * Unnamed Baby forms, ignoring case, or contains the prefix checked last. A null child or null
     * name counts as named.
     */
    private static boolean isUnnamedBaby(CompanionFamilySyncS2C.ChildEntry child) {
        if (child == null || child.name() == null) return false;
        String name = child.name().trim();
        return name.equalsIgnoreCase("Unnamed Baby / Boy")
                || name.equalsIgnoreCase("Unnamed Baby / Girl")
                || name.equalsIgnoreCase("Unnamed Baby - Boy")
                || name.equalsIgnoreCase("Unnamed Baby - Girl")
                || name.equalsIgnoreCase("Unnamed Baby — Boy")
                || name.equalsIgnoreCase("Unnamed Baby — Girl")
                // Matches the em dash variant when UTF-8 text was decoded as Latin-1.
                || name.contains("Unnamed Baby â");
    }

    /**
     * Returns the entry whose childUUID is this screen's companion, meaning the companion is
     * someone's child. It returns null when there is no companion or no match.
     */
    private CompanionFamilySyncS2C.ChildEntry getSelectedFamilyChild() {
        if (companion == null) return null;
        UUID selectedUUID = companion.m_20148_();
        for (CompanionFamilySyncS2C.ChildEntry child : familyChildren) {
            if (child == null) continue;
            if (selectedUUID.equals(child.childUUID())) return child;
        }
        return null;
    }

    /**
     * Uses the same transform and node layout as the main tree. The two parents come from the
     * child entry, and the child is centered under their midpoint, so a single straight stem
     * connects them.
     */
    private void renderChildLineageTree(GuiGraphics graphics, CompanionFamilySyncS2C.ChildEntry child, int canvasCenterX, int canvasTop, int canvasBottom, int contentX, int contentWidth) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(canvasCenterX + familyPanX, canvasTop + 24 + familyPanY, 0.0D);
        graphics.m_280168_().m_85841_((float) familyZoom, (float) familyZoom, 1.0F);

        int nodeWidth = 100;
        int nodeHeight = 32;
        int spouseGap = 24;
        int parentOneX = -spouseGap / 2 - nodeWidth;
        int parentTwoX = spouseGap / 2;
        int parentY = 0;
        int childX = -nodeWidth / 2;
        int childY = 78;
        int treeLine = -7536712;

        int parentOneJoinX = parentOneX + nodeWidth;
        int parentTwoJoinX = parentTwoX;
        int joinY = parentY + nodeHeight / 2;
        int middleX = (parentOneJoinX + parentTwoJoinX) / 2;
        graphics.m_280509_(parentOneJoinX, joinY - 1, parentTwoJoinX, joinY + 1, treeLine);
        // The stem runs to childY itself, because no horizontal joint is needed when the child is
        // centered under the midpoint.
        graphics.m_280509_(middleX - 1, joinY, middleX + 1, childY, treeLine);

        renderFamilyNode(graphics, parentOneX, parentY, nodeWidth, nodeHeight, "PARENT", child.parentOneName(), CYAN);
        renderFamilyNode(graphics, parentTwoX, parentY, nodeWidth, nodeHeight, "PARENT", child.parentTwoName(), GOLD);
        renderFamilyNode(graphics, childX, childY, nodeWidth, nodeHeight, child.growthStage(), child.name(), treeLine);

        graphics.m_280168_().m_85849_();

        MutableComponent dragHint = dmzText("Drag empty space to move the tree.");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dragHint, contentX + 6, canvasBottom - 11, 10921638, 0);
        MutableComponent zoomComponent = dmzText("Wheel: Zoom  " + Math.round(familyZoom * 100.0D) + "%");
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, zoomComponent, contentX + contentWidth - 6 - this.f_96547_.m_92852_(zoomComponent), canvasBottom - 11, 10921638, 0);
    }

    /**
     * Draws a box with a 2-unit accent bar along the top and a FRAME_LIGHT border on the other
     * three sides. The bold role is centered at y + 5 in the accent colour, and the name, or
     * Unknown when blank, is centered at y + 18. Long names are not shortened.
     */
    private void renderFamilyNode(GuiGraphics graphics, int x, int y, int width, int height, String role, String name, int accent) {
        graphics.m_280509_(x, y, x + width, y + height, TAB_NORMAL);
        graphics.m_280509_(x, y, x + width, y + 2, accent);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, FRAME_LIGHT);
        graphics.m_280509_(x, y, x + 1, y + height, FRAME_LIGHT);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, FRAME_LIGHT);

        MutableComponent roleText = dmzText(role).m_130938_(style -> style.m_131136_(true));
        int roleX = x + (width - this.f_96547_.m_92852_(roleText)) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, roleText, roleX, y + 5, accent, 0);

        MutableComponent nameText = dmzText(name == null || name.isBlank() ? "Unknown" : name);
        int nameX = x + (width - this.f_96547_.m_92852_(nameText)) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, nameText, nameX, y + 18, 14155509, 0);
    }

    /**
     * Finds this screen's companion in the roster snapshot by UUID. It checks roster membership
     * only, not partner status, so callers combine it with selectedCompanionIsPartner.
     */
    private CompanionRosterSyncS2C.RosterEntry getSelectedFamilyPartnerEntry() {
        if (companion == null) return null;
        UUID selectedUUID = companion.m_20148_();
        for (CompanionRosterSyncS2C.RosterEntry entry : rosterEntries) {
            if (entry == null) continue;
            if (selectedUUID.equals(entry.companionUUID())) return entry;
        }
        return null;
    }

    /**
     * Collects, in snapshot order, the children that have this screen's companion as either
     * parent. It returns an empty list when companion, f_96541_ or f_96541_.f_91074_ is null.
     */
    private List<CompanionFamilySyncS2C.ChildEntry> getSelectedCompanionFamilyChildren() {
        if (companion == null || this.f_96541_ == null || this.f_96541_.f_91074_ == null) return List.of();
        UUID selectedUUID = companion.m_20148_();
        UUID playerUUID = this.f_96541_.f_91074_.m_20148_();
        List<CompanionFamilySyncS2C.ChildEntry> children = new ArrayList<>();
        for (CompanionFamilySyncS2C.ChildEntry child : familyChildren) {
            if (child == null) continue;
            boolean selectedIsParent = selectedUUID.equals(child.parentOneUUID()) || selectedUUID.equals(child.parentTwoUUID());
            boolean playerIsParent = playerUUID.equals(child.parentOneUUID()) || playerUUID.equals(child.parentTwoUUID());
            if (!selectedIsParent) continue;
            children.add(child);
        }
        return children;
    }

    /**
     * Takes raw coordinates and converts them itself. The canvas spans the pane width, from 20
     * units below the content top to HEADER_HEIGHT above the window bottom, the same bounds the
     * drag clamp uses.
     */
    private boolean isInsideFamilyCanvas(double mouseX, double mouseY) {
        double uiMouseX = toUiX(mouseX);
        double uiMouseY = toUiY(mouseY);
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;
        int canvasTop = contentY + 20;
        int canvasBottom = getWindowY() + WINDOW_HEIGHT - HEADER_HEIGHT;
        return uiMouseX >= contentX && uiMouseX < contentX + contentWidth && uiMouseY >= canvasTop && uiMouseY < canvasBottom;
    }

    /**
     * Shows four cards from the combined list in a 2 by 2 grid of 173 by 104 cards, followed by
     * the player's TP and the scroll position. Scrolling moves by one card, so cards shift one
     * grid position at a time rather than one row.
     */
    private void renderCompanions(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Companions", contentX, contentY, contentWidth);

        int gap = 8;
        int cardWidth = (contentWidth - 12 - gap) / 2;
        int cardHeight = 104;
        int cardX = contentX + 6;
        int viewportTop = contentY + 29;
        int viewportBottom = viewportTop + cardHeight * 2 + gap;
        List<CompanionRosterSyncS2C.RosterEntry> familyEntries = getFamilyRosterEntries();
        List<CompanionRosterSyncS2C.RosterEntry> villageEntries = getVillageRosterEntries();
        // Five numbered cards are always present, locked or not. With 3 extra entries there are 8
        // cards, and the scroll text runs from 1/5 to 5/5.
        int totalCards = 5 + familyEntries.size() + villageEntries.size();
        int maxFirst = Math.max(0, totalCards - COMPANION_ROSTER_VISIBLE_CARDS);
        companionRosterScroll = Math.max(0, Math.min(companionRosterScroll, maxFirst));

        for (int visible = 0; visible < COMPANION_ROSTER_VISIBLE_CARDS; visible++) {
            int cardIndex = companionRosterScroll + visible;
            if (cardIndex >= totalCards) break;
            int x = cardX + (visible % 2) * (cardWidth + gap);
            int y = viewportTop + (visible / 2) * (cardHeight + gap);
            if (cardIndex < 5) {
                renderRosterSlot(graphics, mouseX, mouseY, cardIndex + 1, x, y, cardWidth, cardHeight);
            } else if (cardIndex < 5 + familyEntries.size()) {
                renderFamilyRosterSlot(graphics, mouseX, mouseY, familyEntries.get(cardIndex - 5), x, y, cardWidth, cardHeight);
            } else {
                renderFamilyRosterSlot(graphics, mouseX, mouseY, villageEntries.get(cardIndex - 5 - familyEntries.size()), x, y, cardWidth, cardHeight);
            }
        }

        // Reports the first visible card's position out of maxFirst + 1 possible starting
        // positions.
        String scrollText = maxFirst > 0 ? "Scroll " + (companionRosterScroll + 1) + "/" + (maxFirst + 1) : "Scroll 1/1";
        drawScaledFormsText(graphics, "Player TP: " + formatRosterTp(playerTrainingPoints), cardX, viewportBottom + 7, 205, GOLD);
        drawScaledFormsText(graphics, scrollText, contentX + contentWidth - 78, viewportBottom + 7, 75, 10921638);
    }

    /**
     * Presses outside the button row return false, so the card loop keeps looking. Both buttons
     * use the entry's own slot, which for family and village cards is not the card index.
     */
    private boolean handleRosterCardClick(double mouseX, double mouseY, CompanionRosterSyncS2C.RosterEntry entry, int selectX, int stateX, int buttonY, int buttonWidth, int buttonHeight) {
        if (mouseY < buttonY || mouseY >= buttonY + buttonHeight) return false;
        // Select is ignored for a dismissed entry and for the one already selected, matching the
        // inactive SELECT and SELECTED labels.
        if (mouseX >= selectX && mouseX < selectX + buttonWidth && !entry.dismissed() && (selectedRosterCompanionUUID == null || !selectedRosterCompanionUUID.equals(entry.companionUUID()))) {
            CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.SELECT_SLOT, entry.slot()));
            return true;
        }
        if (mouseX >= stateX && mouseX < stateX + buttonWidth) {
            CompanionNetwork.sendToServer(new CompanionRosterActionC2S(entry.dismissed() ? CompanionRosterActionC2S.Action.SUMMON_SLOT : CompanionRosterActionC2S.Action.DISMISS_SLOT, entry.slot()));
            return true;
        }
        return false;
    }

    /**
     * A numbered slot has three states. Locked shows its price and an UNLOCK button, active only
     * for the next slot when TP suffices. Unlocked but empty shows text and no buttons. Filled
     * shows the entry details, DELETE or CONFIRM DELETE, SELECT and SUMMON or DISMISS.
     */
    private void renderRosterSlot(GuiGraphics graphics, int mouseX, int mouseY, int slot, int x, int y, int width, int height) {
        CompanionRosterSyncS2C.RosterEntry entry = getRosterEntry(slot);
        boolean unlocked = slot <= unlockedRosterSlots;
        boolean selected = entry != null && selectedRosterCompanionUUID != null && selectedRosterCompanionUUID.equals(entry.companionUUID());

        panelTheme(graphics, x, y, width, height);
        headerTheme(graphics, "Companion Slot " + slot, x + 4, y + 3, width - 8);

        if (!unlocked) {
            drawCompactRosterField(graphics, "LOCKED", x + 12, y + 33, width - 24, 10921638);
            // The prices shown are the same thresholds m_6375_ checks before sending
            // PURCHASE_NEXT_SLOT.
            drawCompactRosterField(graphics, "Cost: " + (slot == 5 ? "200,000" : "100,000") + " TP", x + 12, y + 52, width - 24, GOLD);
        } else if (entry == null) {
            drawCompactRosterField(graphics, "Available Slot", x + 12, y + 33, width - 24, GOLD);
            drawCompactRosterField(graphics, "Create a Companion", x + 12, y + 52, width - 24, 10921638);
        } else {
            drawRosterEntryContents(graphics, entry, selected, x, y, width);
            renderRosterButton(graphics, mouseX, mouseY, x + width - 8 - ((width - 22) / 2), y + 52, (width - 22) / 2, 19, pendingRosterDeleteSlot == slot ? "CONFIRM DELETE" : "DELETE", true, false);
        }

        int buttonWidth = (width - 22) / 2;
        int buttonY = y + 79;
        if (!unlocked) {
            renderRosterButton(graphics, mouseX, mouseY, x + 8, buttonY, buttonWidth, 19, "UNLOCK", slot == unlockedRosterSlots + 1 && playerTrainingPoints >= (slot == 5 ? 200000.0F : 100000.0F), false);
        } else if (entry != null) {
            renderRosterActions(graphics, mouseX, mouseY, entry, selected, x, y, width);
        }
    }

    /**
     * Works like smallThemeField for a single text at a fixed 0.70 scale. A null value or a
     * non-positive width draws nothing.
     */
    private void drawCompactRosterField(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color) {
        if (value == null || maxWidth <= 0) return;
        String shown = value;
        // Trimming stops at two characters, so even a very narrow field shows something.
        while (shown.length() > 2 && this.f_96547_.m_92852_(dmzText(shown)) * 0.70F > maxWidth) {
            shown = shown.substring(0, shown.length() - 1);
        }
        if (!shown.equals(value) && shown.length() > 3) {
            shown = shown.substring(0, shown.length() - 3) + "...";
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(0.70F, 0.70F, 1.0F);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, dmzText(shown), 0, 0, color, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Three lines at y + 31, 47 and 63: the name (Companion when blank), race and class, and a
     * state that is Dismissed, otherwise Selected, otherwise Ready.
     */
    private void drawRosterEntryContents(GuiGraphics graphics, CompanionRosterSyncS2C.RosterEntry entry, boolean selected, int x, int y, int width) {
        String name = entry.displayName() == null || entry.displayName().isBlank() ? "Companion" : entry.displayName();
        String details = formatRosterDetails(entry);
        drawCompactRosterField(graphics, name, x + 12, y + 31, width - 24, entry.dismissed() ? 10921638 : GOLD);
        drawCompactRosterField(graphics, details, x + 12, y + 47, width - 24, 14155509);
        drawCompactRosterField(graphics, entry.dismissed() ? "Dismissed" : (selected ? "Selected" : "Ready"), x + 12, y + 63, width - 24, selected ? GOLD : 10921638);
    }

    /**
     * SELECT is inactive for dismissed or already selected entries, matching the guard in
     * handleRosterCardClick. The second button is always active.
     */
    private void renderRosterActions(GuiGraphics graphics, int mouseX, int mouseY, CompanionRosterSyncS2C.RosterEntry entry, boolean selected, int x, int y, int width) {
        int buttonWidth = (width - 22) / 2;
        int buttonY = y + 79;
        renderRosterButton(graphics, mouseX, mouseY, x + 8, buttonY, buttonWidth, 19, selected && !entry.dismissed() ? "SELECTED" : "SELECT", !entry.dismissed() && !selected, selected && !entry.dismissed());
        renderRosterButton(graphics, mouseX, mouseY, x + width - 8 - buttonWidth, buttonY, buttonWidth, 19, entry.dismissed() ? "SUMMON" : "DISMISS", true, false);
    }

    /**
     * Village entries are recognized by slot number alone (1000 or more), and family entries by
     * the familyCompanion flag, so the two filters are independent of each other.
     */
    private List<CompanionRosterSyncS2C.RosterEntry> getVillageRosterEntries() {
        List<CompanionRosterSyncS2C.RosterEntry> entries = new ArrayList<>();
        for (CompanionRosterSyncS2C.RosterEntry entry : rosterEntries) {
            if (entry != null && entry.slot() >= 1000) entries.add(entry);
        }
        return entries;
    }

    /**
     * Keeps snapshot order, which decides the order of the family cards after the five numbered
     * slots.
     */
    private List<CompanionRosterSyncS2C.RosterEntry> getFamilyRosterEntries() {
        List<CompanionRosterSyncS2C.RosterEntry> entries = new ArrayList<>();
        for (CompanionRosterSyncS2C.RosterEntry entry : rosterEntries) {
            if (entry != null && entry.familyCompanion()) entries.add(entry);
        }
        return entries;
    }

    @SuppressWarnings("unused")
    private CompanionRosterSyncS2C.RosterEntry getFirstFamilyRosterEntry() {
        List<CompanionRosterSyncS2C.RosterEntry> entries = getFamilyRosterEntries();
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Card for an entry beyond the five numbered slots. The header reads Village Companion for
     * slots 1000 and above and Family Companion otherwise, and the card always offers DELETE plus
     * the two actions.
     */
    private void renderFamilyRosterSlot(GuiGraphics graphics, int mouseX, int mouseY, CompanionRosterSyncS2C.RosterEntry entry, int x, int y, int width, int height) {
        boolean selected = selectedRosterCompanionUUID != null && selectedRosterCompanionUUID.equals(entry.companionUUID());
        panelTheme(graphics, x, y, width, height);
        String header = entry.slot() >= 1000 ? "Village Companion" : "Family Companion";
        headerTheme(graphics, header, x + 4, y + 3, width - 8);
        drawRosterEntryContents(graphics, entry, selected, x, y, width);
        renderRosterButton(graphics, mouseX, mouseY, x + width - 8 - ((width - 22) / 2), y + 52, (width - 22) / 2, 19, pendingRosterDeleteSlot == entry.slot() ? "CONFIRM DELETE" : "DELETE", true, false);
        renderRosterActions(graphics, mouseX, mouseY, entry, selected, x, y, width);
    }

    /**
     * Hover counts only on active buttons. Text colour precedence is selected, then hovered, then
     * active, then inactive.
     */
    private void renderRosterButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, String label, boolean active, boolean selected) {
        boolean hovered = active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        flatThemeButton(graphics, x, y, width, height, hovered, selected);
        MutableComponent text = dmzText(label);
        int textX = x + (width - this.f_96547_.m_92852_(text)) / 2;
        Objects.requireNonNull(this.f_96547_);
        int textY = y + (height - 9) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, text, textX, textY, selected ? GOLD : (hovered ? GOLD : (active ? 14155509 : 7368816)), 0);
    }

    /**
     * Linear search by slot number. A missing slot returns null, which callers treat as an empty
     * slot.
     */
    private CompanionRosterSyncS2C.RosterEntry getRosterEntry(int slot) {
        for (CompanionRosterSyncS2C.RosterEntry entry : rosterEntries) {
            if (entry.slot() == slot) return entry;
        }
        return null;
    }

    /**
     * Gives race and class joined by a slash, or whichever one is present, or an empty string when
     * both are missing. For example, half_saiyan and martialArtist give Half Saiyan / Martial
     * Artist.
     */
    private String formatRosterDetails(CompanionRosterSyncS2C.RosterEntry entry) {
        String race = entry.race() == null || entry.race().isBlank() ? "" : formatDisplayValue(entry.race());
        String companionClass = entry.companionClass() == null || entry.companionClass().isBlank() ? "" : formatDisplayValue(entry.companionClass());
        if (race.isEmpty()) return companionClass;
        if (companionClass.isEmpty()) return race;
        return race + " / " + companionClass;
    }

    /**
     * Whole number with US grouping, so 150000.4 gives 150,000.
     */
    private String formatRosterTp(float value) {
        return String.format(Locale.US, "%,.0f", value);
    }

    /**
     * Shows the ally count against a fixed capacity of four, the control row when an ally is
     * selected (otherwise a hint), and four card positions, including empty ones.
     */
    private void renderEncounterAllies(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        headerTheme(graphics, "Encountered Allies", contentX, contentY, contentWidth);
        String countText = "Encountered Allies: " + encounterAllies.size() + " / 4";
        MutableComponent count = dmzText(countText);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, count, contentX + (contentWidth - this.f_96547_.m_92852_(count)) / 2, contentY + 27, GOLD, 0);

        EncounterAlliesSyncS2C.AllyEntry selected = getSelectedEncounterAlly();
        int controlsY = contentY + 42;
        if (selected != null) {
            // Label order must match the index switch in m_6375_: summon or dismiss, follow, stay,
            // combat, remove.
            String[] labels = new String[] {
                    selected.summoned() ? "DISMISS" : "SUMMON",
                    selected.following() ? "FOLLOW ON" : "FOLLOW",
                    selected.staying() ? "STAY ON" : "STAY",
                    selected.combat() ? "COMBAT ON" : "COMBAT",
                    selected.encounterUuid().equals(pendingEncounterAllyRemovalUUID) ? "CONFIRM" : "REMOVE"
            };
            int gap = 3;
            // Integer division leaves any remainder at the right end of the row.
            int buttonWidth = (contentWidth - gap * 4) / 5;
            for (int i = 0; i < labels.length; i++) {
                int bx = contentX + i * (buttonWidth + gap);
                renderEncounterControlButton(graphics, bx, controlsY, buttonWidth, 14, labels[i], mouseX, mouseY);
            }
        } else {
            MutableComponent hint = dmzText("Select an Ally");
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, hint, contentX + (contentWidth - this.f_96547_.m_92852_(hint)) / 2, controlsY + 2, 10921638, 0);
        }

        int gap = 8;
        int cardWidth = (contentWidth - gap) / 2;
        int cardHeight = 79;
        int gridTop = contentY + 65;
        for (int slot = 0; slot < 4; slot++) {
            int column = slot % 2;
            int row = slot / 2;
            int cardX = contentX + column * (cardWidth + gap);
            int cardY = gridTop + row * (cardHeight + 8);
            EncounterAlliesSyncS2C.AllyEntry ally = slot < encounterAllies.size() ? encounterAllies.get(slot) : null;
            renderEncounterAllyCard(graphics, ally, slot + 1, cardX, cardY, cardWidth, cardHeight);
        }
    }

    /**
     * Also clears stale state: when the stored UUID is no longer in the latest list, both the
     * selection and any pending removal are reset, so a CONFIRM cannot carry over to a later list.
     */
    private EncounterAlliesSyncS2C.AllyEntry getSelectedEncounterAlly() {
        if (selectedEncounterAllyUUID == null) return null;
        for (EncounterAlliesSyncS2C.AllyEntry ally : encounterAllies) {
            if (ally.encounterUuid().equals(selectedEncounterAllyUUID)) return ally;
        }
        selectedEncounterAllyUUID = null;
        pendingEncounterAllyRemovalUUID = null;
        return null;
    }

    /**
     * Text is drawn at 0.62 scale and centered by translating to the button's middle, then drawing
     * at minus half the unscaled width.
     */
    private void renderEncounterControlButton(GuiGraphics graphics, int x, int y, int width, int height, String label, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        roundedTheme(graphics, x + 3, y + 3, width - 6, height - 6, 2, hovered ? -15116740 : -16370911);
        textureBorderTheme(graphics, x, y, width, height);
        MutableComponent text = dmzText(label);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + width / 2.0F, y + height / 2.0F - 3.0F, 0.0F);
        graphics.m_280168_().m_85841_(0.62F, 0.62F, 1.0F);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, text, -this.f_96547_.m_92852_(text) / 2, 0, hovered ? GOLD : 14155509, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * slot is 1-based here and is used only in the header text.
     */
    private void renderEncounterAllyCard(GuiGraphics graphics, EncounterAlliesSyncS2C.AllyEntry ally, int slot, int x, int y, int width, int height) {
        panelTheme(graphics, x, y, width, height);
        headerTheme(graphics, ally == null ? "Empty Ally Slot" : "Ally " + slot, x + 4, y + 3, width - 8);
        if (ally == null) {
            MutableComponent empty = dmzText("EMPTY ALLY SLOT");
            TextUtil.drawStringWithBorder(graphics, this.f_96547_, empty, x + (width - this.f_96547_.m_92852_(empty)) / 2, y + 40, 10921638, 0);
            return;
        }

        MutableComponent name = dmzText(ally.name());
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, name, x + (width - this.f_96547_.m_92852_(name)) / 2, y + 31, GOLD, 0);
        drawCenteredEncounterDetail(graphics, x, width, y + 46, "Race: ", formatDisplayValue(ally.race()));
        drawCenteredEncounterDetail(graphics, x, width, y + 61, "Class: ", formatDisplayValue(ally.companionClass()));
    }

    /**
     * Centers label and value as one run: their combined width sets the starting x, and the value
     * starts where the label ends.
     */
    private void drawCenteredEncounterDetail(GuiGraphics graphics, int x, int width, int y, String label, String value) {
        MutableComponent labelText = dmzText(label);
        MutableComponent valueText = dmzText(value);
        int totalWidth = this.f_96547_.m_92852_(labelText) + this.f_96547_.m_92852_(valueText);
        int startX = x + (width - totalWidth) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, labelText, startX, y, GOLD, 0);
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, valueText, startX + this.f_96547_.m_92852_(labelText), y, CYAN, 0);
    }

    /**
     * Used by the CONFIG tab: a centered title, a rule, and one line of description text.
     */
    private void renderPlaceholderTab(GuiGraphics graphics, String title, String description) {
        int contentX = getWindowX() + SIDEBAR_WIDTH + 13;
        int contentY = getWindowY() + HEADER_HEIGHT + 10;
        int contentWidth = WINDOW_WIDTH - SIDEBAR_WIDTH - 26;

        MutableComponent titleText = dmzText(title).m_130938_(style -> style.m_131136_(true));
        int titleX = contentX + (contentWidth - this.f_96547_.m_92852_(titleText)) / 2;
        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                titleText,
                titleX,
                contentY,
                6868223,
                0
        );

        graphics.m_280509_(contentX, contentY + 12, contentX + contentWidth, contentY + 13, FRAME_LIGHT);

        TextUtil.drawStringWithBorder(
                graphics,
                this.f_96547_,
                dmzText(description),
                contentX,
                contentY + 28,
                14155509,
                0
        );
    }

    private void renderUnavailable(GuiGraphics graphics) {
        TextUtil.drawCenteredStringWithBorder(
                graphics,
                this.f_96547_,
                dmzText("Companion unavailable"),
                getUiWidth() / 2,
                getUiHeight() / 2,
                0xFFFFFF,
                0
        );
    }

    /**
     * Accepts only the six listed names, matched exactly and case-sensitively after trimming.
     * Anything else, including null, blank, or calm in lower case, becomes Friendly.
     */
    private String normalizePersonality(String personality) {
        if (personality == null) {
            return "Friendly";
        }

        String trimmed = personality.trim();
        if (trimmed.isEmpty()) {
            return "Friendly";
        }

        return switch (trimmed) {
            case "Friendly", "Shy", "Prideful", "Hotheaded", "Calm", "Playful" -> trimmed;
            default -> "Friendly";
        };
    }

    /**
     * Works like formatFormDisplayName for races and classes, but without digit splitting, and
     * input made only of separators gives Unknown rather than an empty string. HALF-SAIYAN maps to
     * Half Saiyan through the table, while some_newRace becomes Some New Race through the
     * fallback.
     */
    private String formatDisplayValue(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }

        String raw = value.trim();

        String compact = raw.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        return switch (compact) {
            case "halfsaiyan" -> "Half Saiyan";
            case "frostdemon" -> "Frost Demon";
            case "namekian" -> "Namekian";
            case "human" -> "Human";
            case "saiyan" -> "Saiyan";
            case "majin" -> "Majin";
            case "warrior" -> "Warrior";
            case "martialartist" -> "Martial Artist";
            case "spiritualist" -> "Spiritualist";
            default -> {
                String normalized = raw
                        .replace('_', ' ')
                        .replace('-', ' ')
                        .replaceAll("([a-z])([A-Z])", "$1 $2")
                        .replaceAll("\\s+", " ");

                StringBuilder result = new StringBuilder();

                for (String word : normalized.split(" ")) {
                    if (word.isBlank()) {
                        continue;
                    }

                    if (!result.isEmpty()) {
                        result.append(' ');
                    }

                    result.append(Character.toUpperCase(word.charAt(0)));

                    if (word.length() > 1) {
                        result.append(word.substring(1).toLowerCase(Locale.ROOT));
                    }
                }

                yield result.isEmpty() ? "Unknown" : result.toString();
            }
        };
    }

    /**
     * NaN and infinities show 0. Other values are rounded to whole numbers with comma grouping
     * under Locale.ROOT, so 1234567.6 gives 1,234,568.
     */
    private String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }

        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /**
     * Both values are rounded separately, so 19.6 of 20 shows 20 / 20.
     */
    private String formatHealth(float currentHealth, float maximumHealth) {
        return String.format(Locale.ROOT, "%.0f / %.0f", currentHealth, maximumHealth);
    }

    /**
     * Centers the window horizontally in the UI area; with a 640-wide UI it starts at x 75.
     */
    private int getWindowX() {
        return (this.getUiWidth() - WINDOW_WIDTH) / 2;
    }

    /**
     * Centers vertically the same way; every content y offset starts from this value.
     */
    private int getWindowY() {
        return (this.getUiHeight() - WINDOW_HEIGHT) / 2;
    }

    private int getLeftHeaderPlateX() {
        return getWindowX() + 4;
    }

    /**
     * Places the right plate so it ends 4 units inside the window's right edge, mirroring the left
     * plate's 4-unit inset.
     */
    private int getRightHeaderPlateX() {
        return getWindowX() + WINDOW_WIDTH - HEADER_PLATE_WIDTH - 4;
    }

    /**
     * Every label passes through here, so measured widths and drawn text use the same DMZ_FONT
     * style.
     */
    private static MutableComponent dmzText(String text) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A widget created once during setup for one tab. It draws, passes its position test, and runs
     * its action only while that tab is selected, so buttons of the other tab in the same cell do
     * not react. The label is fetched from the supplier each frame, so it follows whatever the
     * supplier reads.
     */
    private class BehaviorControlButton extends AbstractButton {
        private final Supplier<String> labelSupplier;
        private final Runnable action;
        private final CompanionTab visibleTab;

        private BehaviorControlButton(int x, int y, int width, int height, Supplier<String> labelSupplier, Runnable action, CompanionTab visibleTab) {
            super(x, y, width, height, Component.m_237119_());
            this.labelSupplier = labelSupplier;
            this.action = action;
            this.visibleTab = visibleTab;
        }

        @Override
        public void m_5691_() {
            // Checked again here as well as in the position test, so the action cannot run while
            // another tab is shown.
            if (selectedTab != visibleTab) {
                return;
            }
            action.run();
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return selectedTab == visibleTab && super.m_5953_(mouseX, mouseY);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (selectedTab != visibleTab) {
                return;
            }
            boolean hovered = this.m_198029_();
            int x = this.m_252754_();
            int y = this.m_252907_();
            // The active fill comes from the label itself: any label ending in uppercase ON. The
            // test is case-sensitive, so Call Companion, which ends in lowercase on, is not
            // highlighted.
            boolean enabledAction = labelSupplier.get().endsWith("ON");
            CompanionMenuScreen.this.flatThemeButton(graphics, x, y, this.f_93618_, this.f_93619_, hovered, enabledAction);

            MutableComponent text = CompanionMenuScreen.dmzText(labelSupplier.get());
            float textScale = 0.70F;
            float scaledWidth = CompanionMenuScreen.this.f_96547_.m_92852_(text) * textScale;
            Objects.requireNonNull(CompanionMenuScreen.this.f_96547_);
            float scaledHeight = 9.0F * textScale;
            float textX = x + (this.f_93618_ - scaledWidth) / 2.0F;
            float textY = y + (this.f_93619_ - scaledHeight) / 2.0F;
            int textColor = enabledAction || hovered ? GOLD : 14155509;

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(textX, textY, 0.0F);
            graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
            TextUtil.drawStringWithBorder(graphics, CompanionMenuScreen.this.f_96547_, text, 0, 0, textColor, 0);
            graphics.m_280168_().m_85849_();
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            this.m_168802_(narrationElementOutput);
        }
    }

    /**
     * Sidebar button that is always drawn. Pressing it calls selectTab, so the no-companion
     * redirect and the tab's sync request apply to clicks as well.
     */
    private class CompanionTabButton extends AbstractButton {
        private final CompanionTab tab;

        private CompanionTabButton(int x, int y, int width, int height, CompanionTab tab) {
            super(x, y, width, height, Component.m_237113_(tab.displayName));
            this.tab = tab;
        }

        @Override
        public void m_5691_() {
            selectTab(tab);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = selectedTab == tab;
            boolean hovered = this.m_198029_();
            int x = this.m_252754_();
            int y = this.m_252907_();

            CompanionMenuScreen.this.flatThemeButton(graphics, x, y, this.f_93618_, this.f_93619_, hovered, selected);

            MutableComponent buttonText = CompanionMenuScreen.dmzText(tab.displayName);
            int textColor = selected || hovered ? GOLD : 14155509;

            /*
             * All tab labels use the same fixed text scale; the text does not shrink to fit.
             */
            float textScale = 0.78F;
            int originalTextWidth = CompanionMenuScreen.this.f_96547_.m_92852_(buttonText);
            float scaledTextWidth = originalTextWidth * textScale;

            // With TAB_WIDTH 80 and a label 60 units wide, the scaled width is 46.8, giving textX
            // = x + 16.6.
            float textX = x + (this.f_93618_ - scaledTextWidth) / 2.0F;
            Objects.requireNonNull(CompanionMenuScreen.this.f_96547_);
            float scaledLineHeight = 9.0F * textScale;
            float textY = y + (this.f_93619_ - scaledLineHeight) / 2.0F;

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(textX, textY, 0.0F);
            graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
            TextUtil.drawStringWithBorder(
                    graphics,
                    CompanionMenuScreen.this.f_96547_,
                    buttonText,
                    0,
                    0,
                    textColor,
                    0
            );
            graphics.m_280168_().m_85849_();
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            this.m_168802_(narrationElementOutput);
        }
    }

    /**
     * The enum order matches the sidebar order in initCompanionTabs, and displayName is both the
     * button's message and its drawn label.
     */
    private enum CompanionTab {
        OVERVIEW("Overview"),
        RELATIONS("Relations"),
        FORMS("Forms"),
        TECHNIQUES("Techniques"),
        ACTIVITIES("Activities"),
        MISSIONS("Missions"),
        COMBAT("Combat"),
        COMPANIONS("Companions"),
        FAMILY("Family"),
        ENCOUNTERS("Encounters"),
        CONFIG("Config");

        private final String displayName;

        CompanionTab(String displayName) {
            this.displayName = displayName;
        }
    }
}
