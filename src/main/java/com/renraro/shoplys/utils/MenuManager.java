/*
 * Loads the left navigation menu from a JSON asset into a list of items sorted by menu order, held
 * in a lazily created single instance. loadMenuListFromAssets must run before getMainMenuList,
 * which returns the stored list itself and returns null until the first load.
 */
package com.renraro.shoplys.utils;

import android.content.Context;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.menu.VOLeftNavigationItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {

    private static MenuManager objInstance;
    private Context context;
    private List<VOLeftNavigationItem> menuList;
    private static final String JFILE_MENULIST = "shoply_main_menu_list.json";

    private MenuManager() {
        context = ApplicationShoply.getShoplyContext();
    }

    public static MenuManager getObjInstance() {
        if (objInstance == null)
            objInstance = new MenuManager();

        return objInstance;
    }

    public void loadMenuListFromAssets() {
        // A new list is made on each call, so a reload replaces the old items instead of appending
        // to them. If parsing fails partway, the items read so far are kept and still sorted.
        menuList = new ArrayList<VOLeftNavigationItem>();

        try {
            // Load menu list json
            JSONObject jObject = CommonUtils.getObjInstance().loadJsonObjectFromAssets(JFILE_MENULIST);
            // The asset must be an object with a menuList array; each element becomes one item.
            JSONArray jMenuList = jObject.getJSONArray("menuList");

            for (int i = 0; i < jMenuList.length(); i++) {
                JSONObject jMenuItem = jMenuList.getJSONObject(i);
                VOLeftNavigationItem menuItem = new VOLeftNavigationItem(jMenuItem);
                menuList.add(menuItem);
            }
        } catch (IOException ex) {
            new ShoplyBaseException().ShoplyBaseException(ex);
        } catch (JSONException ex) {
            new ShoplyBaseException().ShoplyBaseException(ex);
        }

        // Sort
        Collections.sort(menuList, new Comparator<VOLeftNavigationItem>() {
            @Override
            public int compare(VOLeftNavigationItem lhs, VOLeftNavigationItem rhs) {
                // Sorts ascending by menuOrder, so orders 3, 1, 2 become 1, 2, 3. Collections.sort
                // is stable, so items with equal orders keep their file order.
                return (lhs.getMenuOrder() == rhs.getMenuOrder() ? 0 : (lhs.getMenuOrder() < rhs.getMenuOrder() ? -1 : 1));
            }
        });
    }

    public List<VOLeftNavigationItem> getMainMenuList() {
        return menuList;
    }
}
