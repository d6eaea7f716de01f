/*
 * Form for adding a proxy. The floating button reads the name, host, port, username and password
 * fields, checks them, and stores a new row through DbHelper.saveProxy. Host, name and port are
 * required; username and password may be blank and are then stored as empty text. Missing required
 * fields are reported together in one short toast. After a successful save, the proxy list screen
 * is opened so the new row shows.
 */
package br.br.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

public class proxyAdd extends AppCompatActivity {
    /**
     * Assigned on each save rather than in onCreate.
     */
    TextInputLayout name, ip, port, username, pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_add);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new SaveClickListener());

    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            save();
        }
    }

    private void save() {
        name = (TextInputLayout) findViewById(R.id.add_proxy_name);
        ip = (TextInputLayout) findViewById(R.id.add_proxy_ip);
        port = (TextInputLayout) findViewById(R.id.add_proxy_port);
        username = (TextInputLayout) findViewById(R.id.add_proxy_username);
        pass = (TextInputLayout) findViewById(R.id.add_proxy_pass);
        DbHelper.ProxyModel proxyModel = new DbHelper.ProxyModel();
        // Collects one phrase per missing required field; for example, a blank host and port give
        // "Enter proxy HOST/IP Enter proxy PORT ".
        String messageError = "";
        String ip_, name_, username_, pass_;
        int port_;
        if (ip.getEditText().getText().toString().equals("")) {
            ip_ = "";
            messageError = messageError + "Enter proxy HOST/IP ";
        } else {
            ip_ = ip.getEditText().getText().toString();
        }
        if (name.getEditText().getText().toString().equals("")) {
            name_ = "";
            messageError = messageError + "Enter proxy NAME ";
        } else {
            name_ = name.getEditText().getText().toString();
        }
        if (username.getEditText().getText().toString().equals("")) {
            username_ = "";
        } else {
            username_ = username.getEditText().getText().toString();
        }
        if (pass.getEditText().getText().toString().equals("")) {
            pass_ = "";
        } else {
            pass_ = pass.getEditText().getText().toString();
        }
        if (port.getEditText().getText().toString().equals("")) {
            port_ = 0;
            messageError = messageError + "Enter proxy PORT ";
        } else {
            // Non-numeric text, or a number outside int range, counts as a missing port.
            try {
                port_ = Integer.parseInt(port.getEditText().getText().toString());
            } catch (NumberFormatException e) {
                port_ = 0;
                messageError = messageError + "Enter proxy PORT ";
            }
        }

        // The toast appears only when at least one required field was missing.
        if (!messageError.equals("")) {
            Toast.makeText(this, messageError, Toast.LENGTH_SHORT).show();
        }
        // Saves only when host, name and port were all accepted; a port of 0 is refused as well.
        if (ip_ != "" && name_ != "" && port_ != 0) {
            // -1 leaves the model's id unset, and the table assigns one on insert.
            proxyModel.setAll(-1, ip_, port_, name_, username_, pass_);
            DbHelper db = new DbHelper(this);
            db.saveProxy(proxyModel);
            Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();
            // Opens a new list screen, which reads the table again and so includes the new row.
            startActivity(new Intent(this, proxyList.class));
        }
    }
}
