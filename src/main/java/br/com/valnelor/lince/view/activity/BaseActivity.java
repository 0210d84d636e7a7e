/*
 * Base for the app's activities: it keeps a reference to the activity in isto and offers a back
 * action and a keyboard-hiding helper.
 */
package br.com.valnelor.lince.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity extends Activity {

    /**
     * Set in onCreate, so subclasses must call super.onCreate before using it, including from
     * dialogs and background threads.
     */
    protected Activity isto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isto = this;
    }

    /**
     * Target for a back button in layouts; it acts like the system back key.
     */
    public void actionVoltar(View view)
    {
        onBackPressed();
    }

    protected void hideKeyboard() {

        // Only when some view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
