/*
 * Shows a login form, or goes straight to the home screen when DBController already reports person
 * "1" as stored. When the login button is tapped, the trimmed username and password are checked
 * for emptiness. They are then POSTed to the verify URL through the shared RequestHandler queue
 * while a blocking spinner is shown. On a reply whose "error" flag is false, the returned user
 * fields are written locally and ActivityHome opens. Otherwise the server message or failure text
 * appears in an error dialog.
 */
package com.tordaria.enkor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener {
    TextView loginBtn;

    EditText username, password;

    DBController controller = new DBController(this);
    /**
     * Shown just before the verify request is queued and dismissed first thing in both the success
     * and error callbacks.
     */
    private KProgressHUD hud;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // finish() does not return from onCreate, so the views below are still inflated and wired
        // before this activity closes.
        if (controller.isPersonExists("1")){
            Intent intent = new Intent(this, ActivityHome.class);
            startActivity(intent);
            finish();
        }
        initElements();
        onClickElements();
    }

    private void initElements() {

        // Not cancellable, so the user cannot dismiss the spinner while the request runs; 0.5f
        // dims the background by half.
        hud= KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).setDimAmount(0.5f);
        loginBtn = findViewById(R.id.loginBtn);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
    }

    private void onClickElements() {
        loginBtn.setOnClickListener(this);
        // The fields share this listener, but onClick acts only on loginBtn, so taps on them
        // trigger nothing extra.
        username.setOnClickListener(this);
        password.setOnClickListener(this);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so view inflation for this activity passes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        if (v==loginBtn){
            String unm = username.getText().toString().trim();
            String pwd = password.getText().toString().trim();
            // Username is checked before password, so only one error shows at a time: with both
            // fields empty, only the username error appears.
            if (unm.equals("")){
                username.setError("Enter username");
            }else if (pwd.equals("")){
                password.setError("Enter password");
            }else{
                hud.show();
                StringRequest stringRequest=new StringRequest(Request.Method.POST,
                        UrlConstants.URL_VERIFY,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse( String response ) {
                                hud.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // "error" must be present and boolean; a missing key or a
                                    // non-JSON body throws JSONException, which the catch below
                                    // turns into a dialog.
                                    if (!jsonObject.getBoolean("error")) {
                                        String username = jsonObject.getString("username");
                                        String name = jsonObject.getString("name");
                                        String mob = jsonObject.getString("mob");
                                        String loginid = jsonObject.getString("password");
                                        String usertype = jsonObject.getString("userlevel");
                                        // Inserts when no record "1" exists yet, otherwise updates
                                        // it, with the same values either way; the response's
                                        // "password" field is passed in the loginid position.
                                        if (!controller.isPersonExists("1")) {
                                            controller.insertPersonal(username, name, mob, "", loginid, usertype, "0", "");
                                        }else{
                                            controller.updatePersonal(username, name, mob, "", loginid, usertype, "0", "");
                                        }
                                        Intent intent = new Intent(ActivityLogin.this, ActivityHome.class);
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        ShowErrorDialog.showError( ActivityLogin.this,"Oops...", jsonObject.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ShowErrorDialog.showError( ActivityLogin.this,"Oops...", e.getMessage());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse( VolleyError error ) {
                                hud.dismiss();
                                ShowErrorDialog.showError( ActivityLogin.this,"Oops...", error.getMessage());
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params=new HashMap<>();
                        params.put( "unm", unm );
                        params.put( "pwd", pwd );
                        return params;
                    }
                };
                // The request goes into the app-wide singleton queue, so the callbacks above run
                // later, after onClick has returned.
                RequestHandler.getInstance(ActivityLogin.this).addToRequestQueue( stringRequest);
            }
        }

    }
}
