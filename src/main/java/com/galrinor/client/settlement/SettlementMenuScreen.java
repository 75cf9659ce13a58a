/*
 * A client-side settlement management screen built from one CompoundTag snapshot. The constructor
 * reads buildings, residents, eligible companions, families, children, proposals and mission data
 * into local lists, and nothing in this class adds to or removes from them afterwards. Rendering
 * draws a shared frame and a left page menu. It then draws either a wide census page or the
 * central map/buildings panel with the building-registration column on the right. Click, drag and
 * wheel handlers rebuild the same rectangles the render methods use, so any layout change must be
 * made in both places. Settlement changes are sent as text commands through
 * SettlementNetwork.sendAction. The map turns world X/Z into screen pixels around the settlement
 * centre using a shared pan offset and zoom scale.
 */
package com.galrinor.client.settlement;

import com.galrinor.client.dialogue.NpcPortrait;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementNetwork;
import com.dragonminez.client.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Settlement menu with navigation, separate census panels and a cached terrain map.
 * Resident portraits are the companion models themselves; map residents are live markers.
 */
public final class SettlementMenuScreen extends Screen {
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation ICON_ATLAS = ResourceLocation.fromNamespaceAndPath("galrinor", "textures/gui/settlement_icons.png");
    private static final ResourceLocation MENU_BIG = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    /**
     * Colours are packed ARGB values written as signed ints; the negative values carry a full
     * alpha byte, so they can go straight to fill and text calls.
     */
    private static final int GOLD = -277220;
    private static final int SILVER = -855297;
    private static final int SILVER_SHADE = -7763794;
    private static final int WHITE = -917512;
    private static final int MUTED = -4532795;
    /**
     * Array order fixes each menu button's slot through pageY(i), and the click handler walks the
     * same indices, so reordering moves buttons and hit areas together.
     */
    private static final String[] PAGES = {"Map", "Buildings", "Residents", "Families", "Statistics", "Food", "Missions", "Rewards", "Proposals", "Allies"};
    /**
     * A type's index here selects its icon cell in ICON_ATLAS. It also decides whether Auto Scan
     * may register it (only indices below 3). displayName renames indices 4 and 5.
     */
    private static final String[] TYPES = {"House", "Cellar", "Kitchen", "Farm", "Training", "Fishing", "Warehouse", "Lumberyard", "Pen"};
    private static final String[] ICONS = {"H", "C", "K", "F", "T", "I", "W", "L", "P"};

