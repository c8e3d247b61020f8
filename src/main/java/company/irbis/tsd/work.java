/*
 * Menu screen whose buttons open the price, stock-taking, weighed stock-taking, receipt and
 * product-list screens. One more button goes back. Each tap starts the target activity on top of
 * this one, so pressing Back on that screen returns here.
 */
package company.irbis.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class work extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work);

        Button btn_price = (Button) findViewById(R.id.btn_price);
        btn_price.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new instance starts on every tap, so tapping twice quickly can open the screen
                // twice.
                Intent intent = new Intent(work.this, price.class);
                startActivity(intent);
            }

        });

        Button btn_reviz = (Button) findViewById(R.id.btn_reviz);
        btn_reviz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_reviziya.class);
                startActivity(intent);
            }

        });

        Button btn_reviz_ves = (Button) findViewById(R.id.btn_reviz_ves);
        btn_reviz_ves.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_reviziya_ves.class);
                startActivity(intent);
            }

        });

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This behaves the same as the system Back key: the default handling finishes this
                // screen and returns to the one that opened it.
                work.this.onBackPressed();
            }
        });

        Button btn_prihod = (Button) findViewById(R.id.btn_prihod);
        btn_prihod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_prihod.class);
                startActivity(intent);
            }
        });

        Button btn_tovar = (Button) findViewById(R.id.btn_tovar);
        btn_tovar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the grouped product list, which loads its data from the local tables that
                // the sync fills.
                Intent intent = new Intent(work.this, tovar.class);
                startActivity(intent);
            }
        });
    }
}
