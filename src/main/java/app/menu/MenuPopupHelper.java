/*
 * Shows an appcompat MenuBuilder in a ListPopupWindow anchored to a view, acting as a
 * MenuPresenter registered with that menu. tryShow() builds a new popup each time. It sizes the
 * popup from a cached content width and offsets it so its right edge lines up with the anchor.
 * MenuAdapter supplies the item views and leaves out the menu's expanded item; clicks go back to
 * the menu through performItemAction. A global layout listener on the anchor's ViewTreeObserver
 * dismisses or re-shows the popup as the anchor changes, and onDismiss closes the menu and removes
 * that listener. Submenus open as new helpers on the same anchor that share the callback.
 */
package app.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ListPopupWindow;

import com.fenvozo.orariGTT.R;

import java.util.ArrayList;

public class MenuPopupHelper implements AdapterView.OnItemClickListener,
        View.OnKeyListener, ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener, MenuPresenter {
    private final MenuBuilder menu;
    private final int popupStyleAttr;
    private final int popupStyleRes;
    private final Context context;
    private final int maxItemWidth;
    private final LayoutInflater inflater;
    private final MenuAdapter adapter;
    private final boolean overflowOnly;
    private int measuredWidth;
    private boolean widthValid;
    private View anchorView;
    /**
     * The observer the layout listener was added to; non-null means the listener is registered,
     * and tryShow uses it to avoid adding the listener twice.
     */
    private ViewTreeObserver observer;
    private int dropDownGravity = 0;
    private ListPopupWindow popup;
    private MenuPresenter.Callback callback;
    private ViewGroup measureParent;
    static final int itemLayout = R.layout.abc_popup_menu_item_layout;
    /**
     * When true, every item view reserves icon space even for items without an icon.
     */
    boolean forceShowIcon;


    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView) {
        this(context, menu, anchorView, false, R.attr.popupMenuStyle);
    }

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly, int popupStyleAttr) {
        this(context, menu, anchorView, overflowOnly, popupStyleAttr, 0);
    }

    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.menu = menu;
        this.adapter = new MenuAdapter(menu);
        this.overflowOnly = overflowOnly;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
        final Resources resources = context.getResources();
        // Caps the content width at the larger of half the screen width and the dialog-width
        // dimension; on a 1080 px wide screen, half is 540 px unless the dimension is wider.
        this.maxItemWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
        this.anchorView = anchorView;
        // Registration lets the menu call back into updateMenuView and onCloseMenu on this
        // presenter.
        menu.addMenuPresenter(this, context);
    }

    /**
     * Measures each adapter view with unspecified specs and keeps the widest. It returns
     * maxItemWidth as soon as any item reaches it; with a cap of 540 and widths 200 then 600, the
     * result is 540 at the second item.
     */
    private int measureContentWidth() {
        final Adapter adapter = this.adapter;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A change of view type drops the reusable view so getView inflates one of the new
            // type instead of recycling the wrong layout.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            // Created lazily and kept across calls; it only serves as the parent passed to getView
            // so inflation gets layout params.
            if (measureParent == null) {
                measureParent = new FrameLayout(context);
            }
            itemView = adapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            final int itemWidth = itemView.getMeasuredWidth();
            if (itemWidth >= maxItemWidth) {
                return maxItemWidth;
            } else if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Close events for any other menu are ignored, so only this helper's own menu dismisses
        // the popup and reaches the callback.
        if (menu != this.menu) return;

        dismissPopup();
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public void updateMenuView(boolean cleared) {
        // Clears the cached width so the next tryShow remeasures; the adapter's
        // notifyDataSetChanged also recomputes the hidden index.
        widthValid = false;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean flagActionItems() {
        return false;
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        if (subMenu.hasVisibleItems()) {
            MenuPopupHelper subPopup = new MenuPopupHelper(context, subMenu, anchorView);
            subPopup.setCallback(callback);
            boolean preserveIconSpacing = false;
            final int count = subMenu.size();
            // Icon spacing is kept if any visible child has an icon, so item text stays aligned
            // across the submenu.
            for (int i = 0; i < count; i++) {
                final MenuItem childItem = subMenu.getItem(i);
                if (childItem.isVisible() && childItem.getIcon() != null) {
                    preserveIconSpacing = true;
                    break;
                }
            }

            subPopup.setForceShowIcon(preserveIconSpacing);
            // The callback hears of the submenu only if it actually showed; otherwise false is
            // returned.
            if (subPopup.tryShow()) {
                if (callback != null) {
                    callback.onOpenSubMenu(subMenu);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        throw new UnsupportedOperationException("MenuPopupHelper does not use a MenuView");
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    public void dismissPopup() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isShowing() {
        final ListPopupWindow popup = this.popup;
        return popup != null && popup.isShowing();
    }

    @Override
    public void onDismiss() {
        // Clearing popup makes isShowing() false right away, before the menu is closed and the
        // listener removed.
        popup = null;
        menu.close();
        if (observer != null) {
            // A ViewTreeObserver that is no longer alive throws on removal, so a fresh one is
            // taken from the anchor first.
            if (!observer.isAlive()) observer = anchorView.getViewTreeObserver();

            observer.removeGlobalOnLayoutListener(this);
            observer = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        // A hidden or detached anchor dismisses the popup; otherwise show() is called again so the
        // popup repositions after the layout change.
        if (isShowing()) {
            final View anchor = anchorView;
            if (anchor == null || !anchor.isShown()) {
                dismissPopup();
            } else if (isShowing()) {
                popup.show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Goes through getItem so the position skips the hidden expanded item, just as the list
        // did.
        adapter.menu.performItemAction(adapter.getItem(position), 0);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Releasing the MENU key closes the popup and consumes the event; any other key is left to
        // the list.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                dismissPopup();
                return true;
            }
        }
        return false;
    }

    public void setForceShowIcon(boolean forceShow) {
        forceShowIcon = forceShow;
    }

    public void show() {
        if (!tryShow()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    public boolean tryShow() {
        // Every call replaces any previous popup reference with a new window using the given style
        // attribute and resource.
        popup = new ListPopupWindow(context, null, popupStyleAttr, popupStyleRes);
        popup.setOnDismissListener(this);
        popup.setOnItemClickListener(this);
        popup.setAdapter(adapter);
        popup.setModal(true);
        final View anchor = anchorView;
        if (anchor != null) {
            // The listener is added only when none is registered; onDismiss clears observer, so
            // the next tryShow adds it again.
            final boolean addGlobalListener = observer == null;
            observer = anchor.getViewTreeObserver();
            if (addGlobalListener) observer.addOnGlobalLayoutListener(this);
            popup.setAnchorView(anchor);
            popup.setDropDownGravity(dropDownGravity);
            // Measured once and reused until updateMenuView() invalidates it.
            if (!widthValid) {
                measuredWidth = measureContentWidth();
                widthValid = true;
            }
            popup.setContentWidth(measuredWidth);
            popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);

            // Right-align the popup with the anchor and pull it up over the anchor
            int verticalOffset = -anchorView.getHeight() + AndroidUtils.dpToPx(4);
            // For example, a measured width of 300 and an anchor 48 wide give -252, so the popup's
            // right edge meets the anchor's right edge; an anchor 48 high at density 2.0 gives a
            // vertical offset of -40.
            int horizontalOffset = -measuredWidth + anchorView.getWidth();
            // Below API 21 the popup sits 4 dp above the anchor's top instead of 4 dp below it,
            // and moves 8 dp further left.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                verticalOffset = -anchorView.getHeight() - AndroidUtils.dpToPx(4);
                horizontalOffset = -measuredWidth + anchorView.getWidth() - AndroidUtils.dpToPx(8);
            }
            popup.setVerticalOffset(verticalOffset);
            popup.setHorizontalOffset(horizontalOffset);
            popup.show();
            // The key listener is attached after show() because ListPopupWindow creates its list
            // view only when shown.
            popup.getListView().setOnKeyListener(this);
            return true;
        }
        // Without an anchor the new popup is never shown, and false lets show() throw.
        return false;
    }

    /**
     * Lists the menu's non-action items when overflowOnly is set, otherwise its visible items,
     * leaving out the entry at selectedIndex.
     */
    private class MenuAdapter extends BaseAdapter {
        private MenuBuilder menu;
        /**
         * -1 means no item is hidden; otherwise it is the list index to skip.
         */
        private int selectedIndex = -1;

        public MenuAdapter(MenuBuilder menu) {
            this.menu = menu;
            findSelectedIndex();
        }

        /**
         * Finds the position of menu.getExpandedItem() within menu.getNonActionItems(). It is -1 when there is none or it is not
         * in that list.
         */
        void findSelectedIndex() {
            final MenuItemImpl expandedItem = MenuPopupHelper.this.menu.getExpandedItem();
            if (expandedItem != null) {
                final ArrayList<MenuItemImpl> items = MenuPopupHelper.this.menu.getNonActionItems();
                final int count = items.size();
                for (int i = 0; i < count; i++) {
                    final MenuItemImpl item = items.get(i);
                    if (item == expandedItem) {
                        selectedIndex = i;
                        return;
                    }
                }
            }
            selectedIndex = -1;
        }

        @Override
        public MenuItemImpl getItem(int position) {
            final ArrayList<MenuItemImpl> items = overflowOnly ? menu.getNonActionItems() : menu.getVisibleItems();
            // Positions at or after the hidden index shift up by one: with selectedIndex 2,
            // positions 0 and 1 map to themselves and position 2 maps to item 3.
            if (selectedIndex >= 0 && position >= selectedIndex) {
                position++;
            }
            return items.get(position);
        }

        @Override
        public int getCount() {
            final ArrayList<MenuItemImpl> items = overflowOnly ? menu.getNonActionItems() : menu.getVisibleItems();
            // One less than the list size while an item is hidden, which matches the skip in
            // getItem.
            return selectedIndex < 0 ? items.size() : items.size() - 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A layout is inflated only when there is no view to recycle.
            if (convertView == null) {
                convertView = inflater.inflate(itemLayout, parent, false);
            }

            // The item layout's root must be both a MenuView.ItemView and a ListMenuItemView, or these
            // casts throw.
            final MenuView.ItemView itemView = (MenuView.ItemView) convertView;

            if (forceShowIcon) {
                ((ListMenuItemView) convertView).setForceShowIcon(true);
            }

            // Binds the view to the item at the adjusted position; 0 is passed as the menu type.
            itemView.initialize(getItem(position), 0);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The hidden index is recomputed before observers are notified, so the getCount and
            // getItem calls they make see the current value.
            findSelectedIndex();
            super.notifyDataSetChanged();
        }
    }
}
