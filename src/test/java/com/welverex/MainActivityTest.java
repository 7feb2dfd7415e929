/*
 * Robolectric tests that drive MainActivity against ApiServer on port 8765, the port
 * Constants.API_URL names. Replies are read on background threads and handled on the main looper,
 * so tests poll with waitFor, which idles that looper between checks. Server data and the static
 * Constants fields outlive a single test, so setUp resets both before building the activity. Each
 * test then acts like a user and checks rows, dialogs and server state.
 */
package com.welverex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welverex.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each call rereads the match data and clears credits and purchases, but the server itself
        // starts only once.
        ApiServer.start(8765);
        Constants.userID = null;
        Constants.isLogined = false;
        Constants.userCredit = 0;
        Constants.freeMatches = null;
        Constants.paidMatches = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity has already queued GetFreeMatches. Waiting for that reply, and for
        // the free fragment to be tied to this activity, means every test starts from a loaded
        // free list.
        waitFor(() -> activity.freeFragment.context == activity && Constants.freeMatches != null);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The loop runs at most 500 rounds of 10 ms, about 5 seconds. Each round idles the main
        // looper so queued onPostExecute work runs, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static View row(ListView listView, int position) {
        // No recycled view is passed, so the row is built fresh from the adapter's current data.
        return listView.getAdapter().getView(position, null, listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void swipe(SwipeRefreshLayout swipeRefreshLayout) {
        // Calls the listener kept in the private field mListener, because setRefreshing does not
        // notify it. This skips the gesture and the spinner.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeRefreshLayout, "mListener").onRefresh();
    }

    void signIn(int credits) throws Exception {
        // Credits are seeded before sign-in so the first GetCredits already sees them. The shadow
        // account's name is what SignInStandIn returns as the user id.
        ApiServer.credits.put("tester@example.com", credits);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("tester@example.com", "com.google"));
        activity.paidFragment.signInButton.performClick();
        // The paid list and the credits arrive in separate requests, so both are awaited.
        waitFor(() -> Constants.paidMatches != null && activity.getSupportActionBar().getSubtitle() != null);
    }

    AlertDialog tapPaidTip(int position) throws Exception {
        activity.paidFragment.listView.performItemClick(row(activity.paidFragment.listView, position), position, position);
        // Returns the newest dialog, which assumes the tap opened one; otherwise an earlier dialog
        // comes back.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void buyFirstPaidTip() throws Exception {
        int credits = Constants.userCredit;
        AlertDialog dialog = tapPaidTip(0);
        assertEquals("Tip price: 5 credits", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the reloaded paid list to show the purchase and for the credits to drop by the
        // 5-credit price, for example from 12 to 7.
        waitFor(() -> Constants.paidMatches.get(0).getBoolean("purchased") && Constants.userCredit == credits - 5);
    }

    @Test
    public void startListsFreeTipsWithTheirStatus() {
        // Row 0 is still waiting, while rows 1 and 2 show the other two statuses. All values come
        // from the server's loaded data.
        View waiting = row(activity.freeFragment.listView, 0);
        assertEquals("101", text(waiting, R.id.codeText));
        assertEquals("Arsenal", text(waiting, R.id.homeTeam));
        assertEquals("Chelsea", text(waiting, R.id.awayTeam));
        assertEquals("15.12.2026", text(waiting, R.id.dateText));
        assertEquals("20:00", text(waiting, R.id.timeText));
        assertEquals("MS 1", text(waiting, R.id.predictionTextFree));
        assertEquals("1.85", text(waiting, R.id.rateTextFree));
        assertEquals("Waiting", text(waiting, R.id.statuText));
        assertEquals("Lost", text(row(activity.freeFragment.listView, 1), R.id.statuText));
        assertEquals("Won", text(row(activity.freeFragment.listView, 2), R.id.statuText));
        assertEquals(4, activity.freeFragment.listView.getAdapter().getCount());
    }

    @Test
    public void swipeRefreshShowsChangedFreeTips() throws Exception {
        // Changing the server's in-memory copy is enough, because the next GetFreeMatches
        // serialises it afresh.
        ApiServer.freeMatches.get(0).put("team1", "Everton");
        swipe(activity.freeFragment.swipeRefreshLayout);
        waitFor(() -> text(row(activity.freeFragment.listView, 0), R.id.homeTeam).equals("Everton"));
    }

    @Test
    public void menuOpensAbout() {
        shadowOf(activity).clickMenuItem(0);
        assertEquals(about.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchingAnAdUncoversTheTip() throws Exception {
        ListView listView = activity.freeFragment.listView;
        View covered = row(listView, 0);
        assertEquals(View.VISIBLE, covered.findViewById(R.id.adsPanel).getVisibility());
        assertEquals(View.GONE, row(listView, 1).findViewById(R.id.adsPanel).getVisibility());
        listView.performItemClick(covered, 0, 0);
        assertEquals(View.GONE, covered.findViewById(R.id.adsPanel).getVisibility());
        swipe(activity.freeFragment.swipeRefreshLayout);
        // The adapter check comes first so row is never called on a list without one. After the
        // refresh, row 0 stays uncovered through the stored watched flag while row 3 stays
        // covered, showing the flag is per match.
        waitFor(() -> listView.getAdapter() != null && row(listView, 0).findViewById(R.id.adsPanel).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(listView, 3).findViewById(R.id.adsPanel).getVisibility());
    }

    @Test
    public void signInShowsPaidTipsAndCredits() throws Exception {
        assertEquals(View.VISIBLE, activity.paidFragment.mainLogin.getVisibility());
        assertEquals(View.GONE, activity.paidFragment.listView.getVisibility());
        signIn(0);
        assertEquals(View.GONE, activity.paidFragment.mainLogin.getVisibility());
        assertEquals(View.VISIBLE, activity.paidFragment.listView.getVisibility());
        View tip = row(activity.paidFragment.listView, 0);
        // Until a tip is bought the server strips its prediction fields, so the row shows Hidden
        // next to the price of 5.
        assertEquals("Hidden", text(tip, R.id.predictionTextPaid));
        assertEquals("5", text(tip, R.id.coinText));
        assertEquals("Waiting", text(tip, R.id.statuText));
        assertEquals("0 credits", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void swipeRefreshShowsChangedPaidTips() throws Exception {
        signIn(0);
        ApiServer.paidMatches.get(0).put("team2", "Hearts");
        swipe(activity.paidFragment.swipeRefreshLayout);
        waitFor(() -> text(row(activity.paidFragment.listView, 0), R.id.awayTeam).equals("Hearts"));
    }

    @Test
    public void buyingWithEnoughCreditsShowsTheTipAndLowersCredits() throws Exception {
        signIn(12);
        buyFirstPaidTip();
        View tip = row(activity.paidFragment.listView, 0);
        assertEquals(View.VISIBLE, tip.findViewById(R.id.freePanel).getVisibility());
        // After purchase the server includes the prediction and rate, which the free panel
        // reveals, and the credits fall from 12 to 7.
        assertEquals("MS 2", text(tip, R.id.predictionTextFree));
        assertEquals("2.40", text(tip, R.id.rateTextFree));
        assertEquals("7 credits", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void buyingEndsQuietlyOnceThePaidPageIsGone() throws Exception {
        signIn(12);
        tapPaidTip(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().beginTransaction().remove(activity.paidFragment).commitNow();
        AtomicBoolean bought = new AtomicBoolean();
        // The marker runs only after tasks queued earlier on AsyncTask's serial executor, so once
        // it has run, a purchase task queued by the click has finished its network step. The final
        // idle then runs that task's main-thread completion with the fragment gone. The test
        // passes if nothing throws and the server charged 12 minus 5.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> bought.set(true));
        waitFor(bought::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, (int) ApiServer.credits.get("tester@example.com"));
    }

    @Test
    public void buyingFailsWithoutCreditsOrOnceTheMatchIsPlayed() throws Exception {
        signIn(4);
        tapPaidTip(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With 4 credits against a price of 5 the server refuses the purchase. Row 1 gets a
        // different refusal, and neither tap changes the server's 4 credits.
        waitFor(() -> "Not enough credits".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("Cannot be bought", shadowOf(tapPaidTip(1)).getTitle().toString());
        assertEquals(4, (int) ApiServer.credits.get("tester@example.com"));
    }

    @Test
    public void tapOnBoughtTipShowsBoughtTips() throws Exception {
        signIn(5);
        buyFirstPaidTip();
        // Signing in with exactly 5 credits leaves 0 after the buy, and status 0 on the server
        // shows as Lost once the list is refreshed.
        ApiServer.paidMatches.get(0).put("status", 0);
        swipe(activity.paidFragment.swipeRefreshLayout);
        waitFor(() -> Constants.paidMatches.get(0).getInt("status") == 0);
        tapPaidTip(0);
        // Tapping a bought tip opens a dialog whose view is a ListView of purchased tips only, as
        // setupBoughtMatches builds it.
        ListView bought = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(1, bought.getAdapter().getCount());
        View tip = row(bought, 0);
        assertEquals("MS 2", text(tip, R.id.predictionTextFree));
        assertEquals("Lost", text(tip, R.id.statuText));
        assertEquals(View.VISIBLE, tip.findViewById(R.id.adsPanel).getVisibility());
    }
}
