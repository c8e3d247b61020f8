/*
 * Shows the rows of the document lists by overriding SimpleAdapter.getView and filling
 * R.layout.mainview from each row map itself.
 */
package company.irbis.tsd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A row of a document list (R.layout.mainview): its "str", its sent state from "sync" ('T' = sent)
 * and "sumdok" where the row has one.
 */
public class MyAdapter extends SimpleAdapter {

    private final LayoutInflater inflater;

    public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : inflater.inflate(R.layout.mainview, parent, false);
        Map<?, ?> row = (Map<?, ?>) getItem(position);
        ((TextView) v.findViewById(R.id.str)).setText((String) row.get("str"));
        ((TextView) v.findViewById(R.id.sync)).setText("T".equals(row.get("sync")) ? R.string.sent : R.string.not_sent);
        // Rows without "sumdok" show an empty total; a value that is present must be a String,
        // since it is cast.
        Object sum = row.get("sumdok");
        ((TextView) v.findViewById(R.id.sumdok)).setText(sum == null ? "" : (String) sum);
        return v;
    }
}
