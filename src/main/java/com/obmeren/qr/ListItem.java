package com.obmeren.qr;

/**
 * One card of the scanned codes list in MainActivity.
 */
public class ListItem {

    public String code;

    public ListItem(String code) {
        this.code = code;
    }
}
