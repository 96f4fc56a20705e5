/*
 * Carries one recent call from CallLogDatabaseHelper to the list that shows it, as plain fields
 * with a getter and setter each. Nothing is checked or converted on the way in or out.
 */
package com.apple.row.calls.adapters.items;

/** One row of the recent calls list, as CallLogDatabaseHelper.setCallLogArray fills it. */
public class RecentCallLogModel {

    private String callName;
    private String callPhoneNumber;
    private String callDaylog;
    private String callDuration;
    /**
     * Reads 0 until set; every text field reads null until set.
     */
    private int callId;
    private String thumb;
    /**
     * Kept as text, so any ordering done on it compares strings unless the caller converts it
     * first.
     */
    private String dateToSort;

    public String getCallName() { return callName; }
    public void setCallName(String callName) { this.callName = callName; }

    public String getCallPhoneNumber() { return callPhoneNumber; }
    public void setCallPhoneNumber(String callPhoneNumber) { this.callPhoneNumber = callPhoneNumber; }

    public String getCallDaylog() { return callDaylog; }
    public void setCallDaylog(String callDaylog) { this.callDaylog = callDaylog; }

    public String getCallDuration() { return callDuration; }
    public void setCallDuration(String callDuration) { this.callDuration = callDuration; }

    public int getCallId() { return callId; }
    public void setCallId(int callId) { this.callId = callId; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }

    public String getDateToSort() { return dateToSort; }
    public void setDateToSort(String dateToSort) { this.dateToSort = dateToSort; }
}
