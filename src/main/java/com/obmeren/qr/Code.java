package com.obmeren.qr;

/**
 * A scanned code, stored by cupboard in PracticeDatabaseHelper's table.
 */
public class Code {

    public Long _id;
    public String name;
    public String format;

    public Code() {
    }

    public Code(String contents, String format) {
        this.name = contents;
        this.format = format;
    }
}
