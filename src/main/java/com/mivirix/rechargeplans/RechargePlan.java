/*
 * Plain data holder for one plan; every field is a String, even amount and validity.
 */
package com.mivirix.rechargeplans;

public class RechargePlan {
    String operator;
    String circle;
    String planType;
    String planCategory;
    String amount;
    String talktime;
    String validity;
    String description;
    String location;
}
