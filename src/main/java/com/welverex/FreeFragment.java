/*
 * Shows the free match list by feeding Constants.freeMatches to the row adapter in mode 0. The
 * list is built when the host activity is created and rebuilt whenever RefreshListView is called.
 * A swipe clears the spinner at once and hands the refresh to the host MainActivity with tab 0.
 * Tapping a row whose ads panel is visible passes that row's matchId to the host's ShowAd and
 * remembers the panel so HideAdsPanel can hide it later.
 */
package com.welverex;

import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONObject;

public class FreeFragment extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;

    ListView listView;

    Context context;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;

    RelativeLayout adsPanel;

    CustomAdapterMatches adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so RefreshListView can build the adapter.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_free, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        sharedPreferences = getActivity().getSharedPreferences("com.vipbettingtipspro.infos", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is stopped before the host refresh is requested, so it never stays
                // shown.
                swipeRefreshLayout.setRefreshing(false);
                ((MainActivity) getActivity()).SwipeToRefresh(0);
            }
        });


        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Stores the tapped row's panel in a field. HideAdsPanel acts on this most recent
                // tap, so it needs a tap to have happened first.
                adsPanel = (RelativeLayout) view.findViewById(R.id.adsPanel);

                // Whether the panel is visible was decided by the adapter's mode 0 rules.
                if(adsPanel.getVisibility() == View.VISIBLE){

                    try {

                        // The position maps directly into the adapter's list.
                        JSONObject json_obj =  adapter.getItem(position);

                        ((MainActivity) getActivity()).ShowAd(json_obj.get("matchId").toString());

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });


        return view;
    }

    /**
     * Hides only the panel of the last tapped row.
     */
    public void HideAdsPanel(){

        adsPanel.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the host activity exists, so the list fills on first display.
        RefreshListView();
    }

    public void RefreshListView(){

        // A null list leaves any earlier adapter in place.
        if(Constants.freeMatches != null){

            // A new adapter is built on each call, so changes to the shared list appear only after
            // this runs.
            adapter = new CustomAdapterMatches(context, R.layout.custom_list,Constants.freeMatches, 0);

            listView.setAdapter(adapter);
        }
    }
}
