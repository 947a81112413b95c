/*
 * Holds one chart entry: a label, a department, a value and three counts named enProceso,
 * enPreCierre and enCerrada. The accessors add no logic. Each int stays 0 until it is set.
 */
package com.dev.marciomartinez.inspecciones;

public class ModeloGrafico1 {
    public int getEnCerrada() {
        return enCerrada;
    }

    public void setEnCerrada(int enCerrada) {
        this.enCerrada = enCerrada;
    }

    public int getEnPreCierre() {
        return enPreCierre;
    }

    public void setEnPreCierre(int enPreCierre) {
        this.enPreCierre = enPreCierre;
    }

    public int getEnProceso() {
        return enProceso;
    }

    public void setEnProceso(int enProceso) {
        this.enProceso = enProceso;
    }


    /**
     * These fields are public as well as wrapped by accessors, so direct writes and setter calls
     * change the same storage.
     */
    public String texto;
    public String departamento;
    public int valor;
    public int enProceso;
    public int enPreCierre;
    public int enCerrada;



    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }



    public int getValor() {
        return valor;
    }

    public void setValor(int valor) {
        this.valor = valor;
    }
}
