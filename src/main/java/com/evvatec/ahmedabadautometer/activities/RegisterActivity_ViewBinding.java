/*
 * Binds the four registration EditText fields of a RegisterActivity to required views by id,
 * searching the window's decor view by default or a supplied source view. unbind nulls those
 * fields and the stored target, so a second call throws IllegalStateException.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvatec.ahmedabadautometer.R;

public class RegisterActivity_ViewBinding implements Unbinder {
    private RegisterActivity target;

    @UiThread
    public RegisterActivity_ViewBinding(RegisterActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RegisterActivity_ViewBinding(RegisterActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when an id is absent or its view is not an EditText, and
        // its message names the field.
        target.etName = Utils.findRequiredViewAsType(source, R.id.etRegName, "field 'etName'", EditText.class);
        target.etMobile = Utils.findRequiredViewAsType(source, R.id.etRegMobile, "field 'etMobile'", EditText.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.etRegEmail, "field 'etEmail'", EditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.etRegPassword, "field 'etPassword'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RegisterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etName = null;
        target.etMobile = null;
        target.etEmail = null;
        target.etPassword = null;
    }
}
