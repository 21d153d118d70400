/*
 * Holds one call record as plain String fields, each with its own getter and setter. Nothing is
 * parsed, checked or derived, so every getter returns exactly the value last set, and null until
 * then. The fields include call, customer, product and status values, dates, and a technician's
 * id, name, mail and mobile.
 */
package com.tordaria.enkor.ui.call.pojo;

public class Call {
    /**
     * Every value, dates included, is stored as a String, so any parsing or formatting is left to
     * the code that reads the object.
     */
    private String call_id, cust, brand, cat, model, sl, dedt, rmk, p_nm, stat, attdt, srv_ct, p_rem, srv_ct_cp, cust_cont, close_date;

    /**
     * Reads tech_id, which is declared further down; Java lets methods use a field declared later
     * in the class, so this order has no effect.
     */
    public String getTech_id() {
        return tech_id;
    }
    /**
     * Returns close_date exactly as set, with no date parsing.
     */
    public String getClose_date() {
        return close_date;
    }

    public void setClose_date(String close_date) {
        this.close_date = close_date;
    }
    public void setTech_id(String tech_id) {
        this.tech_id = tech_id;
    }

    public String getTech_nm() {
        return tech_nm;
    }

    public void setTech_nm(String tech_nm) {
        this.tech_nm = tech_nm;
    }

    public String getTech_mail() {
        return tech_mail;
    }

    public void setTech_mail(String tech_mail) {
        this.tech_mail = tech_mail;
    }

    public String getTech_mob() {
        return tech_mob;
    }

    public void setTech_mob(String tech_mob) {
        this.tech_mob = tech_mob;
    }

    /**
     * The technician fields sit apart from the first group only by position in the source; they
     * behave like every other field and start out null.
     */
    private String tech_id, tech_nm, tech_mail, tech_mob;

    /**
     * Like all the accessors here, these copy a reference with no checks, so an empty string or
     * null passes through unchanged.
     */
    public String getCust_cont() {
        return cust_cont;
    }

    public void setCust_cont(String cust_cont) {
        this.cust_cont = cust_cont;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getCall_id() {
        return call_id;
    }

    public void setCall_id(String call_id) {
        this.call_id = call_id;
    }

    public String getCust() {
        return cust;
    }

    public void setCust(String cust) {
        this.cust = cust;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAttdt() {
        return attdt;
    }

    public void setAttdt(String attdt) {
        this.attdt = attdt;
    }

    public String getDedt() {
        return dedt;
    }

    public void setDedt(String dedt) {
        this.dedt = dedt;
    }

    public String getSrv_ct() {
        return srv_ct;
    }

    public void setSrv_ct(String srv_ct) {
        this.srv_ct = srv_ct;
    }

    public String getSrv_ct_cp() {
        return srv_ct_cp;
    }

    public void setSrv_ct_cp(String srv_ct_cp) {
        this.srv_ct_cp = srv_ct_cp;
    }

    public String getRmk() {
        return rmk;
    }

    public void setRmk(String rmk) {
        this.rmk = rmk;
    }

    public String getP_rem() {
        return p_rem;
    }

    public void setP_rem(String p_rem) {
        this.p_rem = p_rem;
    }

    public String getP_nm() {
        return p_nm;
    }

    public void setP_nm(String p_nm) {
        this.p_nm = p_nm;
    }
}
