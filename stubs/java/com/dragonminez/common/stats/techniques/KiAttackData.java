// Stand-in for DragonMineZ's KiAttackData (a ki technique's kind, size, speed, colours and penetration).
package com.dragonminez.common.stats.techniques;

public class KiAttackData {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, LASER, BEAM, DISK, EXPLOSION, BARRAGE, AREA, SHIELD }

    private String id;
    private KiType kiType;
    private float size, speed;
    private int colorInterior, colorExterior, colorOutline, armorPenetration;

    public String getId() { return id; }
    public KiType getKiType() { return kiType; }
    public float getSize() { return size; }
    public float getSpeed() { return speed; }
    public int getColorInterior() { return colorInterior; }
    public int getColorExterior() { return colorExterior; }
    public int getColorOutline() { return colorOutline; }
    public int getArmorPenetration() { return armorPenetration; }
}
