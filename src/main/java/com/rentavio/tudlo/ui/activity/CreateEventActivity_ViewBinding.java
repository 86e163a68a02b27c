/*
 * Connects a CreateEventActivity to its views: the constructor finds each required view in a
 * source view, stores it in the activity's matching field, and attaches click listeners that call
 * the activity's handler methods. Three different views, the arrow icon, the location text and the
 * layout1 container, all route to toShowNearbyPlaces, while the two photo views call addNewPhoto
 * and removePhoto. Views with listeners are also kept in this object's own fields so unbind can
 * detach them later. After unbind the activity's fields are null again and the listeners are gone.
 */
package com.rentavio.tudlo.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentavio.tudlo.R;

public class CreateEventActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the views; unbind sets it to null, which is how a second unbind call is
   * detected.
   */
  private CreateEventActivity target;

  /**
   * Each view that got a click listener is kept here so unbind can clear it; layout1 and
   * imgAddPhoto have no activity field, so these are their only references.
   */
  private View removePhotoClickTarget;
  private View locationArrowClickTarget;
  private View postLocationClickTarget;
  private View nearbyLayoutClickTarget;
  private View addPhotoClickTarget;

  @UiThread
  public CreateEventActivity_ViewBinding(CreateEventActivity target) {
    // Uses the window's decor view as the search root, so any view in the activity's whole layout
    // can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateEventActivity_ViewBinding(final CreateEventActivity target, View source) {
    this.target = target;

    // findRequiredView throws when the id is missing from the source tree, and the quoted text
    // names the field or method in that error message.
    target.pbLocationLoader = Utils.findRequiredViewAsType(source, R.id.pbLocationLoader, "field 'pbLocationLoader'", ProgressBar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.imgRemovePhoto, "field 'imgRemovePhoto' and method 'removePhoto'");
    // The same view serves as a typed field and as a click source, so it is found once and then
    // cast to ImageView.
    target.imgRemovePhoto = Utils.castView(view, R.id.imgRemovePhoto, "field 'imgRemovePhoto'", ImageView.class);
    removePhotoClickTarget = view;
    // DebouncingOnClickListener ignores a click that follows another in quick succession, so a
    // fast double tap calls removePhoto only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.removePhoto();
      }
    });
    target.imgEventPhoto = Utils.findRequiredViewAsType(source, R.id.imgPhotoHolder, "field 'imgEventPhoto'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ivLocationArrowDown, "field 'ivLocationArrowDown' and method 'toShowNearbyPlaces'");
    target.ivLocationArrowDown = Utils.castView(view, R.id.ivLocationArrowDown, "field 'ivLocationArrowDown'", ImageView.class);
    locationArrowClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toShowNearbyPlaces();
      }
    });
    target.txtEventMessage = Utils.findRequiredViewAsType(source, R.id.event_message, "field 'txtEventMessage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.txt_post_location, "field 'postLocation' and method 'toShowNearbyPlaces'");
    target.postLocation = Utils.castView(view, R.id.txt_post_location, "field 'postLocation'", TextView.class);
    postLocationClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toShowNearbyPlaces();
      }
    });
    target.nearbyPlacesLv = Utils.findRequiredViewAsType(source, R.id.nearby_places, "field 'nearbyPlacesLv'", ListView.class);
    target.createEventLayout = Utils.findRequiredViewAsType(source, R.id.create_event_layout, "field 'createEventLayout'", RelativeLayout.class);
    target.nearbyLocationsLayout = Utils.findRequiredViewAsType(source, R.id.nearby_locations_layout, "field 'nearbyLocationsLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.layout1, "method 'toShowNearbyPlaces'");
    nearbyLayoutClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toShowNearbyPlaces();
      }
    });
    view = Utils.findRequiredView(source, R.id.imgAddPhoto, "method 'addNewPhoto'");
    addPhotoClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addNewPhoto();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateEventActivity target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field means the activity no longer holds any of these views after
    // unbinding.
    target.pbLocationLoader = null;
    target.imgRemovePhoto = null;
    target.imgEventPhoto = null;
    target.ivLocationArrowDown = null;
    target.txtEventMessage = null;
    target.postLocation = null;
    target.nearbyPlacesLv = null;
    target.createEventLayout = null;
    target.nearbyLocationsLayout = null;

    // Listeners are removed before the references are dropped, so a later click on a
    // still-attached view can no longer reach the activity.
    removePhotoClickTarget.setOnClickListener(null);
    removePhotoClickTarget = null;
    locationArrowClickTarget.setOnClickListener(null);
    locationArrowClickTarget = null;
    postLocationClickTarget.setOnClickListener(null);
    postLocationClickTarget = null;
    nearbyLayoutClickTarget.setOnClickListener(null);
    nearbyLayoutClickTarget = null;
    addPhotoClickTarget.setOnClickListener(null);
    addPhotoClickTarget = null;
  }
}
