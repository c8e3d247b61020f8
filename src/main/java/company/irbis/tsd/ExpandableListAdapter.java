/*
 * Serves goods grouped under headers to an ExpandableListView: each header map gives the row text
 * and also the key into children, and every child call goes through goods(), which looks that key
 * up. Group and child ids are plain positions, with hasStableIds false to match, and both view
 * methods reuse convertView when the list offers one. Because children are found by "gkod" and not
 * by name, two headers with the same "groupName" still list separate goods.
 */
package company.irbis.tsd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods by group for the tovar screen: a group row shows "groupName"; its goods are the list that
 * the children map holds under the group's "gkod", each shown in R.layout.delaildok.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<Map<String, String>> headers;
    private final HashMap<String, ArrayList<Map<String, String>>> children;

    public ExpandableListAdapter(Context context, List<Map<String, String>> headers,
                                 HashMap<String, ArrayList<Map<String, String>>> children) {
        this.inflater = LayoutInflater.from(context);
        this.headers = headers;
        this.children = children;
    }

    /**
     * Every header's "gkod" needs a list in children, even an empty one, for the count and child
     * calls to work; for example a header with gkod "1" reads children.get("1").
     */
    private List<Map<String, String>> goods(int groupPosition) {
        return children.get(headers.get(groupPosition).get("gkod"));
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return goods(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return goods(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change whenever headers are reordered or removed.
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
        // Reuses a recycled row when given one; otherwise it inflates the platform's one-line
        // expandable item, whose text1 takes the group name.
        View v = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) v.findViewById(android.R.id.text1)).setText(headers.get(groupPosition).get("groupName"));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each of the seven fields takes the child map's value under its own key; for example
        // "ost" goes to kol and "cena" goes to cu.
        View v = convertView != null ? convertView : inflater.inflate(R.layout.delaildok, parent, false);
        Map<String, String> t = goods(groupPosition).get(childPosition);
        ((TextView) v.findViewById(R.id.tname)).setText(t.get("tname"));
        ((TextView) v.findViewById(R.id.TVkodtov)).setText(t.get("tkod"));
        ((TextView) v.findViewById(R.id.tvScan)).setText(t.get("id_scan"));
        ((TextView) v.findViewById(R.id.cu)).setText(t.get("cena"));
        ((TextView) v.findViewById(R.id.kol)).setText(t.get("ost"));
        ((TextView) v.findViewById(R.id.article)).setText(t.get("article"));
        ((TextView) v.findViewById(R.id.fasov)).setText(t.get("fasov"));
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
