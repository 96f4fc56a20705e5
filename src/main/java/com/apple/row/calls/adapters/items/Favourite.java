package com.apple.row.calls.adapters.items;

/** A favourite contact, stored by ContactTopSet as Gson JSON. */
public class Favourite {

    private String name;
    private String number;

    public Favourite(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() { return name; }

    public String getNumber() { return number; }
}
