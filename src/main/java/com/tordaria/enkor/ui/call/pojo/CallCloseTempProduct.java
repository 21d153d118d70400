/*
 * Holds one temporary product row as six String fields with getters and setters and no checks. The
 * adapter shows brand, cnm, partcd and qnty, and sends sl to delete the row; refno is not read
 * there.
 */
package com.tordaria.enkor.ui.call.pojo;

public class CallCloseTempProduct {
    /**
     * Quantity is kept as text and shown as given, so it is never parsed as a number.
     */
    private String cnm, partcd, sl, refno, qnty, brand;

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCnm() {
        return cnm;
    }

    public void setCnm(String cnm) {
        this.cnm = cnm;
    }

    public String getPartcd() {
        return partcd;
    }

    public void setPartcd(String partcd) {
        this.partcd = partcd;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public String getQnty() {
        return qnty;
    }

    public void setQnty(String qnty) {
        this.qnty = qnty;
    }
}
