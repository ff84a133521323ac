/*
 * Shows a message or progress dialog built from views inflated into the activity's decor view and
 * rotated through a RotateLayout, not as a platform Dialog. The views are inflated on first use
 * and then reused. Each show hides the optional parts, fills in what the caller gave, and fades
 * the root in over 150 ms. A button click runs the caller's Runnable and then dismissDialog, which
 * fades the root out and sets it to GONE.
 */
package com.solronia.camera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solronia.camera.ui2.RotateLayout;
import com.solronia.camera.ui2.Rotatable;
import com.solronia.snap.R;

public final class RotateDialogController
    implements Rotatable
{
  private Activity activity;
  private View rootView;
  private RotateLayout rotateLayout;
  private View titleLayout;
  private TextView titleText;
  private ProgressBar progressSpinner;
  private TextView messageText;
  private View buttonLayout;
  private TextView button1;
  private TextView button2;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  private int layoutResId;

  public RotateDialogController(Activity activity) {
    this.activity = activity;
    this.layoutResId = R.layout.rotate_dialog;
  }

  private void inflateDialog() {
    // A non-null rootView means the views were already inflated, so later calls reuse them.
    if (this.rootView != null)
      return;

    ViewGroup decorView = (ViewGroup)this.activity.getWindow().getDecorView();
    // With a non-null root, inflate attaches the layout to the decor view and returns the decor
    // view, so the lookups below search the whole window.
    View dialogroot = this.activity.getLayoutInflater().inflate(this.layoutResId, decorView);
    this.rootView = dialogroot.findViewById(R.id.rotate_dialog_root_layout);
    this.rotateLayout = ((RotateLayout)dialogroot.findViewById(R.id.rotate_dialog_layout));
    this.titleLayout = dialogroot.findViewById(R.id.rotate_dialog_title_layout);
    this.buttonLayout = dialogroot.findViewById(R.id.rotate_dialog_button_layout);
    this.titleText = ((TextView)dialogroot.findViewById(R.id.rotate_dialog_title));
    this.progressSpinner = ((ProgressBar)dialogroot.findViewById(R.id.rotate_dialog_spinner));
    this.messageText = ((TextView)dialogroot.findViewById(R.id.rotate_dialog_text));
    this.button1 = ((Button)dialogroot.findViewById(R.id.rotate_dialog_button1));
    this.button2 = ((Button)dialogroot.findViewById(R.id.rotate_dialog_button2));
    this.fadeInAnimation = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_in);
    this.fadeOutAnimation = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_out);
    // Both fades are shortened to 150 ms, replacing the platform's default duration.
    this.fadeInAnimation.setDuration(150L);
    this.fadeOutAnimation.setDuration(150L);
  }

  private void resetViews() {
    inflateDialog();
    // Each show starts with title, spinner and buttons hidden, so nothing carries over from the
    // previous dialog.
    this.titleLayout.setVisibility(View.GONE);
    this.progressSpinner.setVisibility(View.GONE);
    this.button1.setVisibility(View.GONE);
    this.button2.setVisibility(View.GONE);
    this.buttonLayout.setVisibility(View.GONE);
  }

  private void showView() {
    // The fade-in is started before the view becomes VISIBLE.
    this.rootView.startAnimation(this.fadeInAnimation);
    this.rootView.setVisibility(View.VISIBLE);
  }

  public final void showMessage(String title, String message, String btnLabel1, Runnable btnHandler1, String btnLabel2, Runnable btnHandler2)
  {
    resetViews();

    if (title != null) {
      this.titleText.setText(title);
      this.titleLayout.setVisibility(View.VISIBLE);
    }
    // The message is set on every show; a null message leaves the text empty.
    this.messageText.setText(message);

    if (btnLabel1 != null) {
      this.button1.setText(btnLabel1);
      this.button1.setContentDescription(btnLabel1);
      this.button1.setVisibility(View.VISIBLE);
      this.button1.setOnClickListener(new PositiveClickListener(this, btnHandler1));
      // The button row becomes visible if either label is given and stays GONE when both are null.
      this.buttonLayout.setVisibility(View.VISIBLE);
    }

    if (btnLabel2 != null) {
      this.button2.setText(btnLabel2);
      this.button2.setContentDescription(btnLabel2);
      this.button2.setVisibility(View.VISIBLE);
      this.button2.setOnClickListener(new NegativeClickListener(this, btnHandler2));
      this.buttonLayout.setVisibility(View.VISIBLE);
    }

    showView();
  }

  public void showProgress(String message) {
    resetViews();
    this.messageText.setText(message);
    this.progressSpinner.setVisibility(View.VISIBLE);
    showView();
  }

  @Override
  public void setOrientation(int orientation, boolean animation)
  {
    // Inflates first, so the orientation can be set before the first show.
    inflateDialog();
    this.rotateLayout.setOrientation(orientation, animation);
  }

  public void dismissDialog() {
    // Returns when the dialog was never inflated or is already GONE, so repeated dismissals don't
    // replay the fade-out.
    if ((this.rootView == null) || (this.rootView.getVisibility() == View.GONE)) {
      return;
    }
    this.rootView.startAnimation(this.fadeOutAnimation);
    this.rootView.setVisibility(View.GONE);
  }
}
