/*
 * Shows a list whose rows are each tagged with a kind key and carry a Bundle of fields (text,
 * number, detail), and gives that list its row view types. The addItem overloads build the Bundle
 * from their arguments, append one single-entry map per row and refresh the list. getItemViewType
 * maps each row's key to one of eight view types so rows are recycled by kind. Subclasses supply
 * getView and updateData, and configure must run before any row is inflated because it sets
 * mInflater.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CustomListAdapter extends BaseAdapter {
    /**
     * Must equal the number of TYPE_ values (0 to 7), because getItemViewType results have to stay
     * below getViewTypeCount for view recycling.
     */
    static final int TYPE_COUNT = 8;
    static final String TABLE_KEY_HEADING = "TABLE_KEY_HEADING";
    static final String TABLE_KEY_SWITCH = "TABLE_KEY_SWITCH";
    static final String TABLE_KEY_NAV = "TABLE_KEY_NAV";
    static final String TABLE_KEY_SEPARATOR = "TABLE_KEY_SEPARATOR";
    static final String TABLE_KEY_ITEM = "TABLE_KEY_ITEM";
    static final String TABLE_KEY_BUTTON = "TABLE_KEY_BUTTON";
    static final String TABLE_KEY_CONNECTIONS = "TABLE_KEY_CONNECTIONS";
    static final String TABLE_KEY_MODE = "TABLE_KEY_MODE";
    static final int TYPE_NAVIGATION = 0;
    static final int TYPE_SWITCH = 1;
    static final int TYPE_SEPARATOR = 2;
    static final int TYPE_HEADER = 3;
    static final int TYPE_ITEM = 4;
    static final int TYPE_BUTTON = 5;
    static final int TYPE_CONNECTIONS = 6;
    static final int TYPE_MODE = 7;
    static String BUNDLE_KEY_TEXT = "com.draverel.BUNDLE_KEY_TEXT";
    static String BUNDLE_KEY_NUMBER = "com.draverel.BUNDLE_KEY_NUMBER";
    static String BUNDLE_KEY_DETAIL = "com.draverel.BUNDLE_KEY_DETAIL";
    LayoutInflater mInflater;
    /**
     * Each element is a one-entry map: its key is the row kind and its Bundle holds that row's
     * fields, so getKey and getItem read the map's only entry.
     */
    private final ArrayList<HashMap<String, Bundle>> mData = new ArrayList<>();

    /**
     * Until this runs mInflater is null, so subclasses must call it before getView inflates
     * anything.
     */
    void configure(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void clearData() {
        mData.clear();
    }

    /**
     * Used for rows that need no fields, so readers such as getText return null for them.
     */
    void addItem(String key) {
        addItem(key, new Bundle());
    }

    void addItem(String key, String text, int number) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, text);
        bundle.putInt(BUNDLE_KEY_NUMBER, number);
        addItem(key, bundle);
    }

    void addItem(String key, String text, String detail) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, text);
        bundle.putString(BUNDLE_KEY_DETAIL, detail);
        addItem(key, bundle);
    }

    void addItem(String key, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TEXT, text);
        addItem(key, bundle);
    }

    /**
     * Every call refreshes the list, so adding n rows in a loop triggers n refreshes.
     */
    void addItem(String key, Bundle data) {
        HashMap<String, Bundle> map = new HashMap<>();
        map.put(key, data);
        mData.add(map);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any key not listed, as well as TABLE_KEY_ITEM, falls through to TYPE_ITEM (4); a null
        // key would throw NullPointerException, because a switch on a String rejects null.
        switch (getKey(position)) {
            case TABLE_KEY_NAV:
                return TYPE_NAVIGATION;
            case TABLE_KEY_SWITCH:
                return TYPE_SWITCH;
            case TABLE_KEY_SEPARATOR:
                return TYPE_SEPARATOR;
            case TABLE_KEY_HEADING:
                return TYPE_HEADER;
            case TABLE_KEY_BUTTON:
                return TYPE_BUTTON;
            case TABLE_KEY_CONNECTIONS:
                return TYPE_CONNECTIONS;
            case TABLE_KEY_MODE:
                return TYPE_MODE;
            case TABLE_KEY_ITEM:
            default:
                return TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return mData.size();
    }

    String getKey(int position) {
        // The position must lie in 0 to getCount()-1, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return mData.get(position).keySet().iterator().next();
    }

    @Override
    public Bundle getItem(int position) {
        return mData.get(position).values().iterator().next();
    }

    public String getText(int position) {
        // Returns null for rows added without text, such as those added through addItem(key).
        Bundle bundle = mData.get(position).values().iterator().next();
        return bundle.getString(BUNDLE_KEY_TEXT);
    }

    @Override
    public void notifyDataSetChanged() { super.notifyDataSetChanged(); }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever rows are cleared or added ahead of
        // others.
        return position;
    }

    public abstract void updateData();

    /**
     * Caches the child views of one inflated row so getView can reuse them without looking them up
     * again.
     */
    class ViewHolder {
        AppCompatTextView textView;
        AppCompatTextView detailTextView;
        SwitchCompat switchView;
        AppCompatButton button;
    }
}
