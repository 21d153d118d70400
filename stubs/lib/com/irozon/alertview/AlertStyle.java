/* Stand-in for the AlertView library, which no registry here serves: the dialog styles. */
package com.irozon.alertview;

public enum AlertStyle { DIALOG, IOS }
