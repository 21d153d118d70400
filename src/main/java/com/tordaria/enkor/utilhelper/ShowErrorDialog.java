/*
 * Shows a one-button error dialog with the given title and text, and falls back to a long toast if
 * the dialog cannot be shown.
 */
package com.tordaria.enkor.utilhelper;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;

public class ShowErrorDialog {

    public static void showError(Context c, String title, String content){
        try {
            AlertView alert = new AlertView(title,content,AlertStyle.DIALOG);
            alert.addAction(new AlertAction("Ok", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));

            // The cast needs an AppCompatActivity. Any exception here, including a
            // ClassCastException for another kind of context, is caught and replaced by the
            // generic toast.
            alert.show((AppCompatActivity) c);
        }catch (Exception e){
            Toast.makeText(c,"Something Wrong Happened!",Toast.LENGTH_LONG).show();
        }

    }
}
