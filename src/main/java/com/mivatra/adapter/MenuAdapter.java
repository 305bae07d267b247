/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header to its
 * entries. The header list sets the order of groups, and each group's children are looked up in
 * the map by that header's text, so every header needs a map entry. Groups use the platform's
 * simple expandable item layout and children the simple list item layout, both writing into text1.
 */
package com.mivatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mivatra.object.MenuObject;

import java.util.List;
import java.util.Map;

/**
 * The side menu: the group headers and, under each, the display texts of its entries.
 */
public class MenuAdapter extends BaseExpandableListAdapter {
	private List<String> menuHeaders;
	private Map<String, List<MenuObject>> menuItems;
	private LayoutInflater mInflater;

	public MenuAdapter(Context context, List<String> headers, Map<String, List<MenuObject>> items) {
		menuHeaders = headers;
		menuItems = items;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return menuHeaders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A header missing from the map makes get return null and this call throw; two equal
		// headers would share the same children.
		return menuItems.get(menuHeaders.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return menuHeaders.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return menuItems.get(menuHeaders.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so the list does not rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(menuHeaders.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// The child row shows the entry's getDisplayText, cast back from the Object that getChild
		// returns.
		MenuObject item = (MenuObject) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getDisplayText());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
