/*
 * Shows the paid match list (row adapter mode 1) from Constants.paidMatches behind a login gate,
 * and runs the purchase flow. A tap copies that row's fields into instance fields. An unpurchased
 * waiting match opens a confirm dialog that checks Constants.userCredit against the price before
 * starting BuyMatch. An unpurchased finished match gets a cannot-buy dialog, and a purchased one
 * hands off to the host's setupBoughtMatches. After the background purchase request, the host is
 * asked to refresh both the paid matches and the credits.
 */
package com.welverex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PaidFragment extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;
    Context context;

    CustomAdapterMatches adapter;

    RelativeLayout signInButton;
    RelativeLayout mainLogin;

    /**
     * One dialog field is shared by all three dialogs, and each button dismisses whichever one was
     * stored last.
     */
    AlertDialog buyDialog;

    /**
     * These fields are filled from the most recently tapped row. BuyMatch reads matchId when it
     * runs, so it buys that row.
     */
    String code = null;
    String credits = null;
    String matchId = null;
    String purchased = null;
    String statu;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_paid, container, false);


        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);

        signInButton = (RelativeLayout) view.findViewById(R.id.sign_in_button);

        mainLogin = (RelativeLayout) view.findViewById(R.id.mainLogin);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(false);
                ((MainActivity) getActivity()).SwipeToRefresh(1);

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The position indexes Constants.paidMatches directly, which is the same list
                    // given to the adapter. If a key is missing, fields not yet reached keep their
                    // values from an earlier tap.
                    code = Constants.paidMatches.get(position).get("code").toString();
                    credits = Constants.paidMatches.get(position).get("credits").toString();
                    matchId = Constants.paidMatches.get(position).get("matchId").toString();
                    purchased = Constants.paidMatches.get(position).get("purchased").toString();
                    statu = Constants.paidMatches.get(position).get("status").toString();
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(purchased.equals("false")) {

                    // Only a waiting ("-1") match can be bought. Any other status gets the
                    // cannot-buy dialog.
                    if(statu.equals("-1")) {

                        buyDialog = new AlertDialog.Builder(getContext()).create();
                        buyDialog.setTitle(getString(R.string.bumacisatinalmakistiyormusunuz));
                        buyDialog.setMessage(getString(R.string.macücreti)  + " " + credits + " " + getString(R.string.kredi));

                        buyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.hayir), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buyDialog.dismiss();
                            }
                        });
                        buyDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.evet), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The price is parsed from the row's credits string. With
                                // userCredit 5, a price of "3" starts the purchase, while "7"
                                // shows the insufficient credit dialog.
                                if(Constants.userCredit >= Integer.parseInt(credits)) {

                                    // A fresh task is created for each purchase because an
                                    // AsyncTask instance can run only once.
                                    new BuyMatch().execute();
                                }else{

                                    buyDialog.dismiss();

                                    ShowNoCredit();
                                }
                            }
                        });
                        // Not cancelable, so only the buttons can close it.
                        buyDialog.setCancelable(false);
                        buyDialog.show();
                    }
                    else{

                        buyDialog = new AlertDialog.Builder(getContext()).create();
                        buyDialog.setTitle(getString(R.string.satinalinamaz));
                        buyDialog.setMessage(getString(R.string.bumacoynandı));

                        buyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.tamam), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buyDialog.dismiss();
                            }
                        });
                        buyDialog.setCancelable(false);
                        buyDialog.show();
                    }

                }
                else{

                    ((MainActivity) getActivity()).setupBoughtMatches();

                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).SignIn();
            }
        });

        // Applies the login state right after the views are found. It needs them, so it cannot run
        // earlier.
        CheckLogined();

        return view;
    }

    void ShowNoCredit(){

        buyDialog = new AlertDialog.Builder(getContext()).create();
        buyDialog.setTitle(getString(R.string.yetersizkredibaslik));
        buyDialog.setMessage(getString(R.string.yetersizkredi));

        buyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.tamam), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyDialog.dismiss();
            }
        });

        buyDialog.setCancelable(false);
        buyDialog.show();
    }

    /**
     * Constants.isLogined switches between the sign-in panel and the list, and disables
     * swipe-to-refresh while logged out.
     */
    public void CheckLogined(){

        if(Constants.isLogined){
            swipeRefreshLayout.setEnabled(true);
            mainLogin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        else{
            swipeRefreshLayout.setEnabled(false);
            mainLogin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RefreshListView();
    }

    public void RefreshListView(){

        if(Constants.paidMatches != null){

            // Mode 1 renders paid rows with placeholders until a row is purchased.
            adapter = new CustomAdapterMatches(context, R.layout.custom_list,Constants.paidMatches, 1);

            listView.setAdapter(adapter);
        }
    }

    /**
     * Sends the purchase request off the main thread and reports back on it.
     */
    class BuyMatch extends AsyncTask<String, String, String> {

        HttpURLConnection urlConnection;

        @Override
        protected String doInBackground(String... args) {

            StringBuilder result = new StringBuilder();

            try {
                // The query string is appended straight to API_URL, so that prefix must already
                // end where parameters can begin.
                URL url = new URL(Constants.API_URL + "action=PurchaseMatch" + "&userId=" + Constants.userID + "&matchId=" + matchId);
                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;

                // Lines are joined without separators.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Null tells onPostExecute that the request failed. The finally block still runs
                // before this returns.
                return null;
            }
            finally {
                urlConnection.disconnect();
            }

            // The response body is not examined, so any completed read counts as success here.
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result) {

            // Skips all UI work if the fragment has been detached while the request ran.
            if (getActivity() == null) {
                return;
            }

            // The failure toast is followed by the same refreshes, so the list and credits are
            // reloaded either way.
            if (result == null) {
                Toast.makeText(getActivity(), R.string.satinalinamadi, Toast.LENGTH_LONG).show();
            }

            ((MainActivity) getActivity()).RefreshPaidMatches();
            ((MainActivity) getActivity()).RefreshCredits();
        }

    }

}
