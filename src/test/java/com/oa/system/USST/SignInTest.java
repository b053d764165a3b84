package com.oa.system.USST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in through the bridge, and the start's check of a stored account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithSchoolServer {

    /** Opens Login as the app does on a first start and hands back the bridge of its page. */
    private static WebAppInterface bridge() {
        // The cast to Login holds only while no valid account is stored; with one stored, the
        // launch opens MainActivity instead and the cast throws.
        Login login = (Login) Host.launch();
        // Android is the name the bundled pages use in their Android.xxx(...) calls, so this is
        // the object those pages reach.
        return (WebAppInterface) shadowOf(login.webbg).getJavascriptInterface("Android");
    }

    /**
     * Returns the five columns of the stored account row, or null when the user-account cursor has
     * no rows; the tests compare it to null to show nothing was saved.
     */
    private static String[] storedAccount() {
        DataHandler handler = new DataHandler(Host.app()).open();
        Cursor account = handler.returnUserAccount();
        String[] row = account.getCount() == 0 ? null : new String[]{account.getString(0),
                account.getString(1), account.getString(2), account.getString(3), account.getString(4)};
        handler.close();
        return row;
    }

    /**
     * Submits one form through the given lambda, which receives a fresh bridge and {uname,
     * password}, then checks the saved row and that Prelogin was started.
     */
    private static void signIn(String uname, String password, String[] expected,
                               BiConsumer<WebAppInterface, String[]> form) {
        form.accept(bridge(), new String[]{uname, password});
        Host.settle();
        // Joining turns the row into one string, e.g. 101,ana,Ana Cruz,1,1; when nothing was
        // stored, the join on null throws, which fails the test too.
        assertEquals(String.join(",", expected), String.join(",", storedAccount()));
        assertEquals(Prelogin.class.getName(), Host.follow().getComponent().getClassName());
        DataHandler handler = new DataHandler(Host.app()).open();
        // Deleting the account is what lets the next signIn open Login rather than MainActivity.
        handler.deleteUserAccount();
        handler.close();
    }

    @Test
    public void eachRoleOfEachSchoolSignsInStoresItsTypeAndOpensPrelogin() {
        Host.saveAddress(server);
        // the senior-high passwords hold a space, a # and a ?, which must reach the server whole
        signIn("ana", "ana123", new String[]{"101", "ana", "Ana Cruz", "1", "1"},
                (b, f) -> b.studentCollegeLogin(f[0], f[1]));
        signIn("mika", "mika 123", new String[]{"401", "mika", "Mika Ramos", "1", "2"},
                (b, f) -> b.studentSHLogin(f[0], f[1]));
        signIn("maria", "maria123", new String[]{"201", "maria", "Maria Lim", "2", "1"},
                (b, f) -> b.employeeCollegeLogin(f[0], f[1]));
        signIn("tom", "tom#123", new String[]{"202", "tom", "Tom Yu", "2", "2"},
                (b, f) -> b.employeeSHLogin(f[0], f[1]));
        signIn("rosa", "rosa123", new String[]{"301", "rosa", "Rosa Cruz", "0", "1"},
                (b, f) -> b.parentCollegeLogin(f[0], f[1]));
        signIn("nora", "nora?123", new String[]{"302", "nora", "Nora Tan", "0", "2"},
                (b, f) -> b.parentSHLogin(f[0], f[1]));
    }

    @Test
    public void signInRefusesWrongPasswordEmptyFieldAndDownServer() throws Exception {
        Host.saveAddress(server);
        WebAppInterface bridge = bridge();

        // One bridge serves every attempt here, since no refused sign-in stores an account.
        bridge.studentCollegeLogin("ana", "wrong");
        Host.settle();
        assertEquals("Login failed!", ShadowToast.getTextOfLatestToast());
        // a senior-high student is only found through the second account form
        bridge.studentCollegeLogin("mika", "mika 123");
        Host.settle();
        assertEquals("Login failed!", ShadowToast.getTextOfLatestToast());

        // An empty password is caught before any request is made.
        bridge.parentCollegeLogin("rosa", "");
        Host.settle();
        assertEquals("Please enter username and password!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount()); // no request, so no answer's toast after it

        // down() names a loopback port that was just freed, so the request finds no listener.
        Host.saveAddress(down());
        bridge.employeeCollegeLogin("maria", "maria123");
        Host.settle();
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());

        // After all four refusals nothing is stored and no further activity was started.
        assertEquals(null, storedAccount());
        assertEquals(null, Host.follow());
    }

    @Test
    public void startWithValidStoredAccountOpensPortal() {
        Host.saveAddress(server);
        Host.storeAccount("201", "maria", "Maria Lim", "2", "1");

        assertTrue(Host.launch() instanceof MainActivity);
    }

    @Test
    public void startWithChangedAccountWipesItCancelsAlarmAndOpensLogin() {
        Host.saveAddress(server);
        Host.storeAccount("999", "gone", "Gone User", "1", "1");
        DataHandler handler = new DataHandler(Host.app()).open();
        // A message row, checked at the end to show the wipe reaches messages as well as the
        // account.
        handler.insertMessage("5001", "Prof. Reyes", "Hi", "2026-12-01", "0");
        handler.close();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // A repeating alarm every 10 * 1000 = 10 000 ms aimed at MyReceiver; the empty alarm list
        // afterward shows the launch cancelled it.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 1000,
                PendingIntent.getBroadcast(Host.app(), 0, new Intent(Host.app(), MyReceiver.class), 0));

        Activity screen = Host.launch();

        assertTrue(screen instanceof Login);
        assertEquals("User account has been changed!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The launch is expected to have stopped MyAlarmService as well.
        assertEquals(MyAlarmService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, storedAccount());
        handler = new DataHandler(Host.app()).open();
        assertEquals(0, handler.returnSingleMessage(5001).getCount());
        handler.close();
    }

    @Test
    public void startWithServerDownOrAnsweringNoJsonShowsErrorPageAndKeepsAccount() throws Exception {
        // Stored before any address is saved; each loop pass saves its own address before
        // launching.
        Host.storeAccount("101", "ana", "Ana Cruz", "1", "1");
        // a network's sign-in page answers every address with its own HTML
        HttpServer signInPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        signInPage.createContext("/", exchange -> {
            byte[] html = "<html>Sign in to the network</html>".getBytes();
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        signInPage.start();

        // Both a refused connection and a 200 answer whose body is HTML rather than JSON must lead
        // to the same error page.
        for (String address : new String[]{down(), "http://127.0.0.1:" + signInPage.getAddress().getPort()}) {
            Host.saveAddress(address);
            Activity screen = Host.launch();

            assertTrue(screen instanceof Prelogin);
            assertEquals("file:///android_asset/error.html", Host.url(screen));
            assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());
            // Indexing the row would throw if the account were gone, so this also shows it was
            // kept.
            assertEquals("101", storedAccount()[0]);
        }
        signInPage.stop(0);
    }
}
