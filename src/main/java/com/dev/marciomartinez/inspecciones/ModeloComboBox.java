/*
 * Plain holder for one entry of a selection list: two ids, a display text and a date string, all
 * stored exactly as given. toString returns only textoMiembro, so any adapter that shows items
 * through toString displays that text.
 */
package com.dev.marciomartinez.inspecciones;

public class ModeloComboBox {
    private  String idMiembro;
    private  String textoMiembro;
    private String fecha;
    private String idMiembro2;

    public String getIdMiembro2() {
        return idMiembro2;
    }

    public void setIdMiembro2(String idMiembro2) {
        this.idMiembro2 = idMiembro2;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getIdMiembro() {
        return idMiembro;
    }

    public void setIdMiembro(String idMiembro) {
        this.idMiembro = idMiembro;
    }

    public String getTextoMiembro() {
        return textoMiembro;
    }

    public void setTextoMiembro(String textoMiembro) {
        this.textoMiembro = textoMiembro;
    }


    /**
     * Returns null if setTextoMiembro was never called.
     */
    @Override
    public String toString() {
        return textoMiembro;
    }

}
