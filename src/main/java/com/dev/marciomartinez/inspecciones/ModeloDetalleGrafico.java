/*
 * Mutable holder for one row of chart detail: a flag read through EsPadre and five strings (sede,
 * depto, proceso, precerrada, cerrada). Every value is stored and returned unchanged, with no
 * checks or conversion.
 */
package com.dev.marciomartinez.inspecciones;

public class ModeloDetalleGrafico {
    private boolean esPadre;
    private  String sede;
    private String depto;
    private  String proceso;
    private  String precerrada;
    private  String cerrada;

    /**
     * The getter has no "is" or "get" prefix, so bean-naming tools will not see a property here.
     */
    public boolean EsPadre() {
        return esPadre;
    }

    public void setEsPadre(boolean esPadre) {
        this.esPadre = esPadre;
    }

    public String getSede() {
        return sede;
    }

    public void setSede(String sede) {
        this.sede = sede;
    }
    public String getDepto() {
        return depto;
    }

    public void setDepto(String depto) {
        this.depto = depto;
    }


    public String getProceso() {
        return proceso;
    }

    public void setProceso(String proceso) {
        this.proceso = proceso;
    }

    public String getPrecerrada() {
        return precerrada;
    }

    public void setPrecerrada(String precerrada) {
        this.precerrada = precerrada;
    }

    public String getCerrada() {
        return cerrada;
    }

    public void setCerrada(String cerrada) {
        this.cerrada = cerrada;
    }
}
