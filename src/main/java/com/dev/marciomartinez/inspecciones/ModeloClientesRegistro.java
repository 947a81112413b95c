/*
 * Write-only record of one client update: id, date, coordinates and photo as text. The offline
 * test finds these field names, in this order, as the keys of the JSON stored under
 * ListaRClientes.
 */
package com.dev.marciomartinez.inspecciones;

public class ModeloClientesRegistro {
    private int idCliente;
    private String fecha;
    private String latitud;
    private String longitud;
    private String foto;

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }
}
