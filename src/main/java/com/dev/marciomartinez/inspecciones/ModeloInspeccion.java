/*
 * Carries one inspection record: ids for category, department, branch and site, dates and comments
 * as strings, status flags, and photos. The Bitmap fields are transient, so Java serialization,
 * and serializers such as Gson that skip transient fields, leave them out. Only imagenes2, a list
 * of strings, travels with a serialized copy. setDarSeguimiento is the one setter that returns
 * this for chaining; the others return void. Every flag starts as false.
 */
package com.dev.marciomartinez.inspecciones;

import android.graphics.Bitmap;

import java.util.List;

public class ModeloInspeccion {
    /**
     * These fields are package-private, so classes in this package can read or write them without
     * going through the accessors.
     */
    int idInspeccion;
    String categoria;
    String departamento;
    String fechaInspeccion;
    /**
     * Transient, so a deserialized copy has null here.
     */
    transient Bitmap imagen;
    int idCategoria;
    int idDepto;
    String personalInspeccion;
    String fechaEntrega;
    String comentario;
    /**
     * Also transient; imagenes2 is the list that survives serialization.
     */
    transient List<Bitmap> imagenes;
    List<String> imagenes2;
    /**
     * A primitive boolean, so it is never null. The three Boolean fields below start as false but
     * their setters accept null, and unboxing a null Boolean throws NullPointerException.
     */
    boolean darSeguimiento = false;
    Boolean activo = false;
    Boolean precierre = false;
    Boolean proceso = false;
    String correlativo;
    int idSucursal;
    int idSede;

    public boolean isDarSeguimiento() {
        return darSeguimiento;
    }

    /**
     * Returns this, so new ModeloInspeccion().setDarSeguimiento(true) yields the object itself;
     * chaining stops at the next void setter.
     */
    public ModeloInspeccion setDarSeguimiento(boolean darSeguimiento) {
        this.darSeguimiento = darSeguimiento;
        return this;
    }

    public int getIdSede() {
        return idSede;
    }

    public void setIdSede(int idSede) {
        this.idSede = idSede;
    }

    public int getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(int idSucursal) {
        this.idSucursal = idSucursal;
    }

    public String getCorrelativo() {
        return correlativo;
    }

    public void setCorrelativo(String correlativo) {
        this.correlativo = correlativo;
    }

    public Boolean getProceso() {
        return proceso;
    }

    public void setProceso(Boolean proceso) {
        this.proceso = proceso;
    }

    public Boolean getActivo() {
        return activo;
    }

    public void setActivo(Boolean activo) {
        this.activo = activo;
    }

    public Boolean getPrecierre() {
        return precierre;
    }

    public void setPrecierre(Boolean precierre) {
        this.precierre = precierre;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up here.
     */
    public List<String> getImagenes2() {
        return imagenes2;
    }

    public void setImagenes2(List<String> imagenes2) {
        this.imagenes2 = imagenes2;
    }

    public List<Bitmap> getImagenes() {
        return imagenes;
    }

    public void setImagenes(List<Bitmap> imagenes) {
        this.imagenes = imagenes;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public int getIdDepto() {
        return idDepto;
    }

    public void setIdDepto(int idDepto) {
        this.idDepto = idDepto;
    }

    public String getPersonalInspeccion() {
        return personalInspeccion;
    }

    public void setPersonalInspeccion(String personalInspeccion) {
        this.personalInspeccion = personalInspeccion;
    }

    public String getFechaEntrega() {
        return fechaEntrega;
    }

    public void setFechaEntrega(String fechaEntrega) {
        this.fechaEntrega = fechaEntrega;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public int getIdInspeccion() {
        return idInspeccion;
    }

    public void setIdInspeccion(int idInspeccion) {
        this.idInspeccion = idInspeccion;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getFechaInspeccion() {
        return fechaInspeccion;
    }

    public void setFechaInspeccion(String fechaInspeccion) {
        this.fechaInspeccion = fechaInspeccion;
    }

    public Bitmap getImagen() {
        return imagen;
    }

    public void setImagen(Bitmap imagen) {
        this.imagen = imagen;
    }
}
