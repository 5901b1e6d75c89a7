/*
 * Base activity that, when created, reads username and userpass from the launching Intent's
 * extras, gets the device id through Constants.getDeviceId and locks the screen orientation. A
 * subclass that calls setInactiveConfigRotation before super.onCreate keeps the instance
 * setOrientation methods from changing orientation at all. The static setOrientation can lock any
 * Activity, and strToMenu and toUpperFirst turn underscore-separated names into menu labels.
 */
package com.android.lib.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import com.android.lib.util.constantes.Constants;

public class XActivity extends Activity{

    protected String TAG = this.getClass().getName();

    protected String username;
    protected String userpass;
    protected String imei;
    protected boolean inactiveConfigRotation=false;

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getUserpass() {
        return userpass;
    }
    public void setUserpass(String userpass) {
        this.userpass = userpass;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras	= this.getIntent().getExtras();
        // The launching Intent must carry an extras Bundle; a missing key leaves the credential
        // null.
        this.username	= extras.getString("username");
        this.userpass	= extras.getString("userpass");
        this.imei       = Constants.getDeviceId(this);
        // Runs on every creation, including recreation, so the lock follows the screen shape at
        // that moment.
        setOrientation();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "XActivity start " );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "XActivity resume " );
    }

    public void setInactiveConfigRotation() {
        this.inactiveConfigRotation=true;
    }

    /**
     * Does nothing once setInactiveConfigRotation has been called; the same holds for the overload
     * below.
     */
    public void setOrientation(){
        if (!inactiveConfigRotation) {
            setOrientation(this,null);
        }
    }

    public void setOrientation(Integer orientation){
        if (!inactiveConfigRotation) {
            setOrientation(this,orientation);
        }
    }


    /**
     * With null, the activity is locked to landscape or portrait, whichever matches the current
     * screen shape; otherwise the value is used unchanged as an ActivityInfo SCREEN_ORIENTATION
     * constant.
     */
    public static void setOrientation(Activity context,Integer orientation){
        if (orientation == null){
            Display display = context.getWindowManager().getDefaultDisplay();
            // Width and height are swapped at ROTATION_90 and ROTATION_270. For example, 800x480
            // reported at ROTATION_90 gives width 480 and height 800, so portrait. A square screen
            // also gives portrait.
            boolean turned = display.getOrientation()==Surface.ROTATION_90 || display.getOrientation()==Surface.ROTATION_270;
            int width = turned ? display.getHeight() : display.getWidth();
            int height = turned ? display.getWidth() : display.getHeight();
            if (width > height) {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else {
            context.setRequestedOrientation(orientation);
        }
    }


    protected void alert(String msg){
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Each underscore-separated word is capitalised and prefixed with a space, so "user_list"
     * gives " User List" with a leading space; null gives "", and "" gives " " because splitting
     * it yields one empty word.
     */
    public String strToMenu(String str){
        String ret = "";
        if(str != null){
            for(String wrd : str.split("_")){
                ret +=" "+toUpperFirst(wrd);
            }
            return ret;
        }
        return ret;
    }

    /**
     * Capitalises the first letter and lowercases the rest, so "hELLO" gives "Hello"; null and ""
     * come back unchanged.
     */
    public String toUpperFirst(String str) {
        return str != null && !str.isEmpty() ? (str.substring(0, 1).toUpperCase()+str.substring(1).toLowerCase()) : str;
    }

}
