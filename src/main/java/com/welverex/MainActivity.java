/*
 * Hosts a two-tab pager, with tab 0 for free tips and tab 1 for paid tips, and handles all server
 * traffic for both. Each request is a GetData task that appends an action to Constants.API_URL and
 * reads the reply off the main thread. Back on the main thread, it stores the parsed list or
 * credit count in Constants and has the matching fragment redraw. Paid tips and credits can load
 * only after SignIn has set Constants.userID, which every paid request carries.
 */
package com.welverex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welverex.stubs.AdStandIn;
import com.welverex.stubs.SignInStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {

    /**
     * GetData and the ad callback redraw through these references, so instantiateItem below points
     * them at the fragments the pager actually shows.
     */
    FreeFragment freeFragment = new FreeFragment();
    PaidFragment paidFragment = new PaidFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? freeFragment : paidFragment;
            }

            // After a restart the fragment manager hands back the restored fragments: keep those.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    freeFragment = (FreeFragment) fragment;
                } else {
                    paidFragment = (PaidFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.ucretsiz : R.string.ucretli);
            }
        });

        // Only the free list loads here, because the paid list needs the user id that SignIn sets.
        SwipeToRefresh(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.hakkinda);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, about.class));
        return true;
    }

    public void SwipeToRefresh(int fragmentId) {
        if (fragmentId == 0) {
            new GetData().execute("GetFreeMatches");
        } else {
            RefreshPaidMatches();
        }
    }

    public void ShowAd(final String matchId) {
        AdStandIn.show(this, new Runnable() {
            @Override
            public void run() {
                // The flag is stored per match in private preferences under matchId plus watched
                // (match 101 gives 101watched), so the uncovering outlives this activity.
                getSharedPreferences("com.vipbettingtipspro.infos", MODE_PRIVATE).edit().putBoolean(matchId + "watched", true).apply();
                freeFragment.HideAdsPanel();
            }
        });
    }

    public void SignIn() {
        // With no account the id is null and nothing else changes. Otherwise isLogined is set
        // before CheckLogined runs, and both requests carry the new id.
        Constants.userID = SignInStandIn.signIn(this);
        if (Constants.userID == null) {
            return;
        }
        Constants.isLogined = true;
        paidFragment.CheckLogined();
        RefreshPaidMatches();
        RefreshCredits();
    }

    public void RefreshPaidMatches() {
        new GetData().execute("GetPaidMatches&userId=" + Constants.userID);
    }

    public void RefreshCredits() {
        new GetData().execute("GetCredits&userId=" + Constants.userID);
    }

    public void setupBoughtMatches() {
        // optBoolean treats a missing purchased key as false. Constants.paidMatches must already
        // be loaded, since a null list throws at this loop. The dialog's OK button has no listener
        // and only closes it.
        List<JSONObject> boughtMatches = new ArrayList<>();
        for (JSONObject match : Constants.paidMatches) {
            if (match.optBoolean("purchased")) {
                boughtMatches.add(match);
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new CustomAdapterMatches(this, R.layout.custom_list, boughtMatches, 2));
        new AlertDialog.Builder(this).setView(listView).setPositiveButton(R.string.tamam, null).show();
    }

    /**
     * args[0] is the query text after action=, for example GetCredits&userId=u1. The action field
     * keeps it so onPostExecute can tell which reply arrived.
     */
    class GetData extends AsyncTask<String, String, String> {

        String action;

        @Override
        protected String doInBackground(String... args) {
            action = args[0];
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(Constants.API_URL + "action=" + action).openConnection();
                try {
                    // The \A delimiter makes the Scanner return the whole body as one token. An
                    // empty body or an HTTP error status throws, which ends in the null return
                    // below.
                    return new Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or malformed reply throws inside this try, leaving Constants, both lists and
            // the subtitle as they were.
            try {
                // startsWith is used because this action carries an &userId suffix. With 7 credits
                // the subtitle reads 7 followed by R.string.kredi.
                if (action.startsWith("GetCredits")) {
                    Constants.userCredit = new JSONObject(result).getInt("credits");
                    getSupportActionBar().setSubtitle(Constants.userCredit + " " + getString(R.string.kredi));
                    return;
                }
                JSONArray array = new JSONArray(result);
                List<JSONObject> matches = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    matches.add(array.getJSONObject(i));
                }
                // Only the exact free action fills the free list. Every other array reply replaces
                // the paid list, which is stored before the fragment redraws.
                if (action.equals("GetFreeMatches")) {
                    Constants.freeMatches = matches;
                    freeFragment.RefreshListView();
                } else {
                    Constants.paidMatches = matches;
                    paidFragment.RefreshListView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
