/* Stand-in for the AlertView library, which no registry here serves: an action's callback. */
package com.irozon.alertview.interfaces;

import com.irozon.alertview.objects.AlertAction;

public interface AlertActionListener {
    void onActionClick(AlertAction action);
}
