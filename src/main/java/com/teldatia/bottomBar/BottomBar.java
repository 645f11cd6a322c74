package com.teldatia.bottomBar;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Row of tabs built from a menu resource. Each tab view has its menu item's id; a tap reports
 * that id to the OnMenuTabClickListener.
 */
public class BottomBar extends LinearLayout {

    OnMenuTabClickListener mListener;
    int mSelectedItemId;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds one tab per menu item and selects the first one.
     */
    public void setItemsFromMenu(@MenuRes int menuRes, OnMenuTabClickListener listener) {
        mListener = listener;
        PopupMenu popupMenu = new PopupMenu(getContext(), this);
        popupMenu.inflate(menuRes);
        Menu menu = popupMenu.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            BottomBarTab tab = new BottomBarTab(menu.getItem(i));
            TextView tabView = new TextView(getContext());
            tabView.setId(tab.mItemId);
            tabView.setGravity(Gravity.CENTER);
            tabView.setText(tab.getTitle(getContext()));
            tabView.setCompoundDrawablesWithIntrinsicBounds(null, tab.getIcon(getContext()), null, null);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v.getId());
                }
            });
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        if (menu.size() > 0) {
            selectTab(menu.getItem(0).getItemId());
        }
    }

    private void selectTab(int itemId) {
        if (itemId == mSelectedItemId) {
            mListener.onMenuTabReSelected(itemId);
            return;
        }
        mSelectedItemId = itemId;
        // The selected tab is drawn opaque, the others dimmed.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(getChildAt(i).getId() == itemId ? 1f : 0.5f);
        }
        mListener.onMenuTabSelected(itemId);
    }
}
