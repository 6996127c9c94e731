/*
 * Public-field incident record holding a local id, a server id, a name, the owning site's id and
 * name, and a numeric type.
 */
package com.obmeren.qr.classes;

public class incident {
    public int id;
    public int id_on_server;
    public String name;
    public int site_id;
    public String site_name;
    public int type;

    public incident(){}

    public incident(int id, int id_on_server, String name, int site_id, String site_name, int type) {
        this.id = id;
        this.id_on_server = id_on_server;
        this.name = name;
        this.site_id = site_id;
        this.site_name = site_name;
        this.type = type;
    }

    /**
     * Omits the local id, which then stays at the int default of 0.
     */
    public incident(int id_on_server, String name, int site_id, String site_name, int type) {
        this.id_on_server = id_on_server;
        this.name = name;
        this.site_id = site_id;
        this.site_name = site_name;
        this.type = type;
    }
}
