/*
 * Holds one left navigation menu entry: id, title, icon name and order read from a JSON object,
 * plus an alert count and a flag for showing it that are set only in code. The JSON key names are
 * kept as constants next to the fields they fill.
 */
package com.renraro.shoplys.menu;

import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VOLeftNavigationItem {

    //==============================================================================================//
    //   TAGS FOR JSON
    //==============================================================================================//
    public static final String JTAG_MENULIST = "menuList";
    private static final String JTAG_MENUITEM_ID = "menuId";
    private static final String JTAG_MENUITEM_TITLE = "menuTitle";
    private static final String JTAG_MENUITEM_ICON = "menuIcon";
    private static final String JTAG_MENUITEM_ORDER = "menuOrder";


    private String menuItemId;
    private String menuItemTitle;
    private String menuItemIcon;
    private boolean isAlertCountDisplay;
    private int menuItemAlertCount;
    private int menuOrder;


    public VOLeftNavigationItem() {
    }


    /**
     * Reads the keys one at a time in the order below; a missing or wrongly typed key makes
     * getString or getInt throw, the exception goes to ShoplyBaseException, and every field after
     * the failing key keeps its Java default. For example, an object with menuId "a", menuTitle
     * "Home" and menuOrder 2 but no menuIcon gives id "a", title "Home", icon null and order 0.
     * The second catch also takes a null objMenuItem, which leaves all fields at their defaults.
     */
    public VOLeftNavigationItem(JSONObject objMenuItem) {
        try {
            this.menuItemId = objMenuItem.getString(JTAG_MENUITEM_ID);
            this.menuItemTitle = objMenuItem.getString(JTAG_MENUITEM_TITLE);
            this.menuItemIcon = objMenuItem.getString(JTAG_MENUITEM_ICON);
            // The alert fields are not part of the JSON; every parsed item starts with no alert
            // count shown.
            this.isAlertCountDisplay = false;
            this.menuItemAlertCount = 0;
            this.menuOrder = objMenuItem.getInt(JTAG_MENUITEM_ORDER);

        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch (Exception e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }



    public String getMenuItemId() {
        return menuItemId;
    }

    public void setMenuItemId(String menuItemId) {
        this.menuItemId = menuItemId;
    }

    public String getMenuItemTitle() {
        return menuItemTitle;
    }

    public void setMenuItemTitle(String menuItemTitle) {
        this.menuItemTitle = menuItemTitle;
    }

    public String getMenuItemIcon() {
        return menuItemIcon;
    }

    public void setMenuItemIcon(String menuItemIcon) {
        this.menuItemIcon = menuItemIcon;
    }

    public boolean isAlertCountDisplay() {
        return isAlertCountDisplay;
    }

    public void setAlertCountDisplay(boolean isAlertCountDisplay) {
        this.isAlertCountDisplay = isAlertCountDisplay;
    }

    public int getMenuItemAlertCount() {
        return menuItemAlertCount;
    }

    public void setMenuItemAlertCount(int menuItemAlertCount) {
        this.menuItemAlertCount = menuItemAlertCount;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    @Override
    public String toString() {
        return "VOLeftNavigationItem{" +
                "menuItemId='" + menuItemId + '\'' +
                ", menuItemTitle='" + menuItemTitle + '\'' +
                ", menuItemIcon='" + menuItemIcon + '\'' +
                ", isAlertCountDisplay=" + isAlertCountDisplay +
                ", menuItemAlertCount=" + menuItemAlertCount +
                ", menuOrder=" + menuOrder +
                '}';
    }
}