    /**
     * x/z is where the marker icon is drawn. min/max hold inclusive block bounds, used for map
     * outlines and for matching resident homes in residentsOf.
     */
    private record Marker(String id, int x, int z, String type, int beds, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
    /**
     * id holds a UUID string that is matched against loaded entities and sent in commands. home is
     * free text that residentsOf parses as "x, y, z".
     */
    private record ResidentEntry(String id, String name, String origin, String race,
                                 String personality, String characterClass, String role, String home) {}

    private final String name;
    private final int centerX;
    private final int centerZ;
    private final String settlementDimension;
    /**
     * An empty Phase string in this tag means no attack mission is running.
     */
    private final CompoundTag attackMission;
    private final List<Marker> buildings = new ArrayList<>();
    private final List<ResidentEntry> residents = new ArrayList<>();
    private final List<ResidentEntry> eligible = new ArrayList<>();
    private final List<CompoundTag> missionRewards = new ArrayList<>();
    private final CompoundTag missionStats;
    private final List<CompoundTag> marriageProposals = new ArrayList<>();
    /**
     * Index of the first proposal card shown; the wheel handler keeps it between 0 and size minus
     * 3.
     */
    private int proposalScroll;
    private final List<CompoundTag> familyChildren = new ArrayList<>();
    private final List<CompoundTag> familyHouseholds = new ArrayList<>();
    private int familyScroll;
    private int familyChildScroll;
    /**
     * Holds a household's "Id" string; selectedFamilyChildren fills it with the first household
     * when it is still null.
     */
    private String selectedFamilyId;
    private String selectedChildId;
    /**
     * Static, so the last opened page outlives this screen instance and is restored the next time
     * the menu opens in the same client session.
     */
    private static String lastPage = "Map";
    private String page = "Map";
    /**
     * Maps a column position packed with y = 0 to its shaded ARGB colour. drawTerrain clears the
     * whole map once it holds more than 90000 entries.
     */
    private final Map<Long, Integer> terrainCache = new HashMap<>();
    /**
     * Registration mode: false is Auto Scan, where only the first three TYPES can be sent; true is
     * Manual Mode, where every type can be sent.
     */
    private boolean manual;
    /**
     * Set by a left click that falls through to the map area and cleared on any mouse release;
     * while it is set, mouse drags pan the map and drawTerrain samples more coarsely.
     */
    private boolean dragging;
    /**
     * Index of the first building type shown in the register list; the wheel handler keeps it
     * between 0 and TYPES.length - visible().
     */
    private int scroll;
    /**
     * Pan offset in screen pixels, added to the map centre so that dragging moves every marker,
     * outline and terrain sample together.
     */
    private double offsetX;
    private double offsetY;
    /**
     * Screen pixels per world block, limited by the wheel handler to 0.15..8.0.
     */
    private double scale = 1.0D;
    /**
     * The layout fields below are computed only in the init override, and every render and input
     * method reads them.
     */
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int navW;
    private int actionW;
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;

    /**
     * Each list is read with NBT tag type 10 (compound), so a missing key gives an empty list and
     * an empty page rather than an error.
     */
    public SettlementMenuScreen(CompoundTag data) {
        super(Component.m_237113_("Settlement Menu"));
        name = data.m_128461_("Name");
        missionStats = data.m_128469_("MissionStats").m_6426_();
        attackMission = data.m_128469_("AttackMission").m_6426_();
        settlementDimension = data.m_128461_("Dimension");
        ListTag rewardList = data.m_128437_("MissionRewards", 10);
        for (int i = 0; i < rewardList.size(); i++) {
            missionRewards.add(rewardList.m_128728_(i).m_6426_());
        }
        ListTag proposals = data.m_128437_("MarriageProposals", 10);
        for (int i = 0; i < proposals.size(); i++) marriageProposals.add(proposals.m_128728_(i).m_6426_());
        ListTag households = data.m_128437_("Families", 10);
        for (int i = 0; i < households.size(); i++) familyHouseholds.add(households.m_128728_(i).m_6426_());
        ListTag childList = data.m_128437_("FamilyChildren", 10);
        for (int i = 0; i < childList.size(); i++) familyChildren.add(childList.m_128728_(i).m_6426_());
        // Restores the page the player last opened in an earlier instance of this screen.
        page = lastPage;
        loadResidents(data, "Residents", residents);
        loadResidents(data, "Eligible", eligible);
        // The settlement centre is the world point drawn at the middle of the map before any
        // panning.
        centerX = data.m_128451_("X"); centerZ = data.m_128451_("Z");
        ListTag list = data.m_128437_("Buildings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            // Min and Max are stored as packed longs and are unpacked into block positions so the
            // marker keeps plain integer bounds.
            BlockPos min = BlockPos.m_122022_(b.m_128454_("Min")); BlockPos max = BlockPos.m_122022_(b.m_128454_("Max"));
            buildings.add(new Marker(b.m_128342_("Id").toString(), b.m_128451_("X"), b.m_128451_("Z"), b.m_128461_("Type"), b.m_128451_("Beds"), min.m_123341_(), min.m_123342_(), min.m_123343_(), max.m_123341_(), max.m_123342_(), max.m_123343_()));
        }
    }
    /**
     * Reads the compound list under key into destination. Entries without an "Id" are skipped,
     * because the id is needed to find the live entity and to address server commands.
     */
    private void loadResidents(CompoundTag data, String key, List<ResidentEntry> destination) {
        ListTag list = data.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128403_("Id")) destination.add(new ResidentEntry(entry.m_128342_("Id").toString(), entry.m_128461_("Name"), entry.m_128461_("Origin"), entry.m_128461_("Race"), entry.m_128461_("Personality"), entry.m_128461_("Class"), entry.m_128461_("Role"), entry.m_128461_("Home")));
        }
    }
    /**
     * Every label in the menu goes through here so that all text uses the smooth font.
     */
    private Component text(String value) { return Component.m_237113_(value).m_130938_(style -> style.m_131150_(FONT)); }

    /**
     * Layout example for a 427x240 screen: panelW 403, panelH 216, left and top 12, navW 80,
     * actionW 104. The map frame then spans 106..289, which gives mapX 113, mapY 81, mapW 169 and
     * mapH 103.
     */
    @Override
    protected void m_7856_() {
        panelW = Math.min(660, f_96543_ - 24); panelH = Math.min(340, f_96544_ - 24);
        left = (f_96543_ - panelW) / 2; top = (f_96544_ - panelH) / 2;
        navW = Math.min(105, Math.max(80, panelW / 5)); actionW = Math.min(150, Math.max(104, panelW / 4));
        // The right edge of the navigation frame and the left edge of the registration frame bound
        // the centre map frame. The 3 and 7 pixel gaps keep the three theme borders from touching.
        int navigationFrameRight = left + 6 + navW + 5;
        int registrationFrameLeft = left + panelW - actionW - 9 - 6;
        int mapFrameLeft = navigationFrameRight + 3;
        int mapFrameRight = registrationFrameLeft - 7;
        mapX = mapFrameLeft + 7; mapY = top + 69;
        // mapW never drops below 100, so on narrow screens the map may reach into the registration
        // column instead of collapsing.
        mapW = Math.max(100, mapFrameRight - mapFrameLeft - 14); mapH = panelH - 113;
    }
    /**
     * Half-open hit test: for x = 10 and w = 5, it accepts 10 up to but not including 15, so
     * neighbouring buttons never both claim a shared edge pixel.
     */
    private boolean in(double mx, double my, int x, int y, int w, int h) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    /**
     * Draws a nine-slice frame from MENU_BIG: four 5x5 corners, with top, bottom and side edges
     * stretched from 1-pixel strips. It is skipped below 12 pixels, where the corners would
     * overlap.
     */
    private void themeBorder(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 12 || h < 12) return;
        g.m_280411_(MENU_BIG, x, y, 5, 5, 142f, 22f, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y, 5, 5, 244f, 22f, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + h - 5, 5, 5, 142f, 38f, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + h - 5, 5, 5, 244f, 38f, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y, w - 10, 5, 151f, 22f, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y + h - 5, w - 10, 5, 151f, 38f, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + 5, 5, h - 10, 142f, 32f, 5, 1, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + 5, 5, h - 10, 244f, 32f, 5, 1, 256, 256);
    }
    private void themePanel(GuiGraphics g, int x, int y, int w, int h) {
        // Two overlapping fills, one inset 4 pixels horizontally and one 4 pixels vertically, form
        // a rectangle with notched corners under the border.
        g.m_280509_(x + 4, y, x + w - 4, y + h, -16439270); g.m_280509_(x, y + 4, x + w, y + h - 4, -16439270);
        // The gradient is inset 8 pixels and is drawn only when both sides exceed 16, so that its
        // rectangle never inverts.
        if (w > 16 && h > 16) g.m_280024_(x + 8, y + 8, x + w - 8, y + h - 8, -16304353, -16766953);
        themeBorder(g, x, y, w, h);
    }
    /**
     * Draws a 23-pixel header bar with fixed 22-pixel end caps and a tiled middle, then centres
     * the upper-case bold label. It draws nothing if w is 44 or less, since the caps alone would
     * overflow.
     */
    private void themeHeader(GuiGraphics g, String label, int x, int y, int w) {
        int cap = 22; if (w <= cap * 2) return;
        g.m_280411_(MENU_BIG, x, y, cap, 23, 142f, 22f, cap, 21, 256, 256);
        int end = x + w - cap;
        // The middle is tiled in pieces of at most 21 pixels. For w = 100, the 56 pixels between
        // the caps are drawn as 21 + 21 + 14.
        for (int cur = x + cap; cur < end;) { int span = Math.min(21, end - cur); g.m_280411_(MENU_BIG, cur, y, span, 23, 164f, 22f, span, 21, 256, 256); cur += span; }
        g.m_280411_(MENU_BIG, end, y, cap, 23, 227f, 22f, cap, 21, 256, 256);
        Component heading = text(label.toUpperCase(Locale.ROOT)).m_6881_().m_130938_(style -> style.m_131136_(true));
        // The translate comes before the 0.92 scale, so the label's offset of minus half its width
        // centres it in scaled space; the pose push/pop keeps the transform from leaking into
        // later drawing.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + w / 2f, y + 8f, 0); g.m_280168_().m_85841_(.92f, .92f, 1); TextUtil.drawStringWithBorder(g, f_96547_, heading, -f_96547_.m_92852_(heading) / 2, 0, GOLD, 0x000000); g.m_280168_().m_85849_();
    }
    /**
     * Button fill: the active state wins over hover, and the label is gold when active or hovered.
     */
    private void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean active, int mx, int my) {
        boolean hover = in(mx, my, x, y, w, h);
        g.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, active ? -15181760 : hover ? -15579343 : -16370911);
        themeBorder(g, x, y, w, h);
        // The caption shrinks to fit w minus 13, but never below 0.62. For w = 60 and a caption 60
        // wide, the scale is 47/60, about 0.78.
        Component caption = text(label); float textScale = f_96547_.m_92852_(caption) > w - 13 ? Math.max(.62f, (w - 13f) / f_96547_.m_92852_(caption)) : 1f;
        // The vertical offset uses the scaled font height, so shrunken captions stay vertically
        // centred in the button.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + w / 2f, y + (h - f_96547_.f_92710_ * textScale) / 2f, 0); g.m_280168_().m_85841_(textScale, textScale, 1);
        TextUtil.drawStringWithBorder(g, f_96547_, caption, -f_96547_.m_92852_(caption) / 2, 0, active || hover ? GOLD : WHITE, 0x000000);
        g.m_280168_().m_85849_();
    }
    private void drawPixelBorder(GuiGraphics g) {
        themeBorder(g, left, top, panelW, panelH);
    }
    private void drawHeaderPlate(GuiGraphics g) {
        themeHeader(g, name + " Settlement Menu", left + 14, top + 8, panelW - 28);
    }
    /**
     * The census pages reuse the map frame's left edge and stretch to the panel's right margin,
     * covering the area the map and registration column share on the Map page.
     */
    private int residentsPanelX() { return mapX - 7; }
    private int residentsPanelW() { return left + panelW - 9 - residentsPanelX(); }
    /**
     * The resident list takes the panel width minus 169 pixels; the rest goes to the Resident
     * Details box.
     */
    private int residentListW() { return residentsPanelW() - 169; }
    private int residentTopY() { return top + 72; }
    private int personalTopY() { return top + 229; }
    /**
     * Row origins sit below each section's header and column titles. The click handler uses these
     * same helpers, so rows and hit areas stay aligned.
     */
    private int residentStartY() { return residentTopY() + 67; }
    private int personalStartY() { return personalTopY() + 45; }
    /**
     * Draws text at 0.72 scale, with null or blank input shown as "-". maxWidth is in screen
     * pixels, so it is divided by the factor to compare against unscaled font widths.
     */
    private void tinyText(GuiGraphics g, String value, int x, int y, int color, int maxWidth) {
        String safe = value == null || value.isBlank() ? "-" : value;
        Component component = text(safe);
        float factor = .72f;
        int widthLimit = Math.max(3, (int) (maxWidth / factor));
        if (f_96547_.m_92852_(component) > widthLimit) {
            // Drops one character at a time until the text plus ".." fits. For maxWidth 36 the
            // limit is 50 unscaled pixels; at least one character is always kept.
            while (safe.length() > 1 && f_96547_.m_92852_(text(safe + "..")) > widthLimit)
                safe = safe.substring(0, safe.length() - 1);
            component = text(safe + "..");
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(factor, factor, 1);
        g.m_280614_(f_96547_, component, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }
    /**
     * The label sits in a 53-pixel column, and the value starts 56 pixels to the right with at
     * least 20 pixels of width.
     */
    private void labelValue(GuiGraphics g, String label, String value, int x, int y, int width, int color) {
        tinyText(g, label, x, y, GOLD, 53);
        tinyText(g, value, x + 56, y, color, Math.max(20, width - 56));
    }
    /**
     * Looks through the client level's entities for a CompanionEntity whose UUID string equals
     * entry.id and draws its model as the portrait. It falls back to the entry's initial when the
     * entity is not loaded or the draw fails.
     */
    private void residentAvatar(GuiGraphics g, ResidentEntry entry, int x, int y, int size) {
        themePanel(g, x, y, size, size);
        boolean rendered = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof CompanionEntity companion && entity.m_20148_().toString().equals(entry.id)) {
                // The portrait is clipped 3 pixels inside the frame and scaled to 70% of size. A
                // RuntimeException from it is swallowed so that one bad model cannot abort the
                // whole frame; the initial is drawn instead.
                try { NpcPortrait.render(g, companion, x + 3, y + 3, x + size - 3, y + size - 3, x + size / 2f, y + size / 2f, size * .70f); rendered = true; }
                catch (RuntimeException ignored) {}
                break;
            }
        }
        if (!rendered) {
            // Uses the first letter of the name, upper-cased, or "?" when the name is null or
            // blank.
            String initial = entry.name == null || entry.name.isBlank() ? "?" : entry.name.substring(0, 1).toUpperCase(Locale.ROOT);
            Component symbol = text(initial).m_6881_().m_130938_(style -> style.m_131136_(true));
            TextUtil.drawStringWithBorder(g, f_96547_, symbol, x + (size - f_96547_.m_92852_(symbol)) / 2, y + (size - f_96547_.f_92710_) / 2, GOLD, 0x000000);
        }
        // The border is drawn again after the portrait so that the model cannot cover the frame
        // edges.
        themeBorder(g, x, y, size, size);
    }

    /**
     * Returns the resident whose id matches selectedResidentId. If there is no selection or no
     * match, it falls back to the first resident, and it returns null only when the list is empty.
     */
    private ResidentEntry selectedResident() {
        if (residents.isEmpty()) return null;
        if (selectedResidentId != null)
            for (ResidentEntry entry : residents)
                if (selectedResidentId.equals(entry.id)) return entry;
        return residents.get(0);
    }
    /**
     * Draws three boxes: the scrolling settlement resident list, a details box for the selected
     * resident, and the personal companions list with Transfer buttons. Scroll indices are clamped
     * here each frame before any row is drawn.
     */
    private void renderResidentsPage(GuiGraphics g, int mx, int my) {
        int x = residentsPanelX(), w = residentsPanelW(), listW = residentListW();
        int listX = x + 5, detailsX = x + listW + 10, detailsW = w - listW - 15;
        // For 5 residents with 3 visible rows, residentScroll is held in 0..2; with 2 or fewer
        // residents it is always 0.
        residentScroll = Mth.m_14045_(residentScroll, 0, Math.max(0, residents.size() - RESIDENT_VISIBLE));
        personalScroll = Mth.m_14045_(personalScroll, 0, Math.max(0, eligible.size() - PERSONAL_VISIBLE));

        themePanel(g, x, top + 38, w, panelH - 46);
        themeHeader(g, "Residents", x + 4, top + 42, w - 8);

        themePanel(g, listX, residentTopY(), listW, 150);
        themeHeader(g, "Settlement Residents: " + residents.size(), listX + 4, residentTopY() + 3, listW - 8);
        int listContentX = listX + 9;
        tinyText(g, "NAME", listContentX + 23, residentTopY() + 35, GOLD, 80);
        tinyText(g, "RACE", listContentX + 116, residentTopY() + 35, GOLD, 45);
        tinyText(g, "PERSONALITY", listContentX + 166, residentTopY() + 35, GOLD, 82);
        g.m_280509_(listContentX, residentTopY() + 49, listX + listW - 9, residentTopY() + 50, -12949166);
        for (int i = residentScroll; i < Math.min(residents.size(), residentScroll + RESIDENT_VISIBLE); i++) {
            ResidentEntry entry = residents.get(i); int ry = residentStartY() + (i - residentScroll) * RESIDENT_ROW_H;
            // Row 0 is highlighted when nothing has been chosen yet, matching the fallback in
            // selectedResident.
            boolean selected = entry.id.equals(selectedResidentId) || (selectedResidentId == null && i == 0);
            g.m_280509_(listX + 7, ry, listX + listW - 9, ry + RESIDENT_ROW_H - 2, selected ? -15313861 : -16108252);
            g.m_280509_(listX + 7, ry + RESIDENT_ROW_H - 3, listX + listW - 9, ry + RESIDENT_ROW_H - 2, selected ? -9908829 : -13868471);
            residentAvatar(g, entry, listContentX, ry + 2, 19);
            tinyText(g, entry.name, listContentX + 23, ry + 8, WHITE, 90); tinyText(g, capitalize(entry.race), listContentX + 116, ry + 8, GOLD, 47); tinyText(g, capitalize(entry.personality), listContentX + 166, ry + 8, -10884646, 75);
            // Home and Out sit 87 pixels in from the list's right edge; the click handler uses the
            // same offsets to send homesethere and moveout.
            int bx = listX + listW - 87; button(g, "Home", bx, ry + 2, 37, 19, false, mx, my); button(g, "Out", bx + 39, ry + 2, 34, 19, false, mx, my);
        }
        if (residents.isEmpty()) tinyText(g, "No settlement residents", listContentX + 8, residentStartY() + 8, MUTED, listW - 40);

        themePanel(g, detailsX, residentTopY(), detailsW, 150);
        themeHeader(g, "Resident Details", detailsX + 4, residentTopY() + 3, detailsW - 8);
        ResidentEntry selected = selectedResident();
        if (selected != null) {
            int dy = residentTopY() + 33; residentAvatar(g, selected, detailsX + 10, dy, 32);
            tinyText(g, selected.name, detailsX + 48, dy + 5, GOLD, detailsW - 58);
            tinyText(g, capitalize(selected.race) + " / " + capitalize(selected.characterClass), detailsX + 48, dy + 19, -28236, detailsW - 58);
            labelValue(g, "Race", capitalize(selected.race), detailsX + 11, dy + 40, detailsW - 20, GOLD);
            labelValue(g, "Class", capitalize(selected.characterClass), detailsX + 11, dy + 55, detailsW - 20, -28236);
            labelValue(g, "Personality", capitalize(selected.personality), detailsX + 11, dy + 70, detailsW - 20, -10884646);
            labelValue(g, "Role", capitalize(selected.role), detailsX + 11, dy + 85, detailsW - 20, -9904988);
            // A blank home reads "Unassigned" rather than the "-" that tinyText would show.
            labelValue(g, "Home", selected.home == null || selected.home.isBlank() ? "Unassigned" : selected.home, detailsX + 11, dy + 100, detailsW - 20, WHITE);
        } else tinyText(g, "Select a resident", detailsX + 12, residentTopY() + 49, MUTED, detailsW - 24);

        // This section starts at a fixed personalTopY, and the wheel handler also uses that point
        // to decide which list a scroll event moves.
        int py = personalTopY();
        themePanel(g, listX, py, w - 10, 94);
        themeHeader(g, "Personal Companions", listX + 4, py + 3, w - 18);
        int personalX = listX + 10;
        tinyText(g, "NAME", personalX + 25, py + 30, GOLD, 90); tinyText(g, "RACE", personalX + 142, py + 30, GOLD, 55); tinyText(g, "PERSONALITY", personalX + 202, py + 30, GOLD, 85); tinyText(g, "CLASS", personalX + 302, py + 30, GOLD, 55);
        for (int i = personalScroll; i < Math.min(eligible.size(), personalScroll + PERSONAL_VISIBLE); i++) {
            ResidentEntry entry = eligible.get(i); int ry = personalStartY() + (i - personalScroll) * PERSONAL_ROW_H;
            g.m_280509_(personalX - 3, ry, listX + w - 19, ry + PERSONAL_ROW_H - 2, -16108252);
            g.m_280509_(personalX - 3, ry + PERSONAL_ROW_H - 3, listX + w - 19, ry + PERSONAL_ROW_H - 2, -13868471);
            residentAvatar(g, entry, personalX, ry + 1, 19);
            tinyText(g, entry.name, personalX + 25, ry + 6, WHITE, 112); tinyText(g, capitalize(entry.race), personalX + 142, ry + 6, GOLD, 54); tinyText(g, capitalize(entry.personality), personalX + 202, ry + 6, -10884646, 94); tinyText(g, capitalize(entry.characterClass), personalX + 302, ry + 6, -28236, 60);
            // The Transfer button sits at listX + w - 94. The click handler rebuilds this as listX
            // + residentsPanelW() - 94 to send movein.
            button(g, "Transfer", listX + w - 94, ry + 1, 75, 20, false, mx, my);
        }
        if (eligible.isEmpty()) tinyText(g, "No available personal companions", personalX + 5, personalStartY() + 6, MUTED, w - 38);
    }

    /**
     * Returns the children whose "Family" equals the selected household's Id. As a side effect, it
     * first selects the first household when none is chosen, so render, click and scroll all see
     * the same default.
     */
    private List<CompoundTag> selectedFamilyChildren() {
        List<CompoundTag> result = new ArrayList<>();
        if (selectedFamilyId == null && !familyHouseholds.isEmpty()) selectedFamilyId = familyHouseholds.get(0).m_128461_("Id");
        for (CompoundTag child : familyChildren) if (child.m_128461_("Family").equals(selectedFamilyId)) result.add(child);
        return result;
    }
    private void renderFamiliesPage(GuiGraphics g, int mx, int my) {
        // The Families layout values are recomputed in the click handler, so changes here must be
        // repeated there.
        int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), ph = panelH - 46;
        themePanel(g, px, py, pw, ph);
        themeHeader(g, "Settlement Families", px + 5, py + 5, pw - 10);

        // The two upper boxes share the width after margins. For pw = 300: leftW = 137, rightW =
        // 135, and the right box starts at px + 157.
        int gap = 8, leftW = (pw - 26) / 2, rightX = px + 12 + leftW + gap, rightW = pw - 20 - leftW - gap;
        int upperY = py + 33, upperH = 133;
        themePanel(g, px + 6, upperY, leftW, upperH); themeHeader(g, "Family Households", px + 10, upperY + 4, leftW - 8);
        // Shows at most four household buttons, 23 pixels apart, starting from familyScroll.
        for (int i = familyScroll; i < Math.min(familyScroll + 4, familyHouseholds.size()); i++) {
            CompoundTag f = familyHouseholds.get(i); int yy = upperY + 30 + (i - familyScroll) * 23;
            button(g, shortText(f.m_128461_("Title"), leftW - 14), px + 12, yy, leftW - 12, 21, f.m_128461_("Id").equals(selectedFamilyId), mx, my);
        }
        if (familyHouseholds.isEmpty()) tinyText(g, "No registered families yet", px + 15, upperY + 53, MUTED, leftW - 18);

        themePanel(g, rightX, upperY, rightW, upperH); themeHeader(g, "Selected Family", rightX + 4, upperY + 4, rightW - 8);
        CompoundTag chosen = null;
        // Keeps the last household whose Id matches, then falls back to the first, the same
        // default that selectedFamilyChildren sets.
        for (CompoundTag f : familyHouseholds) if (f.m_128461_("Id").equals(selectedFamilyId)) chosen = f;
        if (chosen == null && !familyHouseholds.isEmpty()) chosen = familyHouseholds.get(0);
        if (chosen != null) {
            tinyText(g, chosen.m_128461_("Title"), rightX + 10, upperY + 31, GOLD, rightW - 20);
            tinyText(g, chosen.m_128461_("Status"), rightX + 10, upperY + 48, WHITE, rightW - 20);
            tinyText(g, "Children: " + chosen.m_128451_("Count"), rightX + 10, upperY + 65, MUTED, rightW - 20);
            tinyText(g, "Home: " + shortText(chosen.m_128461_("Home"), rightW - 56), rightX + 10, upperY + 82, WHITE, rightW - 20);
            tinyText(g, "Select a child below", rightX + 10, upperY + 101, MUTED, rightW - 20);
        }

        // The lower box fills whatever height is left under the upper boxes, less a 7-pixel bottom
        // margin.
        int lowerY = upperY + upperH + 7, lowerH = ph - (lowerY - py) - 7;
        themePanel(g, px + 6, lowerY, pw - 12, lowerH); themeHeader(g, "Child Care & Needs", px + 10, lowerY + 3, pw - 20);
        List<CompoundTag> children = selectedFamilyChildren();
        // Shows three child rows, 29 pixels apart, in a column at least 125 pixels wide; the
        // details area takes the rest of the width.
        int rows = 3, listW = Math.max(125, (pw - 27) / 3), childX = px + 12;
        for (int i = familyChildScroll; i < Math.min(familyChildScroll + rows, children.size()); i++) {
            CompoundTag child = children.get(i); int yy = lowerY + 28 + (i - familyChildScroll) * 29;
            button(g, shortText(child.m_128461_("Name"), listW - 8), childX, yy, listW, 25, child.m_128342_("Id").toString().equals(selectedChildId), mx, my);
        }
        CompoundTag selected = null;
        for (CompoundTag c : children) if (c.m_128342_("Id").toString().equals(selectedChildId)) selected = c;
        // If no child is selected, or the selected id is not in this family, the first child's
        // details are shown.
        if (selected == null && !children.isEmpty()) selected = children.get(0);
        int detailX = childX + listW + 10, detailW = px + pw - detailX - 12;
        if (selected != null) {
            tinyText(g, selected.m_128461_("Name") + " - " + selected.m_128461_("Stage"), detailX, lowerY + 27, GOLD, detailW);
            // Children with NeedsActive get three need bars and care buttons; the others get a
            // single adult line.
            if (selected.m_128471_("NeedsActive")) {
                String[] keys = {"Hunger", "Rest", "Attention"};
                int barW = Math.max(50, detailW - 117);
                for (int i = 0; i < keys.length; i++) {
                    int yy = lowerY + 47 + i * 15; tinyText(g, keys[i], detailX, yy, WHITE, 62);
                    int bx = detailX + 69; g.m_280509_(bx, yy, bx + barW, yy + 8, -16312563);
                    // The bar fill is the need value clamped to 0..100, scaled over the inner
                    // width. For barW 80 and Hunger 50, the fill is 78*50/100 = 39 pixels.
                    g.m_280509_(bx + 1, yy + 1, bx + 1 + (barW - 2) * Mth.m_14045_(selected.m_128451_(keys[i]), 0, 100) / 100, yy + 7, GOLD);
                    tinyText(g, selected.m_128451_(keys[i]) + "%", bx + barW + 4, yy, MUTED, 42);
                }
                // The Feed, Comfort and Rest buttons sit 25 pixels above the lower box's bottom.
                // The click handler recomputes this same position and sends "family care <act>
                // <child id>".
                int bw = Math.max(48, (detailW - 12) / 3), by = lowerY + lowerH - 25;
                button(g, "Feed", detailX, by, bw, 20, false, mx, my);
                button(g, "Comfort", detailX + bw + 5, by, bw, 20, false, mx, my);
                button(g, "Rest", detailX + (bw + 5) * 2, by, bw, 20, false, mx, my);
            } else tinyText(g, "Adult - childhood needs complete", detailX, lowerY + 53, MUTED, detailW);
        } else tinyText(g, "Select a family to view its children", detailX, lowerY + 43, MUTED, detailW);
    }
    /**
     * Shortens value by two characters at a time while it is wider than maxWidth and longer than 3
     * characters, then appends "..." only if something was removed. Null or blank input returns
     * "Unassigned".
     */
    private String shortText(String value, int maxWidth) {
        if (value == null || value.isBlank()) return "Unassigned";
        String out = value;
        while (out.length() > 3 && f_96547_.m_92852_(text(out)) > maxWidth) out = out.substring(0, out.length() - 2);
        return out.equals(value) ? value : out + "...";
    }

    /**
     * With no proposals, it shows help text and a chat command and returns early. Otherwise it
     * draws up to three cards starting at proposalScroll, each with Approve and Decline buttons.
     */
    private void renderProposalsPage(GuiGraphics g, int mx, int my) {
        int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), ph = panelH - 46;
        themePanel(g, px, py, pw, ph);
        themeHeader(g, "Marriage Proposals", px + 5, py + 5, pw - 10);
        if (marriageProposals.isEmpty()) {
            g.m_280653_(f_96547_, text("No pending marriage proposals"), px + pw / 2, py + 68, MUTED);
            g.m_280653_(f_96547_, text("Residents may propose after growing close."), px + pw / 2, py + 90, WHITE);
            g.m_280653_(f_96547_, text("Use /dmzc settlement marry <name1> <name2>"), px + pw / 2, py + 116, GOLD);
            return;
        }
        // proposalScroll is kept at most size minus 3 by the wheel handler, so this count is at
        // least 1 whenever the list is non-empty.
        int visible = Math.min(3, marriageProposals.size() - proposalScroll);
        for (int i = 0; i < visible; i++) {
            CompoundTag proposal = marriageProposals.get(proposalScroll + i);
            // Cards are 85 pixels apart, with buttons 48 pixels below each card's top; the click
            // handler uses the same offsets.
            int yy = py + 35 + i * 85;
            themePanel(g, px + 9, yy, pw - 18, 79);
            themeHeader(g, proposal.m_128461_("First") + " & " + proposal.m_128461_("Second"), px + 15, yy + 3, pw - 30);
            g.m_280653_(f_96547_, text("Awaiting your approval"), px + pw / 2, yy + 29, MUTED);
            int bw = Math.min(125, (pw - 48) / 2), middle = px + pw / 2;
            button(g, "Approve", middle - bw - 7, yy + 48, bw, 23, false, mx, my);
            button(g, "Decline", middle + 7, yy + 48, bw, 23, false, mx, my);
        }
        if (marriageProposals.size() > 3) g.m_280653_(f_96547_, text("Scroll for more proposals"), px + pw / 2, py + ph - 9, MUTED);
    }

    /**
     * All figures are derived from this screen's snapshot lists and the MissionStats tag; nothing
     * is fetched while the page is drawn.
     */
    private void renderStatisticsPage(GuiGraphics g, int mx, int my) {
        int x = residentsPanelX(), w = residentsPanelW(), y = top + 38, h = panelH - 46;
        themePanel(g, x, y, w, h);
        themeHeader(g, "Statistics", x + 4, y + 4, w - 8);
        int gap = 10, columnW = (w - 24 - gap) / 2, leftX = x + 8, rightX = leftX + columnW + gap;
        int sectionY = y + 33, sectionH = 110;
        int assigned = 0, guards = 0;
        for (ResidentEntry resident : residents) {
            String role = resident.role == null ? "" : resident.role.trim();
            // Any role other than blank, "Unassigned" or "Resident" counts as an assigned job,
            // with case ignored. A Guard is therefore counted both as assigned and in guards.
            if (!role.isBlank() && !role.equalsIgnoreCase("Unassigned") && !role.equalsIgnoreCase("Resident")) assigned++;
            if (role.equalsIgnoreCase("Guard")) guards++;
        }
        int homes = 0, beds = 0;
        for (Marker building : buildings) {
            if (building.type.equalsIgnoreCase("house")) homes++;
            // Negative bed counts add nothing to the total.
            beds += Math.max(0, building.beds);
        }
        themePanel(g, leftX, sectionY, columnW, sectionH); themeHeader(g, "Population", leftX + 4, sectionY + 3, columnW - 8);
        statsLine(g, "Settlement Residents", Integer.toString(residents.size()), leftX, sectionY + 37, columnW, GOLD);
        statsLine(g, "Personal Companions", Integer.toString(eligible.size()), leftX, sectionY + 54, columnW, -10884646);
        statsLine(g, "Assigned Jobs", Integer.toString(assigned), leftX, sectionY + 71, columnW, -9904988);
        // Shown as residents minus assigned; for 6 residents with 2 jobs this reads 4.
        statsLine(g, "Unassigned", Integer.toString(residents.size() - assigned), leftX, sectionY + 88, columnW, WHITE);

        themePanel(g, rightX, sectionY, columnW, sectionH); themeHeader(g, "Buildings", rightX + 4, sectionY + 3, columnW - 8);
        statsLine(g, "Registered", Integer.toString(buildings.size()), rightX, sectionY + 37, columnW, GOLD);
        statsLine(g, "Houses", Integer.toString(homes), rightX, sectionY + 54, columnW, -10884646);
        statsLine(g, "Total Beds", Integer.toString(beds), rightX, sectionY + 71, columnW, -9904988);
        statsLine(g, "Guards", Integer.toString(guards), rightX, sectionY + 88, columnW, WHITE);

        int bottomY = sectionY + sectionH + 10, bottomH = 110;
        themePanel(g, leftX, bottomY, columnW, bottomH); themeHeader(g, "Encounter Statistics", leftX + 4, bottomY + 3, columnW - 8);
        statsLine(g, "Total Attacks", Integer.toString(missionStats.m_128451_("TotalAttacks")), leftX, bottomY + 37, columnW, GOLD);
        statsLine(g, "Total Defenses", Integer.toString(missionStats.m_128451_("TotalDefenses")), leftX, bottomY + 54, columnW, -10884646);
        statsLine(g, "Completed", Integer.toString(missionStats.m_128451_("Completed")), leftX, bottomY + 71, columnW, WHITE);
        statsLine(g, "Succeeded", Integer.toString(missionStats.m_128451_("Succeeded")), leftX, bottomY + 88, columnW, -9904988);

        themePanel(g, rightX, bottomY, columnW, bottomH); themeHeader(g, "Rewards", rightX + 4, bottomY + 3, columnW - 8);
        // One unclaimed entry is counted per reward tag in the snapshot, not per item inside it.
        statsLine(g, "Unclaimed Missions", Integer.toString(missionRewards.size()), rightX, bottomY + 37, columnW, GOLD);
        statsLine(g, "Victories", Integer.toString(missionStats.m_128451_("Succeeded")), rightX, bottomY + 54, columnW, -9904988);
        statsLine(g, "Finished Missions", Integer.toString(missionStats.m_128451_("Completed")), rightX, bottomY + 71, columnW, WHITE);
        tinyText(g, "Open Rewards to collect loot", rightX + 12, bottomY + 88, MUTED, columnW - 24);
    }

    /**
     * Mirrors selectedResident: it returns the reward whose Id matches selectedRewardId, otherwise
     * the first reward, and null only when there are no rewards.
     */
    private CompoundTag selectedReward() {
        if (missionRewards.isEmpty()) return null;
        if (selectedRewardId != null) for (CompoundTag entry : missionRewards) if (entry.m_128342_("Id").toString().equals(selectedRewardId)) return entry;
        return missionRewards.get(0);
    }
    /**
     * The two Start Attack buttons sit 137 pixels below the page top in boxes (w - 40) / 2 wide;
     * the click handler repeats these numbers to send "mission outpost" or "mission tower".
     */
    private void renderMissionsPage(GuiGraphics g, int mx, int my) {
        int x = residentsPanelX(), y = top + 38, w = residentsPanelW(), h = panelH - 46;
        themePanel(g, x, y, w, h); themeHeader(g, "Attack Missions", x + 4, y + 4, w - 8);
        int gap = 12, boxWidth = (w - 28 - gap) / 2, lx = x + 8, rx = lx + boxWidth + gap;
        themePanel(g, lx, y + 34, boxWidth, 143); themeHeader(g, "Illager Outpost", lx + 4, y + 37, boxWidth - 8);
        tinyText(g, "Locate a Pillager Outpost and defeat", lx + 12, y + 73, WHITE, boxWidth - 23);
        tinyText(g, "the hostile companions guarding it.", lx + 12, y + 89, MUTED, boxWidth - 23);
        button(g, "Start Attack", lx + 13, y + 137, boxWidth - 26, 24, false, mx, my);
        themePanel(g, rx, y + 34, boxWidth, 143); themeHeader(g, "Red Ribbon Tower", rx + 4, y + 37, boxWidth - 8);
        tinyText(g, "Locate a DMZ Red Ribbon Tower", rx + 12, y + 73, WHITE, boxWidth - 23);
        tinyText(g, "and defeat its enemy defenders.", rx + 12, y + 89, MUTED, boxWidth - 23);
        button(g, "Start Attack", rx + 13, y + 137, boxWidth - 26, 24, false, mx, my);

        int lower = y + 185;
        themePanel(g, x + 8, lower, w - 16, h - 193); themeHeader(g, "Current Mission", x + 12, lower + 3, w - 24);
        String phase = attackMission.m_128461_("Phase");
        if (phase.isBlank()) tinyText(g, "No attack mission in progress", x + 23, lower + 37, MUTED, w - 46);
        else {
            // A Type of exactly "tower" is labelled as the tower mission; every other value is
            // shown as the outpost.
            String missionName = attackMission.m_128461_("Type").equals("tower") ? "Red Ribbon Tower" : "Illager Outpost";
            tinyText(g, missionName + " - " + phase, x + 23, lower + 33, GOLD, w - 46);
            // The destination is stored as a packed long, and only its X and Z are shown.
            if (attackMission.m_128441_("Destination")) {
                BlockPos pos = BlockPos.m_122022_(attackMission.m_128454_("Destination"));
                tinyText(g, "Destination: " + pos.m_123341_() + ", " + pos.m_123343_(), x + 23, lower + 49, WHITE, w - 46);
            }
        }
    }

    /**
     * Layout: an upper pair of boxes for the reward list and the selected reward, and a lower
     * Actions box that stays at least 96 pixels tall. The click handler recomputes these
     * positions.
     */
    private void renderRewardsPage(GuiGraphics g, int mx, int my) {
        int x = residentsPanelX(), y = top + 38, w = residentsPanelW(), h = panelH - 46;
        themePanel(g, x, y, w, h); themeHeader(g, "Rewards", x + 4, y + 4, w - 8);
        int gap = 8, col = (w - 24 - gap) / 2, ax = x + 8, bx = ax + col + gap;
        int upperY = y + 33, upperH = 118, lowerY = upperY + upperH + 8, lowerH = Math.max(96, y + h - lowerY - 7);

        themePanel(g, ax, upperY, col, upperH); themeHeader(g, "Unclaimed Missions", ax + 4, upperY + 3, col - 8);
        int end = Math.min(missionRewards.size(), rewardScroll + 3);
        for (int i = rewardScroll; i < end; i++) {
            CompoundTag entry = missionRewards.get(i); int ry = upperY + 31 + (i - rewardScroll) * 25;
            // selectedReward() returns a list element, so a reference comparison is enough to mark
            // the selected row.
            boolean selected = selectedReward() == entry; g.m_280509_(ax + 8, ry, ax + col - 8, ry + 23, selected ? -15377600 : -16305374);
            tinyText(g, entry.m_128461_("Type") + " Success", ax + 13, ry + 4, selected ? GOLD : WHITE, col - 65);
            tinyText(g, "Ready", ax + col - 48, ry + 4, GOLD, 40);
        }
        if (missionRewards.isEmpty()) tinyText(g, "No unclaimed mission rewards", ax + 12, upperY + 42, MUTED, col - 24);

        themePanel(g, bx, upperY, col, upperH); themeHeader(g, "Selected Reward", bx + 4, upperY + 3, col - 8);
        CompoundTag selected = selectedReward();
        if (selected != null) {
            tinyText(g, "Mission: " + selected.m_128461_("Type"), bx + 12, upperY + 34, GOLD, col - 22);
            ListTag stacks = selected.m_128437_("Items", 10);
            // At most four item lines fit in the box; any extra items are summed into the "+ N
            // more" line.
            int available = Math.min(stacks.size(), 4);
            for (int i = 0; i < available; i++) {
                ItemStack stack = ItemStack.m_41712_(stacks.m_128728_(i));
                // Two specific item types get their own text colours; every other stack is white.
                tinyText(g, stack.m_41613_() + "x " + stack.m_41786_().getString(), bx + 12, upperY + 49 + i * 15, stack.m_150930_(Items.f_42415_) ? -10884646 : stack.m_150930_(Items.f_42616_) ? -9904988 : WHITE, col - 22);
            }
            if (stacks.size() > 4) tinyText(g, "+ " + (stacks.size() - 4) + " more items", bx + 12, upperY + 107, MUTED, col - 22);
        } else tinyText(g, "Select a completed mission", bx + 12, upperY + 42, MUTED, col - 22);

        int actionsX = ax, actionsW = col * 2 + gap;
        themePanel(g, actionsX, lowerY, actionsW, lowerH);
        themeHeader(g, "Actions", actionsX + 4, lowerY + 3, actionsW - 8);
        // The buttons are centred vertically. For lowerH 96, buttonY is lowerY + (96 - 1) / 2 =
        // lowerY + 47.
        int buttonGap = 11, buttonW = (actionsW - 44 - buttonGap * 2) / 3, buttonY = lowerY + (lowerH - 24 + 23) / 2;
        int firstX = actionsX + (actionsW - (buttonW * 3 + buttonGap * 2)) / 2;
        // The Claim button looks active whenever a reward exists, because selectedReward falls
        // back to the first reward.
        button(g, "Claim", firstX, buttonY, buttonW, 24, selected != null, mx, my);
        button(g, "Claim All", firstX + buttonW + buttonGap, buttonY, buttonW, 24, false, mx, my);
        button(g, "Refresh", firstX + (buttonW + buttonGap) * 2, buttonY, buttonW, 24, false, mx, my);
    }
    /**
     * The label is left-aligned with 65 pixels reserved at the right, and the value sits 39 pixels
     * from the right edge.
     */
    private void statsLine(GuiGraphics g, String label, String value, int x, int y, int width, int color) {
        tinyText(g, label, x + 12, y, WHITE, width - 65); tinyText(g, value, x + width - 39, y, color, 27);
    }
    // Terrain from vanilla heightmaps, shaded by colour and local slope, cached per column.
    private void drawTerrain(GuiGraphics g, int cx, int cy) {
        // Draws nothing unless the client's current dimension id equals the settlement's, because
        // heightmaps from another dimension would be meaningless here.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(settlementDimension)) return;
        // Sample spacing in screen pixels: 4 while dragging to keep panning cheap, 1 when zoomed
        // to 2x or more, and 2 otherwise.
        int step = dragging ? 4 : scale >= 2.0D ? 1 : 2;
        for (int py = mapY; py < mapY + mapH; py += step) for (int px = mapX; px < mapX + mapW; px += step) {
            // Screen-to-world uses the sample's centre: wx = centerX + floor((px + step/2 - cx) /
            // scale). With step 2, scale 1 and px = cx + 5, wx = centerX + 6.
            int wx = centerX + (int) Math.floor((px + step * .5D - cx) / scale), wz = centerZ + (int) Math.floor((py + step * .5D - cy) / scale);
            long key = BlockPos.m_121882_(wx, 0, wz); Integer cached = terrainCache.get(key);
            // A cached column is drawn at once; fills are clipped to the map edge so the last
            // partial sample does not spill over.
            if (cached != null) { g.m_280509_(px, py, Math.min(mapX + mapW, px + step), Math.min(mapY + mapH, py + step), cached); continue; }
            // Columns in unloaded chunks are left blank and not cached, so they are sampled again
            // once loaded.
            BlockPos probe = new BlockPos(wx, 64, wz); if (!mc.f_91073_.m_46805_(probe)) continue;
            // The surface heightmap gives the first position above the top block, so the block
            // below it supplies the colour.
            BlockPos surface = mc.f_91073_.m_5452_(Heightmap.Types.WORLD_SURFACE, probe).m_7495_();
            // A map colour of 0 is replaced by a fixed fallback colour so those columns are not
            // drawn black.
            BlockState state = mc.f_91073_.m_8055_(surface); int rgb = state.m_284242_(mc.f_91073_, surface).f_283871_; if (rgb == 0) rgb = 3163192;
            int westY = mc.f_91073_.m_5452_(Heightmap.Types.WORLD_SURFACE, probe.m_122024_()).m_123342_();
            int northY = mc.f_91073_.m_5452_(Heightmap.Types.WORLD_SURFACE, probe.m_122012_()).m_123342_();
            // Slope is this column's height minus the average of its west and north neighbours. An
            // elevation of 2 gives brightness 0.94 + 0.13 = 1.07; -5 gives 0.615, which is clamped
            // up to 0.66.
            int elevation = surface.m_123342_() - (westY + northY) / 2;
            float brightness = Mth.m_14036_(0.94f + elevation * 0.065f, 0.66f, 1.16f);
            int red = Mth.m_14045_((int) (((rgb >> 16) & 255) * brightness), 0, 255), green = Mth.m_14045_((int) (((rgb >> 8) & 255) * brightness), 0, 255), blue = Mth.m_14045_((int) ((rgb & 255) * brightness), 0, 255);
            // When the cache passes 90000 columns it is emptied completely before storing, so
            // memory stays bounded at the cost of resampling.
            int color = 0xFF000000 | red << 16 | green << 8 | blue; if (terrainCache.size() > 90000) terrainCache.clear(); terrainCache.put(key, color);
            g.m_280509_(px, py, Math.min(mapX + mapW, px + step), Math.min(mapY + mapH, py + step), color);
        }
    }
    /**
     * Only the first letter is upper-cased and the rest is kept as is; null or blank gives
     * "Unassigned".
     */
    private String capitalize(String value) {
        if (value == null || value.isBlank()) return "Unassigned";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
    /**
     * Known types give their TYPES name, with indices 4 and 5 lengthened. Unknown non-empty types
     * are capitalised, and an empty type reads "Building".
     */
    private String displayName(String type) {
        int id = index(type);
        if (id >= 0) return id == 4 ? "Training Grounds" : id == 5 ? "Fishing Area" : TYPES[id];
        if (type.equalsIgnoreCase("pen")) return "Animal Pen";
        return type.isEmpty() ? "Building" : type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
    }
    /**
     * Lists the names of residents whose home "x, y, z" falls inside this house's inclusive X/Z
     * bounds, with height ignored. For example, "12, 64, -3" matches a house spanning X 10..15 and
     * Z -5..0. Non-house markers, malformed homes and non-numeric parts give no match.
     */
    private List<String> residentsOf(Marker building) {
        List<String> result = new ArrayList<>();
        if (!"house".equalsIgnoreCase(building.type)) return result;
        for (ResidentEntry resident : residents) {
            if (resident.home == null || resident.home.isBlank()) continue;
            String[] parts = resident.home.split(",\\s*");
            if (parts.length != 3) continue;
            try {
                int x = Integer.parseInt(parts[0].trim()); int z = Integer.parseInt(parts[2].trim());
                if (x >= building.minX && x <= building.maxX && z >= building.minZ && z <= building.maxZ) result.add(resident.name);
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }
    private void drawHouseDetails(GuiGraphics g, Marker building, int mouseX, int mouseY) {
        List<String> names = residentsOf(building);
        // The 123-pixel panel is offset from the anchor point and clamped inside the map. Its
        // height grows by 11 pixels per listed name.
        int x = Mth.m_14045_(mouseX + 11, mapX + 3, mapX + mapW - 126), y = Mth.m_14045_(mouseY + 7, mapY + 3, mapY + mapH - 28 - names.size() * 11);
        int height = 29 + names.size() * 11;
        g.m_280509_(x, y, x + 123, y + height, -183949797); g.m_280509_(x, y, x + 123, y + 1, GOLD);
        g.m_280614_(f_96547_, text("House / Beds: " + building.beds), x + 5, y + 4, GOLD, false);
        g.m_280614_(f_96547_, text("Residents: " + names.size()), x + 5, y + 15, WHITE, false);
        for (int i = 0; i < names.size(); i++) g.m_280614_(f_96547_, text(names.get(i)), x + 7, y + 27 + i * 11, WHITE, false);
    }
    /**
     * Outlines each building's footprint in one-pixel gold lines, clamped to the map rectangle.
     * Buildings entirely off the map collapse to zero size and are skipped.
     */
    private void drawBuildingBoundaries(GuiGraphics g, int cx, int cy) {
        for (Marker b : buildings) {
            // max + 1 makes the outline cover the whole last block. At scale 2, a building
            // spanning X centerX..centerX+3 runs from cx to cx + 8.
            int x1 = cx + (int) Math.round((b.minX - centerX) * scale), x2 = cx + (int) Math.round((b.maxX + 1 - centerX) * scale);
            int y1 = cy + (int) Math.round((b.minZ - centerZ) * scale), y2 = cy + (int) Math.round((b.maxZ + 1 - centerZ) * scale);
            x1 = Mth.m_14045_(x1, mapX, mapX + mapW); x2 = Mth.m_14045_(x2, mapX, mapX + mapW); y1 = Mth.m_14045_(y1, mapY, mapY + mapH); y2 = Mth.m_14045_(y2, mapY, mapY + mapH);
            if (x2 <= x1 || y2 <= y1) continue;
            int c = GOLD; g.m_280509_(x1, y1, x2, Math.min(y2, y1 + 1), c); g.m_280509_(x1, Math.max(y1, y2 - 1), x2, y2, c); g.m_280509_(x1, y1, Math.min(x2, x1 + 1), y2, c); g.m_280509_(Math.max(x1, x2 - 1), y1, x2, y2, c);
        }
    }
    /**
     * For each resident with a valid UUID, finds the loaded entity with that UUID and draws a dot
     * at its live position. Residents that are unloaded or off the map are simply left out.
     */
    private void drawLiveResidents(GuiGraphics g, int cx, int cy) {
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return;
        for (ResidentEntry resident : residents) {
            UUID id; try { id = UUID.fromString(resident.id); } catch (IllegalArgumentException exception) { continue; }
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!entity.m_20148_().equals(id)) continue;
                int x = cx + (int) Math.round((entity.m_20185_() - centerX) * scale); int y = cy + (int) Math.round((entity.m_20189_() - centerZ) * scale);
                // An off-map entity ends the search for this resident, since UUIDs match at most
                // one entity.
                if (!in(x, y, mapX, mapY, mapW, mapH)) break;
                boolean selected = id.equals(SettlementResidentLocator.getSelected());
                // The resident chosen in SettlementResidentLocator gets a larger dark backing
                // square and a gold label.
                int color = selected ? -171 : -16714284; g.m_280509_(x - (selected ? 5 : 3), y - (selected ? 5 : 3), x + (selected ? 6 : 4), y + (selected ? 6 : 4), -15849955); g.m_280509_(x - 2, y - 2, x + 3, y + 3, color);
                // The name is drawn only when it fits before the map's right edge.
                if (x + 6 + f_96547_.m_92852_(text(resident.name)) < mapX + mapW) g.m_280614_(f_96547_, text(resident.name), x + 6, y - 4, selected ? GOLD : WHITE, true);
                break;
            }
        }
    }
    /**
     * Left edge of the registration column's buttons.
     */
    private int rightX() { return left + panelW - actionW - 9; }
    /**
     * Menu buttons sit 25 pixels apart, starting 69 pixels below the panel top.
     */
    private int pageY(int i) { return top + 69 + i * 25; }
    /**
     * Number of type rows that fit in the register list, at least 2 and at most 9. panelH 216
     * gives 2, and panelH 340 gives (340 - 193) / 21 = 7.
     */
    private int visible() { return Math.max(2, Math.min(TYPES.length, (panelH - 193) / 21)); }
    /**
     * Case-insensitive lookup into TYPES; it returns -1 for unknown types, which the callers treat
     * as generic.
     */
    private int index(String type) { for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equalsIgnoreCase(type)) return i; return -1; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        m_280273_(g);
        // Two overlapping translucent fills give the main panel 7-pixel notched corners before its
        // border is drawn.
        int corner = 7; g.m_280509_(left + corner, top, left + panelW - corner, top + panelH, -301524462); g.m_280509_(left, top + corner, left + panelW, top + panelH - corner, -301524462); drawPixelBorder(g);
        drawHeaderPlate(g);
        themePanel(g, left + 6, top + 38, navW + 5, panelH - 46);
        themeHeader(g, "Menu", left + 10, top + 42, navW - 3);
        for (int i = 0; i < PAGES.length; i++) button(g, PAGES[i], left + 12, pageY(i), navW - 7, 23, page.equals(PAGES[i]), mx, my);
        // Each census page draws over the centre and right areas and returns early, so the map
        // panel and registration column are not drawn underneath it. super.m_88315_ is still
        // called so any added widgets render.
        if (page.equals("Residents")) { renderResidentsPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        if (page.equals("Families")) { renderFamiliesPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        if (page.equals("Statistics")) { renderStatisticsPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        if (page.equals("Missions")) { renderMissionsPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        if (page.equals("Proposals")) { renderProposalsPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        if (page.equals("Rewards")) { renderRewardsPage(g, mx, my); super.m_88315_(g, mx, my, partialTick); return; }
        themePanel(g, mapX - 7, mapY - 34, mapW + 14, mapH + 61);
        themeHeader(g, page.equals("Map") ? "Settlement Map" : page, mapX - 3, mapY - 30, mapW + 6);
        g.m_280509_(mapX, mapY, mapX + mapW, mapY + mapH, -14534355);
        if (page.equals("Map")) {
            // The settlement centre is drawn at the map's middle plus the pan offset; all map
            // drawing and hit tests use this same cx/cy.
            int cx = mapX + mapW / 2 + (int) offsetX, cy = mapY + mapH / 2 + (int) offsetY;
            // Terrain, outlines, markers and resident dots are clipped to the map rectangle until
            // the matching call below ends the clip.
            g.m_280588_(mapX, mapY, mapX + mapW, mapY + mapH);
            drawTerrain(g, cx, cy);
            drawBuildingBoundaries(g, cx, cy);
            g.m_280509_(cx - 3, cy - 3, cx + 4, cy + 4, GOLD);
            for (Marker marker : buildings) {
                int x = cx + (int) Math.round((marker.x - centerX) * scale), y = cy + (int) Math.round((marker.z - centerZ) * scale);
                // Known types take a 16x16 cell from a 64x48 atlas arranged four per row; id 5
                // reads u 16, v 16. Pens get hand-drawn squares instead, and unknown types get a
                // coloured "?" box.
                int id = index(marker.type);
                int color = id == 0 ? -10175750 : id == 1 ? -739498 : id == 3 ? -8659584 : id == 4 ? GOLD : -5906237;
                if (marker.type.equalsIgnoreCase("pen")) {
                    g.m_280509_(x - 8, y - 8, x + 9, y + 9, -9021901);
                    g.m_280509_(x - 6, y - 6, x + 7, y + 7, -4879021);
                    g.m_280653_(f_96547_, Component.m_237113_("C"), x, y - 4, -15258601);
                } else if (id >= 0) g.m_280163_(ICON_ATLAS, x - 8, y - 8, id % 4 * 16, id / 4 * 16, 16, 16, 64, 48);
                else { g.m_280509_(x - 5, y - 5, x + 6, y + 6, color); g.m_280653_(f_96547_, text("?"), x, y - 4, -15721708); }
            }
            drawLiveResidents(g, cx, cy);
            // When the player is in another dimension, the terrain and dots are missing, so the
            // settlement's dimension is named instead.
            if (Minecraft.m_91087_().f_91073_ != null && !Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString().equals(settlementDimension))
                g.m_280653_(f_96547_, text("Settlement located in " + settlementDimension), mapX + mapW / 2, mapY + 9, GOLD);
            g.m_280618_();
            // Tooltips are rendered only once, outside the clipped map area.
            for (Marker marker : buildings) {
                // Hover tooltips use the same 8-pixel radius as the click handler's house
                // selection, and they appear only while the cursor is inside the map.
                int x = cx + (int) Math.round((marker.x - centerX) * scale), y = cy + (int) Math.round((marker.z - centerZ) * scale);
                if (in(mx, my, mapX, mapY, mapW, mapH) && Math.abs(mx - x) < 8 && Math.abs(my - y) < 8) {
                    if ("house".equalsIgnoreCase(marker.type)) drawHouseDetails(g, marker, mx, my);
                    else g.m_280557_(f_96547_, text(displayName(marker.type) + " / Beds: " + marker.beds), mx, my);
                }
            }
            // A house chosen by clicking stays pinned at the map's top-left corner until it is
            // clicked again.
            if (selectedHouse != null) drawHouseDetails(g, selectedHouse, mapX + 7, mapY + 8);
        } else if (page.equals("Buildings")) {
            g.m_280653_(f_96547_, text("Registered Buildings: " + buildings.size()).m_6881_().m_130938_(style -> style.m_131136_(true)), mapX + mapW / 2, mapY + 10, GOLD);
            // Number of building rows that fit, always at least 1; mapH 103 gives 1 row.
            int capacity = Math.max(1, (mapH - 80) / 22);
            for (int i = buildingScroll; i < Math.min(buildings.size(), buildingScroll + capacity); i++) {
                Marker entry = buildings.get(i); int rowY = mapY + 33 + (i - buildingScroll) * 22;
                // Rows are 22 pixels apart, starting 33 pixels below the map top; the click
                // handler and wheel handler use the same spacing and capacity.
                g.m_280509_(mapX + 6, rowY, mapX + mapW - 6, rowY + 19, i == selectedBuilding ? -13542071 : -15256279);
                tinyText(g, displayName(entry.type) + "  /  " + entry.x + ", " + entry.z + (entry.type.equalsIgnoreCase("house") ? "  /  Beds: " + entry.beds : ""), mapX + 11, rowY + 6, WHITE, mapW - 30);
            }
            // The Remove Building button is shown only while selectedBuilding points inside the
            // list.
            if (selectedBuilding >= 0 && selectedBuilding < buildings.size()) {
                Marker chosen = buildings.get(selectedBuilding); g.m_280653_(f_96547_, text(displayName(chosen.type) + " selected"), mapX + mapW / 2, mapY + mapH - 42, GOLD);
                button(g, "Remove Building", mapX + (mapW - 138) / 2, mapY + mapH - 26, 138, 19, false, mx, my);
            }
        } else g.m_280653_(f_96547_, text(page + " management"), mapX + mapW / 2, mapY + mapH / 2, GOLD);
        if (page.equals("Map")) {
            g.m_280614_(f_96547_, text("Drag map / Scroll zoom"), mapX + 5, mapY + mapH + 11, MUTED, false);
            // The navigate button is at most 114 pixels wide and never wider than a third of the
            // map; its label and active state follow SettlementNavigationHud's current selection.
            int navWidth = Math.min(114, mapW / 3);
            button(g, SettlementNavigationHud.isSettlementSelected() ? "Stop Navigation" : "Navigate",
                    mapX + mapW - navWidth - 2, mapY + mapH + 4, navWidth, 22,
                    SettlementNavigationHud.isSettlementSelected(), mx, my);
        } else g.m_280653_(f_96547_, text(page.equals("Buildings") ? "Select a building to manage it" : "Scroll to browse"), mapX + mapW / 2, mapY + mapH + 10, MUTED);
        // The registration column appears on the Map and Buildings pages and any other non-census
        // page.
        int rx = rightX(); themePanel(g, rx - 6, top + 38, actionW + 12, panelH - 46);
        themeHeader(g, "Register Building", rx - 2, top + 42, actionW + 4);
        button(g, manual ? "Manual Mode" : "Auto Scan", rx, top + 71, actionW, 22, manual, mx, my);
        g.m_280653_(f_96547_, text(manual ? "Select two corners" : "Stand inside a room"), rx + actionW / 2, top + 98, MUTED);
        // In Auto Scan mode, types from index 3 on are prefixed "* " to mark them as manual-only;
        // clicking them there sends nothing.
        for (int i = 0; i < Math.min(visible(), TYPES.length - scroll); i++) { int id = i + scroll; button(g, (!manual && id >= 3 ? "* " : "") + TYPES[id], rx, top + 116 + i * 21, actionW, 20, false, mx, my); }
        g.m_280653_(f_96547_, text("* Manual only / Scroll list"), rx + actionW / 2, top + panelH - 66, MUTED);
        button(g, "Refresh", rx, top + panelH - 44, actionW, 25, false, mx, my);
        super.m_88315_(g, mx, my, partialTick);
    }
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (button == 0) {
            // Switching page also updates the static lastPage so the choice survives reopening the
            // menu.
            for (int i = 0; i < PAGES.length; i++) if (in(x, y, left + 12, pageY(i), navW - 7, 23)) { page = PAGES[i]; lastPage = page; return true; }
            // Every click inside the map area on the Buildings page is consumed, even on empty
            // space, so it never starts a drag there.
            if (page.equals("Buildings") && in(x, y, mapX, mapY, mapW, mapH)) {
                // Remove Building is checked before the rows so that a click on the button is
                // never taken as a row selection.
                if (selectedBuilding >= 0 && selectedBuilding < buildings.size() && in(x, y, mapX + (mapW - 138) / 2, mapY + mapH - 26, 138, 19)) { SettlementNetwork.sendAction("removebuilding " + buildings.get(selectedBuilding).id); return true; }
                int capacity = Math.max(1, (mapH - 80) / 22);
                for (int i = buildingScroll; i < Math.min(buildings.size(), buildingScroll + capacity); i++) if (in(x, y, mapX + 6, mapY + 33 + (i - buildingScroll) * 22, mapW - 12, 19)) { selectedBuilding = i; return true; }
                return true;
            }
            if (page.equals("Families")) {
                int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), ph = panelH - 46;
                int gap = 8, leftW = (pw - 26) / 2, upperY = py + 33, upperH = 133, lowerY = upperY + upperH + 7;
                // Choosing a household resets the child scroll and selection, so the lower box
                // starts at that family's first child.
                for (int i = familyScroll; i < Math.min(familyScroll + 4, familyHouseholds.size()); i++) if (in(x, y, px + 12, upperY + 30 + (i - familyScroll) * 23, leftW - 12, 21)) { selectedFamilyId = familyHouseholds.get(i).m_128461_("Id"); familyChildScroll = 0; selectedChildId = null; return true; }
                List<CompoundTag> children = selectedFamilyChildren();
                int listW = Math.max(125, (pw - 27) / 3), childX = px + 12;
                for (int i = familyChildScroll; i < Math.min(familyChildScroll + 3, children.size()); i++) if (in(x, y, childX, lowerY + 28 + (i - familyChildScroll) * 29, listW, 25)) { selectedChildId = children.get(i).m_128342_("Id").toString(); return true; }
                CompoundTag selected = null;
                for (CompoundTag c : children) if (c.m_128342_("Id").toString().equals(selectedChildId)) selected = c;
                if (selected == null && !children.isEmpty()) selected = children.get(0);
                // Only children with NeedsActive have care buttons. The action word is taken from
                // acts by button index and sent with the child's UUID.
                if (selected != null && selected.m_128471_("NeedsActive")) { int detailX = childX + listW + 10, detailW = px + pw - detailX - 12, bw = Math.max(48, (detailW - 12) / 3), by = lowerY + (ph - (lowerY - py) - 7) - 25; String[] acts = {"feed", "comfort", "rest"}; for (int i = 0; i < 3; i++) if (in(x, y, detailX + (bw + 5) * i, by, bw, 20)) { SettlementNetwork.sendAction("family care " + acts[i] + " " + selected.m_128342_("Id").toString()); return true; } }
                return true;
            }
            if (page.equals("Missions")) {
                // boxW = (pw - 40) / 2 equals the render's (w - 28 - 12) / 2, so these hit areas
                // line up with the Start Attack buttons.
                int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), boxW = (pw - 40) / 2, lx = px + 8, rx = lx + boxW + 12;
                if (in(x, y, lx + 13, py + 137, boxW - 26, 24)) { SettlementNetwork.sendAction("mission outpost"); return true; }
                if (in(x, y, rx + 13, py + 137, boxW - 26, 24)) { SettlementNetwork.sendAction("mission tower"); return true; }
                return true;
            }
            if (page.equals("Proposals")) {
                int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), bw = Math.min(125, (pw - 48) / 2), middle = px + pw / 2;
                for (int i = 0; i < Math.min(3, marriageProposals.size() - proposalScroll); i++) {
                    CompoundTag proposal = marriageProposals.get(proposalScroll + i);
                    int yy = py + 35 + i * 85 + 48;
                    // The proposal's "Id" UUID is appended in its string form to the approve or
                    // decline command.
                    if (in(x, y, middle - bw - 7, yy, bw, 23)) { SettlementNetwork.sendAction("marriage approve " + proposal.m_128342_("Id")); return true; }
                    if (in(x, y, middle + 7, yy, bw, 23)) { SettlementNetwork.sendAction("marriage decline " + proposal.m_128342_("Id")); return true; }
                }
                return true;
            }
            if (page.equals("Statistics")) return true;
            if (page.equals("Rewards")) {
                // upperY + 126 equals the render's upperY + 118 + 8, so lowerY, lowerH and the
                // button row match the Rewards page layout.
                int px = residentsPanelX(), py = top + 38, pw = residentsPanelW(), gap = 8, col = (pw - 24 - gap) / 2, ax = px + 8, bx = ax + col + gap, upperY = py + 33, lowerY = upperY + 126, lowerH = Math.max(96, py + panelH - 46 - lowerY - 7);
                // The outer 75-pixel check covers the three 25-pixel reward rows before each row
                // is tested.
                if (in(x, y, ax, upperY + 31, col, 75)) for (int i = rewardScroll; i < Math.min(missionRewards.size(), rewardScroll + 3); i++) if (in(x, y, ax + 8, upperY + 31 + (i - rewardScroll) * 25, col - 16, 23)) { selectedRewardId = missionRewards.get(i).m_128342_("Id").toString(); return true; }
                int actionsW = col * 2 + gap, buttonGap = 11, buttonW = (actionsW - 44 - buttonGap * 2) / 3, buttonY = lowerY + (lowerH - 24 + 23) / 2, firstX = ax + (actionsW - (buttonW * 3 + buttonGap * 2)) / 2;
                // Claim sends the selected reward, or the first reward when none was chosen; with
                // no rewards it only consumes the click.
                if (in(x, y, firstX, buttonY, buttonW, 24)) { CompoundTag selected = selectedReward(); if (selected != null) SettlementNetwork.sendAction("rewards claim " + selected.m_128342_("Id")); return true; }
                if (in(x, y, firstX + buttonW + buttonGap, buttonY, buttonW, 24)) { SettlementNetwork.sendAction("rewards claimall"); return true; }
                // The Rewards page Refresh button sends the same "open" command as the
                // registration column's Refresh button.
                if (in(x, y, firstX + (buttonW + buttonGap) * 2, buttonY, buttonW, 24)) { SettlementNetwork.sendAction("open"); return true; }
                return true;
            }
            if (page.equals("Residents")) {
                int listX = residentsPanelX() + 5, listW = residentListW();
                // Home and Out are checked before the row, and the row's hit width stops 90 pixels
                // short of the right edge, so button clicks never change the selection. Selecting
                // a row also selects that resident in SettlementResidentLocator for map
                // highlighting.
                for (int i = residentScroll; i < Math.min(residents.size(), residentScroll + RESIDENT_VISIBLE); i++) { int ry = residentStartY() + (i - residentScroll) * RESIDENT_ROW_H, bx = listX + listW - 87; ResidentEntry entry = residents.get(i); if (in(x, y, bx, ry + 2, 37, 19)) { SettlementNetwork.sendAction("homesethere " + entry.id); return true; } if (in(x, y, bx + 39, ry + 2, 34, 19)) { SettlementNetwork.sendAction("moveout " + entry.id); return true; } if (in(x, y, listX + 7, ry, listW - 90, RESIDENT_ROW_H - 2)) { selectedResidentId = entry.id; SettlementResidentLocator.select(entry.id); return true; } }
                for (int i = personalScroll; i < Math.min(eligible.size(), personalScroll + PERSONAL_VISIBLE); i++) { int ry = personalStartY() + (i - personalScroll) * PERSONAL_ROW_H; if (in(x, y, listX + residentsPanelW() - 94, ry + 1, 75, 20)) { SettlementNetwork.sendAction("movein " + eligible.get(i).id); return true; } }
                return true;
            }
            if (page.equals("Map")) {
                int navWidth = Math.min(114, mapW / 3);
                if (in(x, y, mapX + mapW - navWidth - 2, mapY + mapH + 4, navWidth, 22)) {
                    SettlementNavigationHud.toggleSettlement(name, settlementDimension, centerX, centerZ);
                    return true;
                }
                // Clicking within 6 pixels of a live resident's dot toggles navigation to that
                // companion at its current block X/Z. This only works in the settlement's
                // dimension, where the dots are drawn.
                if (in(x, y, mapX, mapY, mapW, mapH) && Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString().equals(settlementDimension)) {
                    int cx = mapX + mapW / 2 + (int) offsetX, cy = mapY + mapH / 2 + (int) offsetY;
                    for (ResidentEntry resident : residents) {
                        UUID id; try { id = UUID.fromString(resident.id); } catch (IllegalArgumentException exception) { continue; }
                        for (Entity entity : Minecraft.m_91087_().f_91073_.m_104735_()) {
                            if (!entity.m_20148_().equals(id)) continue;
                            int dotX = cx + (int) Math.round((entity.m_20185_() - centerX) * scale);
                            int dotY = cy + (int) Math.round((entity.m_20189_() - centerZ) * scale);
                            if (Math.abs(x - dotX) <= 6 && Math.abs(y - dotY) <= 6) {
                                SettlementNavigationHud.toggleCompanion(id, resident.name,
                                        settlementDimension, entity.m_20183_().m_123341_(),
                                        entity.m_20183_().m_123343_());
                                return true;
                            }
                        }
                    }
                }
            }
            if ((page.equals("Map") || page.equals("Buildings")) && in(x, y, mapX, mapY, mapW, mapH)) {
                int cx = mapX + mapW / 2 + (int) offsetX, cy = mapY + mapH / 2 + (int) offsetY;
                // Clicking within 8 pixels of a house marker pins it, and clicking the same house
                // again unpins it.
                for (Marker marker : buildings) if ("house".equalsIgnoreCase(marker.type)) { int ix = cx + (int) Math.round((marker.x - centerX) * scale), iy = cy + (int) Math.round((marker.z - centerZ) * scale); if (Math.abs(x - ix) <= 8 && Math.abs(y - iy) <= 8) { selectedHouse = selectedHouse == marker ? null : marker; return true; } }
            }
            int rx = rightX();
            // The mode toggle changes only client state; nothing is sent until a type button is
            // pressed.
            if (in(x, y, rx, top + 71, actionW, 22)) { manual = !manual; return true; }
            if (in(x, y, rx, top + panelH - 44, actionW, 25)) { SettlementNetwork.sendAction("open"); return true; }
            // Sends "register" with the lower-cased type name, adding "manual " in Manual Mode.
            // Auto Scan accepts only the first three types, and any visible row click is consumed
            // either way.
            for (int i = 0; i < Math.min(visible(), TYPES.length - scroll); i++) if (in(x, y, rx, top + 116 + i * 21, actionW, 20)) { int id = i + scroll; if (manual || id < 3) SettlementNetwork.sendAction("register " + (manual ? "manual " : "") + TYPES[id].toLowerCase(Locale.ROOT)); return true; }
            // A left click anywhere else inside the map starts a pan drag.
            if (in(x, y, mapX, mapY, mapW, mapH)) { dragging = true; return true; }
        }
        return super.m_6375_(x, y, button);
    }
    /**
     * While a map drag is active, each left-button drag delta is added straight to the pan offset,
     * so markers follow the cursor one to one.
     */
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { if (dragging && button == 0) { offsetX += dx; offsetY += dy; return true; } return super.m_7979_(x, y, button, dx, dy); }
    /**
     * Any button release ends dragging, so terrain sampling returns to its finer step on the next
     * frame.
     */
    @Override public boolean m_6348_(double x, double y, int button) { dragging = false; return super.m_6348_(x, y, button); }
    /**
     * First visible reward row, kept in 0..size-3 by the wheel handler.
     */
    private int rewardScroll;
    /**
     * Stores the reward's "Id" as a UUID string and is compared against each reward in
     * selectedReward.
     */
    private String selectedRewardId;
    private int residentScroll;
    /**
     * Row heights and visible row counts for the two resident lists, shared by the render, click
     * and wheel handlers.
     */
    private static final int RESIDENT_ROW_H = 25;
    private static final int PERSONAL_ROW_H = 23;
    private static final int RESIDENT_VISIBLE = 3;
    private static final int PERSONAL_VISIBLE = 2;
    private int personalScroll;
    /**
     * UUID string of the resident chosen in the list; null means the first resident is shown by
     * default.
     */
    private String selectedResidentId;
    private int buildingScroll;
    /**
     * Index into buildings for the Buildings page; -1 means nothing is selected.
     */
    private int selectedBuilding = -1;
    /**
     * House pinned on the map by clicking, or null; it is drawn at the map's top-left corner every
     * frame.
     */
    private Marker selectedHouse;
    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (page.equals("Statistics")) return true;
        if (page.equals("Families")) {
            // On the Families page, the left half above top + 210 scrolls households four at a
            // time; anywhere else on the page scrolls the selected family's children three at a
            // time.
            if (x < residentsPanelX() + residentsPanelW() / 2 && y < top + 210) familyScroll = Mth.m_14045_(familyScroll - (int) Math.signum(delta), 0, Math.max(0, familyHouseholds.size() - 4));
            else familyChildScroll = Mth.m_14045_(familyChildScroll - (int) Math.signum(delta), 0, Math.max(0, selectedFamilyChildren().size() - 3));
            return true;
        }
        if (page.equals("Proposals")) { proposalScroll = Mth.m_14045_(proposalScroll - (int) Math.signum(delta), 0, Math.max(0, marriageProposals.size() - 3)); return true; }
        if (page.equals("Rewards")) { if (in(x, y, residentsPanelX(), top + 70, residentsPanelW(), 120)) rewardScroll = Mth.m_14045_(rewardScroll - (int) Math.signum(delta), 0, Math.max(0, missionRewards.size() - 3)); return true; }
        if (page.equals("Buildings") && in(x, y, mapX, mapY, mapW, mapH)) { buildingScroll = Mth.m_14045_(buildingScroll - (int) Math.signum(delta), 0, Math.max(0, buildings.size() - Math.max(1, (mapH - 80) / 22))); return true; }
        // On the Residents page, the wheel moves the personal list when the pointer is at or below
        // personalTopY, and the resident list otherwise.
        if (page.equals("Residents") && in(x, y, residentsPanelX(), top + 38, residentsPanelW(), panelH - 46)) { int step = (int) Math.signum(delta); if (y >= personalTopY()) personalScroll = Mth.m_14045_(personalScroll - step, 0, Math.max(0, eligible.size() - PERSONAL_VISIBLE)); else residentScroll = Mth.m_14045_(residentScroll - step, 0, Math.max(0, residents.size() - RESIDENT_VISIBLE)); return true; }
        // Zoom is multiplicative: scale 1 with delta 1 becomes 1.15, and delta -1 becomes about
        // 0.87. It is clamped to 0.15..8. The pan offset is left unchanged, so zooming is about
        // the settlement centre plus the offset.
        if (in(x, y, mapX, mapY, mapW, mapH)) { scale = Mth.m_14008_(scale * Math.pow(1.15D, delta), 0.15D, 8.0D); return true; }
        // Wheel events over the type list scroll it by one row within 0..TYPES.length - visible().
        if (in(x, y, rightX(), top + 113, actionW, panelH - 185)) { scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, TYPES.length - visible())); return true; }
        return super.m_6050_(x, y, delta);
    }
    /**
     * Returning false keeps the game running while this menu is open.
     */
    @Override public boolean m_7043_() { return false; }
}
