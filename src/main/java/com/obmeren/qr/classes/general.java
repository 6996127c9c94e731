/*
 * Public-field record of a site and a device, each with id and name.
 */
package com.obmeren.qr.classes;

public class general {

    public int id;
    public String site_name;
    public int device_id;
    public String device_name;

}
