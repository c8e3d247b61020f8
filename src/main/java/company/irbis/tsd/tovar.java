/*
 * Builds an expandable list of product groups from the local grouptov table, with each group's
 * products as its children. Every group row becomes a header map holding groupName and gkod. Its
 * products, fetched with getSql_getTovar using the group code, become child maps stored in
 * listDataChild under that gkod. All rows are copied into these maps, and the database is closed
 * before the adapter is created, so the list shows a snapshot taken when the screen opens.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class tovar extends Activity {

    ExpandableListAdapter listAdapter;
    ExpandableListView elvTov;
    /**
     * The keys are group codes, and they must match the gkod values in listDataHeader for a
     * group's children to be found.
     */
    HashMap<String, ArrayList<Map<String, String>>> listDataChild;
    ArrayList<Map<String, String>> listDataHeader;
    Button btnExp;
    Map<String, String> m;
    Map<String, String> m1;
    int kodtov;
    String tname;
    double cena;
    double koltov;
    DbHelper dbHelper;

    ExpandableListView elvMain;
    int grPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listDataChild = new HashMap();
        listDataHeader = new ArrayList<Map<String, String>>();

        setContentView(R.layout.tovar);
        dbHelper = new DbHelper(tovar.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //получить список группы товаров
        Cursor rs = db.rawQuery("select * from grouptov order by grnm ", null);
        rs.moveToFirst();
        for (int ii = 0; ii < rs.getCount(); ii++){
            m = new HashMap<String, String>();
            m.put("groupName", rs.getString(rs.getColumnIndex("grnm")));
            m.put("gkod", rs.getString(rs.getColumnIndex("kod")));
            listDataHeader.add(m);

            //получить товары для группы
            Query query=new Query();
            String query1=query.getSql_getTovar();
            // The group's code is bound as the query's only argument.
            Cursor rs2 = db.rawQuery(query1, new String[]{rs.getString(rs.getColumnIndex("kod"))});
            rs2.moveToFirst();
            ArrayList<Map<String, String>> datanum =new ArrayList<Map<String, String>>();

            for (int iii = 0; iii < rs2.getCount(); iii++) {
                m1 = new HashMap<String, String>();
                m1.put("tname", rs2.getString(rs2.getColumnIndex("tname")));
                m1.put("tkod", rs2.getString(rs2.getColumnIndex("kod")));
                m1.put("fasov", rs2.getString(rs2.getColumnIndex("fasov")));
                m1.put("id_scan", rs2.getString(rs2.getColumnIndex("id_scan")));
                m1.put("cena", rs2.getString(rs2.getColumnIndex("cena")));
                m1.put("ost", rs2.getString(rs2.getColumnIndex("ost")));
                m1.put("article", rs2.getString(rs2.getColumnIndex("article")));

                datanum.add(m1);
                rs2.moveToNext();
            }
            rs2.close();
            // If two groups share a code, the later product list replaces the earlier one, and
            // both headers show the same children.
            listDataChild.put(listDataHeader.get(ii).get("gkod"), datanum);
            rs.moveToNext();
        }
        rs.close();
        db.close();

        // getChild is overridden to return null, so anything that calls getChild on this adapter
        // gets no item map.
        listAdapter = new ExpandableListAdapter(tovar.this, listDataHeader, listDataChild){
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }
        };

        // setting list adapter
        elvMain = (ExpandableListView) findViewById(R.id.lvTov);
        elvMain.setAdapter(listAdapter);

        elvMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the tap unhandled, so the list expands or collapses the
                // group as usual.
                return false;
            }
        });

    }


}
