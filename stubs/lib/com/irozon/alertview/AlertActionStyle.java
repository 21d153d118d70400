/* Stand-in for the AlertView library, which no registry here serves: the action styles. */
package com.irozon.alertview;

public enum AlertActionStyle { DEFAULT, POSITIVE, NEGATIVE }
