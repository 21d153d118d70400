/*
 * Builds the full address of each backend endpoint by joining one root address, fixed once when
 * the class is loaded, to a script name, and exposes each result as a read-only string.
 */
package com.tordaria.enkor.utilhelper;

public class UrlConstants {
    /**
     * Must end with a slash, because every endpoint below appends its file name with no separator
     * of its own. The system property enkor.root_url points it elsewhere, such as at the backend
     * stand-in on this machine.
     */
    private final static String ROOT_URL = System.getProperty("enkor.root_url", "https://backend.example/app/");

    public final static String URL_VERIFY = ROOT_URL + "verify.php";
    public final static String URL_FILTER_LISTS = ROOT_URL + "all.php";
    public final static String URL_CALL_LIST = ROOT_URL + "asgn_call_lst.php";
    public final static String URL_CALL_CLOSE_DETAILS = ROOT_URL + "call_close.php";
    public final static String URL_DASHBOARD = ROOT_URL + "dashboard.php";
    public final static String URL_GET_BARCODE_WARRANTY = ROOT_URL + "get_warranty.php";
    public final static String URL_GET_PRODUCT_FROM_BARCODE = ROOT_URL + "get_product.php";
    /**
     * The path differs from URL_CALL_CLOSE_DETAILS only by the trailing s, so the two constants
     * are not interchangeable.
     */
    public final static String URL_CLOSE_CALL_SUBMIT = ROOT_URL + "call_closes.php";
    public final static String URL_GET_SCAN_PRODUCT_DETAILS = ROOT_URL + "get_product_1.php";
    public final static String URL_ADD_PRODUCT_TO_TEMP = ROOT_URL + "add_product.php";
    public final static String URL_DELETE_TEMPORARY_PRODUCT = ROOT_URL + "temp_pro_del.php";
    public final static String URL_CHANGE_PASSWORD = ROOT_URL + "change_pass.php";
    public final static String URL_WORK_DONE = ROOT_URL + "work_done.php";
    public final static String URL_ASSIGN_TECHNICIAN = ROOT_URL + "assin_tec.php";
    public final static String URL_GET_DISTRIBUTOR = ROOT_URL + "distributer.php";
    public final static String URL_GET_STOCK_QTY = ROOT_URL + "get_stk.php";
    public final static String URL_TEMPORARY_ADD_PRODUCT = ROOT_URL + "add_temp_call.php";
    public final static String URL_DELETE_CALL_CLOSE_TEMPORARY_PRODUCT = ROOT_URL + "temp_del.php";
    public final static String URL_GET_TEMPORARY_PRODUCT_LIST = ROOT_URL + "temp_lst.php";
    public final static String URL_GET_TEMPORARY_LIST = ROOT_URL + "trnsfr_tmp.php";
    public final static String URL_SUBMIT_TRANSFER = ROOT_URL + "trnsfrs.php";
    /**
     * The path differs from URL_GET_BARCODE_WARRANTY only by the trailing 1, so the two constants
     * are not interchangeable.
     */
    public final static String URL_CHECK_WARRANTY = ROOT_URL + "get_warranty1.php";
}
