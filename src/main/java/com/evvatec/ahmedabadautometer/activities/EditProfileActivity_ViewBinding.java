/*
 * Assigns EditProfileActivity's four bound view fields by looking up their ids in a view tree, and
 * clears them again in unbind. The one-argument constructor uses the window's decor view as the
 * root, and the two-argument one does the lookups; each lookup fails if the id is missing or the
 * view has the wrong type.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvatec.ahmedabadautometer.R;

public class EditProfileActivity_ViewBinding implements Unbinder {
  private EditProfileActivity target;

  @UiThread
  public EditProfileActivity_ViewBinding(EditProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditProfileActivity_ViewBinding(EditProfileActivity target, View source) {
    this.target = target;

    target.etProfUsername = Utils.findRequiredViewAsType(source, R.id.etProfUsername,
        "field 'etProfUsername'", EditText.class);
    target.etProfUserEmail = Utils.findRequiredViewAsType(source, R.id.etProfUserEmail,
        "field 'etProfUserEmail'", TextView.class);
    target.etProfUserContact = Utils.findRequiredViewAsType(source, R.id.etProfUserContact,
        "field 'etProfUserContact'", EditText.class);
    target.ivEditProfileAvatar = Utils.findRequiredViewAsType(source, R.id.ivEditProfileAvatar,
        "field 'ivEditProfileAvatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditProfileActivity target = this.target;
    // target also serves as a once-only flag: nulling it here makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etProfUsername = null;
    target.etProfUserEmail = null;
    target.etProfUserContact = null;
    target.ivEditProfileAvatar = null;
  }
}
