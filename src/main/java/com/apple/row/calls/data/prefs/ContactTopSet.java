/*
 * Keeps up to four Favourite entries as JSON strings in a private SharedPreferences file, one key
 * per numbered slot. Each setter serialises with Gson and writes with apply(), each remover
 * deletes its key, and each getter reads the string back and parses it into the class passed in.
 * Slots are independent, so writing slot 2 leaves slots 1, 3 and 4 untouched, and callers must use
 * the same slot number to reach the same entry.
 */
package com.apple.row.calls.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.apple.row.calls.adapters.items.Favourite;
import com.google.gson.Gson;

public class ContactTopSet implements ContactTopHelper {

    /**
     * Name of the preferences file that holds all four slots; changing it leaves entries already
     * saved under the old name unreachable.
     */
    public static final String PREF_NAME = "ContactStore";

    private static final String PREF_KEY_FAVOURITE_1 = "PREF_KEY_FAVOURITE_1";
    private static final String PREF_KEY_FAVOURITE_2 = "PREF_KEY_FAVOURITE_2";
    private static final String PREF_KEY_FAVOURITE_3 = "PREF_KEY_FAVOURITE_3";
    private static final String PREF_KEY_FAVOURITE_4 = "PREF_KEY_FAVOURITE_4";

    private final SharedPreferences mPrefs;

    public ContactTopSet(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setContactRemove1() {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after already sees the slot as empty.
        mPrefs.edit().remove(PREF_KEY_FAVOURITE_1).apply();
    }

    @Override
    public void setContactRemove2() {
        mPrefs.edit().remove(PREF_KEY_FAVOURITE_2).apply();
    }

    @Override
    public void setContactRemove3() {
        mPrefs.edit().remove(PREF_KEY_FAVOURITE_3).apply();
    }

    @Override
    public void setContactRemove4() {
        mPrefs.edit().remove(PREF_KEY_FAVOURITE_4).apply();
    }


    @Override
    public void setContact1(Favourite contact) {

        // Gson turns a null contact into the text "null", which the getter parses back to null, so
        // storing null reads back the same as an empty slot.
        String json = new Gson().toJson(contact);
        mPrefs.edit().putString(PREF_KEY_FAVOURITE_1, json).apply();
    }

    @Override
    public void setContact2(Favourite contact) {

        String json = new Gson().toJson(contact);
        mPrefs.edit().putString(PREF_KEY_FAVOURITE_2, json).apply();
    }

    @Override
    public void setContact3(Favourite contact) {
        String json = new Gson().toJson(contact);
        mPrefs.edit().putString(PREF_KEY_FAVOURITE_3, json).apply();
    }

    @Override
    public void setContact4(Favourite contact) {
        String json = new Gson().toJson(contact);
        mPrefs.edit().putString(PREF_KEY_FAVOURITE_4, json).apply();
    }

    @Override
    public Favourite getContact1(Class<Favourite> type) {
        // A missing key yields null; the else below covers only the try block, so parsing runs
        // only when a string was stored.
        String getcontact = mPrefs.getString(PREF_KEY_FAVOURITE_1, null);
        Gson gson = new Gson();
        Favourite response = null;
        if(getcontact == null){
            response = null;
        }else
        try{
            // Any exception from parsing, such as text that is not valid JSON for Favourite, is
            // swallowed and null is returned, so callers cannot tell a corrupt slot from an empty
            // one.
            response = gson.fromJson(getcontact,type);
        }catch(Exception e){

        }

        return response;
    }

    @Override
    public Favourite getContact2(Class<Favourite> type) {
        String getcontact = mPrefs.getString(PREF_KEY_FAVOURITE_2, null);
        Gson gson = new Gson();
        Favourite response = null;
        if(getcontact == null){
            response = null;
        }else
        try{
            response = gson.fromJson(getcontact,type);
        }catch(Exception e){

        }

        return response;
    }

    @Override
    public Favourite getContact3(Class<Favourite> type) {
        String getcontact = mPrefs.getString(PREF_KEY_FAVOURITE_3, null);
        Gson gson = new Gson();
        Favourite response = null;
        if(getcontact == null){
            response = null;
        }else
        try{
            response = gson.fromJson(getcontact,type);
        }catch(Exception e){

        }

        return response;
    }

    @Override
    public Favourite getContact4(Class<Favourite> type) {
        String getcontact = mPrefs.getString(PREF_KEY_FAVOURITE_4, null);
        Gson gson = new Gson();
        Favourite response = null;
        if(getcontact == null){
            response = null;
        }else
            try{
                response = gson.fromJson(getcontact,type);
            }catch(Exception e){

            }

        return response;
    }
}
