/*
 * Robolectric tests of the proxyList launcher screen and the proxyAdd form, with helpers that
 * other test classes also call. save writes a proxy row straight through DbHelper, launch opens
 * the list as a launcher would and lets its rows lay out, and fill types into a form field. Each
 * test seeds the database, clicks list rows or the add form, and checks toasts, saved rows and the
 * activity started next.
 */
package br.br.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The launcher's proxy list, adding, deleting and the edit button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyListTest {
    Context ctx = RuntimeEnvironment.getApplication();

    static void save(Context ctx, String name, String ip, int port, String username, String pass) {
        DbHelper.ProxyModel p = new DbHelper.ProxyModel();
        // Rows saved into a fresh database get ids 1, 2 and so on in call order, which the other
        // tests rely on.
        p.setAll(-1, ip, port, name, username, pass);
        new DbHelper(ctx).saveProxy(p);
    }

    /** Starts the launcher activity as a launcher does, with its rows laid out. */
    static proxyList launch(Context ctx) {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("br.br.browser");
        proxyList list = Robolectric.buildActivity(proxyList.class, intent).setup().get();
        // Idling lets the ListView lay out its rows; getChildAt returns only rows that have been
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSavedProxies() {
        save(ctx, "home", "127.0.0.1", 3128, "ann", "pw");
        save(ctx, "work", "proxy.test", 8080, "bob", "pw2");
        ListView listView = launch(ctx).findViewById(R.id.proxyListView);

        // getChildCount counts only laid-out rows, so both rows must fit on the screen.
        assertEquals(2, listView.getChildCount());
        View row = listView.getChildAt(1);
        // Rows appear in save order, and the second saved row has id 2.
        assertEquals("2", text(row, R.id.proxy_id));
        assertEquals("proxy.test", text(row, R.id.proxy_ip));
        assertEquals("work", text(row, R.id.proxy_name));
        assertEquals("bob", text(row, R.id.proxy_login));
        assertEquals("home", text(listView.getChildAt(0), R.id.proxy_name));
    }

    @Test
    public void addsProxyFromList() {
        proxyList list = launch(ctx);
        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(proxyAdd.class.getName(), add.getComponent().getClassName());

        proxyAdd form = Robolectric.buildActivity(proxyAdd.class, add).setup().get();
        fill(form, R.id.add_proxy_ip, "127.0.0.1");
        fill(form, R.id.add_proxy_username, "ann");
        fill(form, R.id.add_proxy_pass, "pw");
        form.findViewById(R.id.fab).performClick();
        // With name and port empty, the toast names each missing field followed by a space, and
        // nothing is saved.
        assertEquals("Enter proxy NAME Enter proxy PORT ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DbHelper(ctx).getSavedProxy().size());

        fill(form, R.id.add_proxy_name, "home");
        // A port containing a non-digit is rejected like an empty one, and the other fields are
        // kept for the next attempt.
        fill(form, R.id.add_proxy_port, "31x8");
        form.findViewById(R.id.fab).performClick();
        assertEquals("Enter proxy PORT ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DbHelper(ctx).getSavedProxy().size());

        fill(form, R.id.add_proxy_port, "3128");
        form.findViewById(R.id.fab).performClick();
        ArrayList<DbHelper.ProxyModel> saved = new DbHelper(ctx).getSavedProxy();
        assertEquals(1, saved.size());
        DbHelper.ProxyModel p = saved.get(0);
        assertEquals("home 127.0.0.1 3128 ann pw", p.getProxyName() + " " + p.getProxyIp() + " "
                + p.getProxyPort() + " " + p.getProxyUsername() + " " + p.getProxyPass());
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        // After a save, the form starts the list again.
        assertEquals(proxyList.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    static void fill(proxyAdd form, int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void deletesRow() {
        save(ctx, "home", "127.0.0.1", 3128, "ann", "pw");
        save(ctx, "work", "proxy.test", 8080, "bob", "pw2");
        ListView listView = launch(ctx).findViewById(R.id.proxyListView);

        // Deleting row 0 removes id 1 from the database, and from the list once the main looper
        // runs; the remaining row keeps id 2, so ids are not renumbered.
        listView.getChildAt(0).findViewById(R.id.proxy_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Deleted successful id=1", ShadowToast.getTextOfLatestToast());
        ArrayList<DbHelper.ProxyModel> saved = new DbHelper(ctx).getSavedProxy();
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getProxyId());
        assertEquals(1, listView.getChildCount());
        assertEquals("2", text(listView.getChildAt(0), R.id.proxy_id));
    }

    @Test
    public void editButtonToastsEdit() {
        save(ctx, "home", "127.0.0.1", 3128, "ann", "pw");
        ListView listView = launch(ctx).findViewById(R.id.proxyListView);
        listView.getChildAt(0).findViewById(R.id.proxy_edit).performClick();
        // Only the toast text is checked for the edit button.
        assertEquals("Edit", ShadowToast.getTextOfLatestToast());
    }
}
