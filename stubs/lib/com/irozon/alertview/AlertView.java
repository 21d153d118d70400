/*
 * Stand-in for the AlertView library, which no registry here serves: an alert with a title, a
 * message and one button per action, in the order added; a tap calls the action's listener and
 * closes the alert.
 */
package com.irozon.alertview;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;

public class AlertView {
    private final String title;
    private final String message;
    private final ArrayList<AlertAction> actions = new ArrayList<>();

    public AlertView(String title, String message, AlertStyle style) {
        this.title = title;
        this.message = message;
    }

    public void addAction(AlertAction action) {
        actions.add(action);
    }

    public void show(AppCompatActivity activity) {
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message).setView(buttons).create();
        for (AlertAction action : actions) {
            Button button = new Button(activity);
            button.setText(action.getTitle());
            if (action.getStyle() == AlertActionStyle.NEGATIVE) {
                button.setTextColor(0xFFC62828);
            } else if (action.getStyle() == AlertActionStyle.POSITIVE) {
                button.setTextColor(0xFF2E7D32);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    action.getAction().onActionClick(action);
                }
            });
            buttons.addView(button);
        }
        dialog.show();
    }
}
