/*
 * Public-field record of one incident contact: phone, name, message, and a way value that the
 * details adapter reads as 0 for SMS, 1 for call and 2 for both. It also carries local and server
 * ids.
 */
package com.obmeren.qr.classes;

public class incidentDetails {

    public int incident_id_on_server;
    public int site_id;
    public int id;
    public long incident_id;
    public int id_on_server;
    public String phone;
    public String name;
    public int way;
    public String message;

    public incidentDetails(){}

    public incidentDetails(int id, long incident_id, int id_on_server, String phone, String name, int way, String message) {
        this.id = id;
        this.incident_id = incident_id;
        this.id_on_server = id_on_server;
        this.phone = phone;
        this.name = name;
        this.way = way;
        this.message = message;
    }

    /**
     * Leaves id at 0; neither constructor sets site_id or incident_id_on_server.
     */
    public incidentDetails(long incident_id, int id_on_server, String phone, String name, int way, String message) {
        this.incident_id = incident_id;
        this.id_on_server = id_on_server;
        this.phone = phone;
        this.name = name;
        this.way = way;
        this.message = message;
    }
}
