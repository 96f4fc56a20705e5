/*
 * Declares four numbered favourite slots, each with a setter that stores a Favourite, a remover
 * that clears it, and a getter that reads it back as the class passed in.
 */
package com.apple.row.calls.data.prefs;

import com.apple.row.calls.adapters.items.Favourite;

public interface ContactTopHelper {
    void setContactRemove1();

    void setContactRemove2();

    void setContactRemove3();

    void setContactRemove4();

    void setContact1(Favourite contact);

    void setContact2(Favourite contact);

    void setContact3(Favourite contact);

    void setContact4(Favourite contact);

    Favourite getContact1(Class<Favourite> type);

    Favourite getContact2(Class<Favourite> type);

    Favourite getContact3(Class<Favourite> type);

    Favourite getContact4(Class<Favourite> type);
}
