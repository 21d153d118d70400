/*
 * Plain holder for one temporary product row, with every field kept as a String and reached only
 * through getter and setter pairs. The adapter reads brndnm, catnm, modelnm, odt and wdt to build
 * a row's text, and sends sl as the key of the delete request.
 */
package com.tordaria.enkor.ui.transfer.pojo;

public class TempProduct {

    /**
     * Nothing is validated or defaulted, so each getter returns null until its setter has run, and
     * string concatenation in the adapter would then print "null".
     */
    private String sl, modelsl,modelnm,brndsl,brndnm,catsl,catnm,pcs,odt,wdt;

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getModelsl() {
        return modelsl;
    }

    public void setModelsl(String modelsl) {
        this.modelsl = modelsl;
    }

    public String getModelnm() {
        return modelnm;
    }

    public void setModelnm(String modelnm) {
        this.modelnm = modelnm;
    }

    public String getBrndsl() {
        return brndsl;
    }

    public void setBrndsl(String brndsl) {
        this.brndsl = brndsl;
    }

    public String getBrndnm() {
        return brndnm;
    }

    public void setBrndnm(String brndnm) {
        this.brndnm = brndnm;
    }

    public String getCatsl() {
        return catsl;
    }

    public void setCatsl(String catsl) {
        this.catsl = catsl;
    }

    public String getCatnm() {
        return catnm;
    }

    public void setCatnm(String catnm) {
        this.catnm = catnm;
    }

    public String getPcs() {
        return pcs;
    }

    public void setPcs(String pcs) {
        this.pcs = pcs;
    }

    public String getOdt() {
        return odt;
    }

    public void setOdt(String odt) {
        this.odt = odt;
    }

    public String getWdt() {
        return wdt;
    }

    public void setWdt(String wdt) {
        this.wdt = wdt;
    }
}
