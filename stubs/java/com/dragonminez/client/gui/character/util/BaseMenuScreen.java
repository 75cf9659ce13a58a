// Stand-in for DragonMineZ's BaseMenuScreen (a DragonMineZ menu page with navigation buttons).
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class BaseMenuScreen extends ScaledScreen {
    protected BaseMenuScreen(Component title) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        initNavigationButtons();
    }

    /** Adds the buttons that move between menu pages; DragonMineZ's own pages are not part of the stand-in. */
    protected void initNavigationButtons() {
    }

    /** Opens another menu page in place of this one. */
    protected void switchMenu(Screen screen) {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(screen);
    }
}
