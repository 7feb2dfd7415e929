/*
 * Turns each match JSONObject into a list row, filling in the code, team names, time and date,
 * then choosing which panels show from the fragmentId given at construction. Mode 0 shows the free
 * prediction panel with status styling. Its ads panel is hidden unless the item's "ads" is "true"
 * and no per-match watched flag is stored in shared preferences. Modes 1 and 2 hide the ads and
 * free panels and show placeholder text with the credit cost. Once "purchased" is "true" they
 * reveal the prediction, and mode 2 can bring back a credits panel for lost matches.
 */
package com.welverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Every row field is read from the JSONObject by string key, and every value is compared in its
 * toString form.
 */
public class CustomAdapterMatches extends ArrayAdapter<JSONObject> {

    /**
     * Reopened on every getView call; only the per-match watched flag is read from it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;

    private Context context;
    /**
     * Rendering mode: 0 for free rows, 1 and 2 for paid-style rows. Any other value leaves every
     * panel as the layout inflates it.
     */
    private int fragmentId;

    public CustomAdapterMatches(Context context, int resource, List<JSONObject> objects, int fragmentId) {
        super(context, resource, objects);
        this.context = context;
        this.fragmentId = fragmentId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        sharedPreferences = context.getSharedPreferences("com.vipbettingtipspro.infos", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing convertView, so each row starts
        // from the layout's default visibilities and never keeps state from another position.
        View view = layoutInflater.inflate(R.layout.custom_list, null);

        try {

            // Returns the object at this position in the list given to the constructor.
            JSONObject json_obj =  getItem(position);


            // BOTTOM LINE

            RelativeLayout bottomLine = (RelativeLayout) view.findViewById(R.id.bottomLine);


            // MATCH INFORMATIONS


            TextView codeTxt =  (TextView) view.findViewById(R.id.codeText);
            TextView homeTeam =  (TextView) view.findViewById(R.id.homeTeam);
            TextView awayTeam =  (TextView) view.findViewById(R.id.awayTeam);
            TextView timeTxt =  (TextView) view.findViewById(R.id.timeText);
            TextView dateTxt =  (TextView) view.findViewById(R.id.dateText);

            // PANELS

            TextView tipTxtFree =  (TextView) view.findViewById(R.id.predictionTextFree);
            TextView rateTxtFree =  (TextView) view.findViewById(R.id.rateTextFree);

            TextView tipTxtPaid =  (TextView) view.findViewById(R.id.predictionTextPaid);
            TextView rateTxtPaid =  (TextView) view.findViewById(R.id.rateTextPaid);


            RelativeLayout adsPanel = (RelativeLayout) view.findViewById(R.id.adsPanel);
            RelativeLayout freePanel = (RelativeLayout) view.findViewById(R.id.freePanel);
            RelativeLayout paidPanel = (RelativeLayout) view.findViewById(R.id.paidPanel);


            // GET INFORMATIONS

            String matchId = json_obj.get("matchId").toString();

            // JSONObject.get throws when a key is missing. The catch at the bottom then ends the
            // binding, and later fields keep their layout defaults.
            codeTxt.setText(json_obj.get("code").toString());
            timeTxt.setText( json_obj.get("time").toString());
            dateTxt.setText( json_obj.get("date").toString());
            String statu = json_obj.get("status").toString();
            // Stays null in mode 1 until a purchased row reads it further down.
            String predictionType = null;

            // Modes 0 and 2 read predictionType up front, so a missing key there aborts the row
            // early.
            if(fragmentId == 0 || fragmentId == 2){
                predictionType = json_obj.get("predictionType").toString();
            }
            homeTeam.setText(json_obj.get("team1").toString());
            awayTeam.setText(json_obj.get("team2").toString());

            // Free mode: only the free panel and, at most, the ads panel stay visible.
            if(fragmentId == 0){ // IF FREE FRAGMENT

                paidPanel.setVisibility(View.GONE);

                TextView statuText = (TextView) view.findViewById(R.id.statuText);
                ImageView statuIcon = (ImageView) view.findViewById(R.id.statuIcon);

                tipTxtFree.setText( predictionType + " " + json_obj.get("prediction").toString());
                rateTxtFree.setText( json_obj.get("rate").toString());

                // "-1" uses the waiting icon and color, "0" the lose ones and "1" the win ones.
                // Any other status leaves the status text and icon as inflated.
                if(statu.equals("-1")){

                    statuText.setText(R.string.bekleme);
                    statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.waiting));
                    bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWaiting));

                }else if(statu.equals("0")){

                    statuText.setText(R.string.kaybetti);
                    statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lose));
                    bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorLose));

                }
                else if(statu.equals("1")){

                    statuText.setText(R.string.kazandi);
                    statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.win));
                    bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWin));

                }

                // The toString comparison accepts both a JSON boolean and the string "true", since
                // Boolean.TRUE.toString() gives "true".
                if(json_obj.get("ads").toString().equals("true")){

                    // The key is matchId followed by "watched", so match 42 is looked up as
                    // "42watched". The panel stays visible only while that flag is false or
                    // absent.
                    if(sharedPreferences.getBoolean(matchId + "watched",false) == true){

                        adsPanel.setVisibility(View.GONE);
                    }

                }else{

                    adsPanel.setVisibility(View.GONE);
                }

            }else if(fragmentId == 1 || fragmentId == 2){

                // Paid modes start with ads and free panels hidden. The purchased branch re-shows
                // the free panel, and mode 2 may re-show the ads panel.
                adsPanel.setVisibility(View.GONE);
                freePanel.setVisibility(View.GONE);


                // Placeholders are shown until a purchase hides the paid panel entirely.
                tipTxtPaid.setText(R.string.gizli);
                rateTxtPaid.setText(R.string.gizli);

                RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);

                TextView coinText = (TextView) view.findViewById(R.id.coinText);
                coinText.setText(json_obj.get("credits").toString());

                // A purchased value other than "true" or "false" keeps the placeholders and sets
                // no status.
                if(json_obj.get("purchased").toString().equals("true")) {

                    // Read again here because mode 1 skipped it above.
                    predictionType = json_obj.get("predictionType").toString();

                    freePanel.setVisibility(View.VISIBLE);
                    paidPanel.setVisibility(View.GONE);

                    TextView statuText = (TextView) view.findViewById(R.id.statuText);
                    ImageView statuIcon = (ImageView) view.findViewById(R.id.statuIcon);

                    tipTxtFree.setText( predictionType + " " + json_obj.get("prediction").toString());
                    rateTxtFree.setText( json_obj.get("rate").toString());


                    if(statu.equals("-1")){

                        statuText.setText(R.string.bekleme);
                        statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.waiting));
                        bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWaiting));

                    }else if(statu.equals("0")){

                        statuText.setText(R.string.kaybetti);
                        statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lose));
                        bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorLose));

                    }
                    else if(statu.equals("1")){

                        statuText.setText(R.string.kazandi);
                        statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.win));
                        bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWin));

                    }

                }
                else if(json_obj.get("purchased").toString().equals("false")) {

                    // Unpurchased rows get status styling only in mode 1. In mode 2 the status
                    // views keep their defaults.
                    if(fragmentId == 1){

                        TextView statuText = (TextView) view.findViewById(R.id.statuText);
                        ImageView statuIcon = (ImageView) view.findViewById(R.id.statuIcon);

                        if (statu.equals("-1")) {

                            statuText.setText(R.string.bekleme);
                            statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.waiting));
                            bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWaiting));

                        } else if (statu.equals("0")) {

                            statuText.setText(R.string.kaybetti);
                            statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lose));
                            bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorLose));

                        } else if (statu.equals("1")) {

                            statuText.setText(R.string.kazandi);
                            statuIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.win));
                            bottomLine.setBackgroundColor(context.getResources().getColor(R.color.colorWin));

                        }
                    }
                }

                // Mode 2 writes the prediction into the free panel whatever the purchase state,
                // but that panel is visible only when purchased is "true".
                if(fragmentId == 2){

                    String refunded = json_obj.get("refunded").toString();

                    tipTxtFree.setText( predictionType + " " + json_obj.get("prediction").toString());
                    rateTxtFree.setText( json_obj.get("rate").toString());

                    // A lost ("0") and not refunded match shows the ads panel again, which was
                    // hidden when the paid modes started, using the getcredits background.
                    if(statu.equals("0") && refunded.equals("false")){

                        adsPanel.setVisibility(View.VISIBLE);
                        adsPanel.setBackground(context.getResources().getDrawable(R.drawable.getcredits));
                    }

                }


            }

            // setTextSize(float) takes scaled pixels. A 14-character team name is shown at 16sp,
            // while 13 characters keep the layout size.
            if( homeTeam.getText().length() > 13){

                homeTeam.setTextSize(16);
            }
            if( awayTeam.getText().length() > 13){

                awayTeam.setTextSize(16);
            }

        } catch (Exception e) {
            // Any failure stops the binding here, and the partly filled row is still returned.
            e.printStackTrace();
        }

        return view;
    }
}
