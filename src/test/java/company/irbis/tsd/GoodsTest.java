package company.irbis.tsd;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Checks the goods screen: with two groups sharing one name it shows two groups of one good each,
 * and a child row shows every field of its good.
 */
public class GoodsTest extends AppTest {

    @Test
    public void groupsOfOneNameKeepTheirOwnGoods() {
        putGoods();
        // Both groups get the same name, so only keying goods by group code can keep them apart.
        sql("insert into grouptov (kod, grnm) values (1, 'Продукти'), (2, 'Продукти')");

        tovar screen = fromWork(R.id.btn_tovar, tovar.class);
        ExpandableListView list = screen.findViewById(R.id.lvTov);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));

        TextView group = adapter.getGroupView(0, false, null, list).findViewById(android.R.id.text1);
        assertEquals("Продукти", group.getText().toString());
        android.view.View milk = adapter.getChildView(0, 0, true, null, list);
        assertEquals("Молоко", ((TextView) milk.findViewById(R.id.tname)).getText().toString());
        assertEquals("5", ((TextView) milk.findViewById(R.id.TVkodtov)).getText().toString());
        assertEquals("4820000000011", ((TextView) milk.findViewById(R.id.tvScan)).getText().toString());
        // co2 shows as the price and the kart stock as the quantity, both as their stored text,
        // "25.5" and "10".
        assertEquals("25.5", ((TextView) milk.findViewById(R.id.cu)).getText().toString());
        assertEquals("10", ((TextView) milk.findViewById(R.id.kol)).getText().toString());
        assertEquals("A-5", ((TextView) milk.findViewById(R.id.article)).getText().toString());
        assertEquals("шт", ((TextView) milk.findViewById(R.id.fasov)).getText().toString());
        // Good 7 lands in the second group because its grouptovar is 2.
        android.view.View bread = adapter.getChildView(1, 0, true, null, list);
        assertEquals("Хліб", ((TextView) bread.findViewById(R.id.tname)).getText().toString());
    }
}
