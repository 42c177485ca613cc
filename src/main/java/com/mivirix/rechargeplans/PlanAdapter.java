/*
 * Renders each RechargePlan as a row of the lstview layout with four text fields and asset fonts.
 * getView inflates a row only when no recycled view is given and caches that row's fields in a
 * ViewHolder stored as the view's tag. It then fills the fields from the plan at that position.
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlanAdapter extends ArrayAdapter<RechargePlan> {

    private Context context;
    ArrayList<RechargePlan> plans;
    Typeface boldTypeface = null;
    Typeface regularTypeface = null;

    public PlanAdapter(Context context, int textViewResourceId, List<RechargePlan> plans) {
        super(context, textViewResourceId, plans);
        this.context = context;
        // The cast requires the caller to pass an ArrayList, else construction throws
        // ClassCastException. The same list is shared with the base adapter, so both read the same
        // entries.
        this.plans = (ArrayList<RechargePlan>) plans;

        // Bold and regular fonts are loaded once per adapter, while the amount font is loaded
        // again for each newly inflated row.
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "Sansation_Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "Sansation_Regular.ttf");

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.lstview, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.amountView = view.findViewById(R.id.tx1);
            Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "Rupee_Foradian.ttf");
            viewHolder.amountView.setTypeface(iconFont);

            viewHolder.talktimeView = view.findViewById(R.id.tx2);
            viewHolder.talktimeView.setTypeface(boldTypeface);

            viewHolder.validityView = view.findViewById(R.id.tx3);
            viewHolder.validityView.setTypeface(boldTypeface);

            viewHolder.descriptionView = view.findViewById(R.id.tx4);
            viewHolder.descriptionView.setTypeface(regularTypeface);

            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        RechargePlan plan = plans.get(position);

        // With amount "199" the row shows the rs string, a space, then "199". A null amount or
        // talktime prints as "null".
        holder.amountView.setText(context.getResources().getString(R.string.rs) + " " + plan.amount);
        holder.descriptionView.setText(plan.description);
        holder.talktimeView.setText("Talktime: " + plan.talktime);
        holder.validityView.setText(String.valueOf(plan.validity));

        return view;
    }

    /**
     * Appended last to the "listFragment" preference by PlansFragment.storeListKey.
     */
    static String keySuffix = "XwtP1jrXmwI5";

    static class ViewHolder {
        public TextView amountView;
        public TextView talktimeView;
        public TextView validityView;
        public TextView descriptionView;
    }
}
