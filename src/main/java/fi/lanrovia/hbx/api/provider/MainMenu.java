/*
 * Declares the fixed main menu as a static array of two entries, home and settings, each tying a
 * string resource and a remote icon URL to a menu type, a boolean flag and the class name of the
 * activity it opens.
 */
package fi.lanrovia.hbx.api.provider;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.client.ui.HomeActivity;
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity;

public class MainMenu {

    public static HbxMenuItem[] staticMainMenu = new HbxMenuItem[]{
        new HbxMenuItem(R.string.menu_home, "http://app.tvprovider.example/dlx/resources/app/assets/drawables/homesquare.png", HbxMenuItem.MainMenuType.MENU_HOME, true, HomeActivity.class.getName()),
        new HbxMenuItem(R.string.menu_settings, "http://app.tvprovider.example/dlx/resources/app/assets/drawables/settingssquare.png", HbxMenuItem.MainMenuType.MENU_SETTINGS, true, SettingsPreferenceActivity.class.getName())
    };
}
