/*
 * Lists every saved proxy through proxyListAdapter, whose row buttons open the browser with that
 * proxy or delete it. The plain button opens Browser with no proxyId extra, so it runs without a
 * proxy. The floating button opens the add form, which returns here after saving.
 */
package br.br.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class proxyList extends AppCompatActivity {
    Button without_proxy;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = (ListView) findViewById(R.id.proxyListView);
        without_proxy = (Button) findViewById(R.id.buttonW);
        without_proxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is added, so Browser takes its reset-proxy branch.
                startActivity(new Intent(proxyList.this, Browser.class));
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              startActivity(new Intent(proxyList.this, proxyAdd.class));
            }
        });

        DbHelper db = new DbHelper(this);
        // getSavedProxy returns an empty list rather than null when nothing is saved, so the
        // adapter is always set.
        ArrayList<DbHelper.ProxyModel> proxies = db.getSavedProxy();
        if (proxies != null) {
            // The adapter gets a second, separate read of the table, not the list fetched above.
            listView.setAdapter(new proxyListAdapter(this, new DbHelper(this).getSavedProxy()));
        }
    }

}
