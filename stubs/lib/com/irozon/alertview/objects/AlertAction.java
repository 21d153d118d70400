/* Stand-in for the AlertView library, which no registry here serves: one button of an alert. */
package com.irozon.alertview.objects;

import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.interfaces.AlertActionListener;

public class AlertAction {
    private final String title;
    private final AlertActionStyle style;
    private final AlertActionListener action;

    public AlertAction(String title, AlertActionStyle style, AlertActionListener action) {
        this.title = title;
        this.style = style;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public AlertActionStyle getStyle() {
        return style;
    }

    public AlertActionListener getAction() {
        return action;
    }
}
