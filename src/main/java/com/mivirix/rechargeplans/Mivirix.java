/*
 * Application object holding process-wide state: a plan list that code can set and read, and a
 * flag that opens MainActivity's drawer once.
 */
package com.mivirix.rechargeplans;

import android.app.Application;

import java.util.ArrayList;

public class Mivirix extends Application {

    private ArrayList<RechargePlan> plans;
    boolean drawerOpenPending = true;

    public ArrayList<RechargePlan> getPlans() {
        return plans;
    }

    public void setPlans(ArrayList<RechargePlan> plans) {
        this.plans = plans;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


}
