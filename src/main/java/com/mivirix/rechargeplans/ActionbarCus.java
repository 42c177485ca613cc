/*
 * A text span that applies one given Typeface both when its text is drawn and when it is measured.
 * A static helper stores a string preference under "rplans_".
 */
package com.mivirix.rechargeplans;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws and measures its text in the Typeface it is given. Used for titles, dialog
 * texts and menu items.
 */
public class ActionbarCus extends TypefaceSpan {
    private final Typeface typeface;

    /**
     * The family name goes only to the superclass; both overrides below use typeface and ignore
     * it, so DisplayActivity passes an empty family.
     */
    public ActionbarCus(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same typeface as drawing keeps the measured width equal to the drawn
        // width.
        paint.setTypeface(typeface);
    }

    /**
     * Stores the "rplans_" preference that AppFlowTask sends as X-Parse-Application-Id.
     */
    static void saveRechargeKey(Context context) {
        // commit() writes synchronously, so the value can be read as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("rplans_", PlansFragment.keyPartTwo).commit();
    }
}
