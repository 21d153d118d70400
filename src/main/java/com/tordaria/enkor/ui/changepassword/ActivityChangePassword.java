/*
 * Lets a logged-in user change their password. The three fields are checked in a fixed order, and
 * only the first failed check puts an error on its field. Once all pass, a confirm dialog asks
 * first, then the stored username with the old and new passwords is POSTed. On success the local
 * session is logged out, the login screen opens and this activity closes; on failure an error
 * dialog is shown. A progress spinner blocks input from the moment the request is queued until a
 * reply or an error arrives.
 */
package com.tordaria.enkor.ui.changepassword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.ActivityLogin;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePassword extends AppCompatActivity implements View.OnClickListener {
    ImageButton backBtn;
    TextView updateBtn;
    EditText oldpass, newpass, renewpass;
    /**
     * Built in a field initializer with this activity as context, so it exists before onCreate. It
     * supplies the username and performs logout.
     */
    DBController controller = new DBController(this);
    private KProgressHUD hud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initElements();
        onClickElements();
    }
    /**
     * Builds the spinner and looks up the views; onCreate must run it after setContentView, or
     * findViewById finds nothing.
     */
    private void initElements(){
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f);
        backBtn = findViewById(R.id.backBtn);
        updateBtn = findViewById(R.id.updateBtn);
        oldpass = findViewById(R.id.oldpass);
        newpass = findViewById(R.id.newpass);
        renewpass = findViewById(R.id.renewpass);
    }
    private void onClickElements(){
        backBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
    }

    /**
     * Handles both buttons through one listener, comparing the clicked view by reference.
     */
    @Override
    public void onClick(View view) {
        if(view==backBtn){
            onBackPressed();
        }
        if(view == updateBtn){
            // Inputs are trimmed, so surrounding spaces are not counted toward the length checks
            // or sent to the server.
            final String soldpass = oldpass.getText().toString().trim();
            final String snewpass = newpass.getText().toString().trim();
            String srenewpass = renewpass.getText().toString().trim();

            // Checks run in order, and only the first failure is flagged. For example, old "abc"
            // with new "12345" stops at "Minimum 6 Characters" on the new field, and the retype
            // field is never checked.
            if(soldpass.equals("")){
                oldpass.setError("Enter your old password");
            }else if(snewpass.equals("")){
                newpass.setError("Enter your new password");
            }else if(snewpass.length()<6){
                newpass.setError("Minimum 6 Characters");
            }else if(srenewpass.equals("")){
                renewpass.setError("Re enter your new password");
            }else if(srenewpass.length()<6){
                renewpass.setError("Minimum 6 Characters");
            }else if(!snewpass.equals(srenewpass)){
                // The retyped password is compared only here and is never sent; only the new
                // password goes to the server.
                renewpass.setError("Password Mismatched");
            }else{
                // Nothing is sent until the user confirms; the dialog warns that success ends the
                // session.
                AlertView alert = new AlertView("Want to change the password?", "We are going to log you out after successful submission", AlertStyle.DIALOG);
                alert.addAction(new AlertAction("Yes! Change Password" , AlertActionStyle.NEGATIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                        // The spinner cannot be cancelled, so the screen stays blocked until a
                        // listener dismisses it.
                        hud.show();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CHANGE_PASSWORD,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("Response", response);
                                        hud.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // A false "error" flag means success; a missing key
                                            // makes getBoolean throw and ends in the catch block
                                            // below.
                                            if (!jsonObject.getBoolean("error")) {
                                                // The local session is cleared before the login
                                                // screen opens, and finish removes this screen so
                                                // Back can't return to it.
                                                controller.logout();
                                                startActivity(new Intent(ActivityChangePassword.this, ActivityLogin.class));
                                                Toast.makeText(ActivityChangePassword.this,"Password Changed Successfully, please login again.", Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else {
                                                // The server's message is shown as given, and the
                                                // fields keep their text so the user can try again.
                                                ShowErrorDialog.showError(ActivityChangePassword.this,"Oops...", jsonObject.getString("message"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ShowErrorDialog.showError(ActivityChangePassword.this,"Oops...", e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();
                                        // Network or HTTP failures show Volley's message, and the
                                        // session is kept.
                                        ShowErrorDialog.showError(ActivityChangePassword.this,"Oops...", error.getMessage());
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("unm",controller.getPersonUsername());
                                param.put("opw",soldpass);
                                param.put("npw",snewpass);
                                return param;
                            }
                        };
                        RequestHandler.getInstance(ActivityChangePassword.this).addToRequestQueue(stringRequest);
                    }
                }));
                // "No" closes the dialog without sending anything.
                alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                    }
                }));
                alert.show(this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
