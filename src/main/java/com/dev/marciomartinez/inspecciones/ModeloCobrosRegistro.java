/*
 * Write-only record of one payment: client id, date, amount, note and coordinates. The offline
 * test finds these field names, in this order, as JSON keys under ListaRCobros, with monto written
 * as a double such as 80.0.
 */
package com.dev.marciomartinez.inspecciones;

public class ModeloCobrosRegistro {
    private int idCliente;
    private String fecha;
    private double monto;
    private String observacion;
    private String latitud;
    private String longitud;

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setMonto(double monto) {
        this.monto = monto;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }
}
