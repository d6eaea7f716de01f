/*
 * Binds each saved proxy to a row inflated from proxy_template, showing its id, host, name and
 * username. The switch button starts Browser with that proxy's id, and the delete button removes
 * the proxy from both the adapter's list and the database. The edit button only shows a toast. The
 * switch and delete handlers read the id back from the row's id TextView rather than from the
 * model.
 */
package br.br.browser;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class proxyListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater inflate;
    /**
     * This is the same list object the caller passed in, and delete removes entries from it
     * directly.
     */
    ArrayList<DbHelper.ProxyModel> proxy;

    proxyListAdapter(Context context, ArrayList<DbHelper.ProxyModel> proxies) {
        ctx = context;
        proxy = proxies;
    }

    @Override
    public int getCount() {
        return proxy.size();
    }

    @Override
    public Object getItem(int position) {
        return proxy.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position, not the database id; the handlers read the database id from the
        // row's text instead.
        return position;
    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The inflater is fetched on every call, and a recycled convertView is reused as is.
        inflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // if view is not created
        if (view == null) {
            view = inflate.inflate(R.layout.proxy_template, parent, false);
        }


        // Each call rebinds all fields and replaces the button listeners, so a recycled row never
        // keeps the previous proxy's handlers.
        DbHelper.ProxyModel p = proxy.get(position);
        ((TextView) view.findViewById(R.id.proxy_id)).setText(p.getProxyId() + "");
        ((TextView) view.findViewById(R.id.proxy_ip)).setText(p.getProxyIp());
        ((TextView) view.findViewById(R.id.proxy_name)).setText(p.getProxyName());
        ((TextView) view.findViewById(R.id.proxy_login)).setText(p.getProxyUsername());

        ((Button)view.findViewById(R.id.proxy_edit)).setOnClickListener(new EditProxy());

        final View finalView = view;
        ((Button) view.findViewById(R.id.proxy_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the id text set above, for example "7" for the row with id 7, and passes
                // it to the delete query as a string.
                String id = ((TextView) finalView.findViewById(R.id.proxy_id)).getText().toString();
                Toast.makeText(ctx, "Delete id=" + id, Toast.LENGTH_SHORT).show();
                // The model is removed and the list redrawn before the row is deleted from the
                // table.
                proxy.remove(p);
                notifyDataSetChanged();
                new DbHelper(ctx).deleteProxyById(id);
            }
        });
        ((Button) view.findViewById(R.id.proxy_switch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = ((TextView) finalView.findViewById(R.id.proxy_id)).getText().toString();
                Intent i = new Intent(ctx, Browser.class);
                // Browser looks this id up through getProxyById and routes its WebView through
                // that proxy.
                i.putExtra("proxyId", id);
                ctx.startActivity(i);
            }
        });
        return view;
    }

    /**
     * Editing only shows a toast; nothing is changed.
     */
    class EditProxy implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Toast.makeText(ctx, "Edit",Toast.LENGTH_LONG).show();
        }
    }
}
