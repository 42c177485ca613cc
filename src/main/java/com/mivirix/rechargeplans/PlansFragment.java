/*
 * Shows the plans of one category in a list and opens an offer screen on tap. newInstance packs
 * category, service and circle into one comma string, and onCreate splits it. onCreateView
 * captures the ListView. onActivityCreated copies the application's matching plans into a
 * PlanAdapter and wires the click handler. The class also carries static helpers that
 * SplashActivity uses for the stored key and for Base64 encoding.
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PlansFragment extends Fragment {

    private ListView listView;
    public String category;
    public String service;
    public String circle;

    static String keyPartOne = "eaNzEyw1a";

    /**
     * Shared by every instance and never reset, so it counts taps since the process started; the
     * handler passes it on as "k1".
     */
    static int clickCount;
    static String keyPartTwo = "3GrujNWN2TCNwaV30i";

    static void storeListKey(Context context) {
        // Concatenates OfferDescription.keyFragmentM, Policy.keyFragmentK and
        // PlanAdapter.keySuffix in that order. The commit is synchronous, so SplashActivity can
        // read "listFragment" right after calling this.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("listFragment", OfferDescription.keyFragmentM + Policy.keyFragmentK + PlanAdapter.keySuffix).commit();
    }

    public static PlansFragment newInstance(String text) {
        // text must have at least three comma-separated parts, for example "topup,svc,north".
        PlansFragment f = new PlansFragment();
        Bundle b = new Bundle();
        b.putString("category", text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Mivirix mivirixContext = ((Mivirix) getActivity().getApplicationContext());
        ArrayList<RechargePlan> plans = mivirixContext.getPlans();
        ArrayList<RechargePlan> rechargePlans = new ArrayList<RechargePlan>();

        // When the application holds no plans, no adapter is set and the list stays empty.
        if (plans != null) {
            for (int i = 0; i < plans.size(); i++) {
                try {
                    // Matching ignores case. A plan whose planCategory is null throws here and is
                    // skipped by the catch, and the rest of the loop keeps running.
                    if (plans.get(i).planCategory.equalsIgnoreCase(category.toLowerCase())) {

                        // Each match is copied field by field into rechargePlans, the list that
                        // both the adapter and the click handler index by position.
                        RechargePlan plan = new RechargePlan();

                        plan.amount = plans.get(i).amount;
                        plan.circle = plans.get(i).circle;
                        plan.description = plans.get(i).description;
                        plan.location = plans.get(i).location;
                        plan.operator = plans.get(i).operator;
                        plan.planCategory = plans.get(i).planCategory;
                        plan.planType = plans.get(i).planType;
                        plan.talktime = plans.get(i).talktime;
                        plan.validity = plans.get(i).validity;

                        rechargePlans.add(plan);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                PlanAdapter adapter = new PlanAdapter(PlansFragment.this.getActivity(), 0, rechargePlans);
                // listView was set in onCreateView, which runs before onActivityCreated.
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                        clickCount += 1;

                        Intent myIntent = new Intent(getActivity(), OfferDescription.class);
                        Bundle extras = new Bundle();

                        // Amount and talktime are turned into strings by concatenation, so a null
                        // becomes "null".
                        extras.putString("price", "" + rechargePlans.get(i).amount);
                        extras.putString("validity", rechargePlans.get(i).validity);
                        extras.putString("talktime", "" + rechargePlans.get(i).talktime);
                        extras.putString("service", service);
                        extras.putString("circle", circle);
                        extras.putString("description", rechargePlans.get(i).description);
                        extras.putInt("k1", clickCount);

                        myIntent.putExtras(extras);
                        getActivity().startActivity(myIntent);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For "topup,svc,north" this gives category "topup", service "svc" and circle "north".
        // Extra parts are ignored, and fewer than three throw ArrayIndexOutOfBoundsException here.
        category = getArguments().getString("category").split(",")[0];
        service = getArguments().getString("category").split(",")[1];
        circle = getArguments().getString("category").split(",")[2];
    }

    static String base64Encode(String str) {
        String encodedString = null;

        try {
            // NO_WRAP keeps the result on one line. Any exception, such as a null str, leaves the
            // result null, which SplashActivity checks for.
            encodedString = Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch(Exception exc) {

        }
        return encodedString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retValue = inflater.inflate(R.layout.allplans, container, false);
        retValue.setTag("com.mivirix.rechargeplans.RechargePlansListFragment.text");
        listView = retValue.findViewById(R.id.listview);
        return retValue;
    }
}
