package de.brabevia.android.custom_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.provider.MediaStore;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendStandIn;
import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.TestHost;
import de.brabevia.android.custom_layout.event.GetLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.event.GetLayoutEvent;
import de.brabevia.android.custom_layout.event.GotLayoutDefinitionEvent;
import de.brabevia.android.custom_layout.event.GotLayoutEvent;
import de.brabevia.android.custom_layout.model.ModelExtendedEvent;
import de.brabevia.android.custom_layout.model.ModelExtendedField;
import de.brabevia.android.custom_layout.model.ModelLayoutField;
import de.brabevia.android.license.FEATURE;

@RunWith(RobolectricTestRunner.class)
public class CustomLayoutRulesTest {

    private final List<GotLayoutEvent> layouts = new ArrayList<>();
    private final List<GotLayoutDefinitionEvent> definitions = new ArrayList<>();

    @Subscribe
    public void onGotLayoutDefinitionEvent(GotLayoutDefinitionEvent event) {
        definitions.add(event);
    }

    @Subscribe
    public void onGotLayoutEvent(GotLayoutEvent event) {
        layouts.add(event);
    }

    @Test
    public void offlineTheCachedLayoutKeepsItsFieldTypesAndStatus() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.WARNING);
        BrabeviaApplication.getCustomLayoutCommunicationBus().register(this);
        // online once: the job's definitions and the chosen layout are cached
        BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutDefinitionEvent(501));
        TestHost.waitFor(() -> definitions.size() == 1);
        BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutEvent(901));
        TestHost.waitFor(() -> layouts.size() == 1);
        BackendStandIn.stop();
        BrabeviaApplication.getCustomLayoutCommunicationBus().post(new GetLayoutEvent(901));
        TestHost.waitFor(() -> layouts.size() == 2);

        List<ModelLayoutField> fields = layouts.get(1).getLayout().getFields();
        assertEquals(3, fields.size());
        assertEquals(ModelLayoutField.Type.StringShort, fields.get(0).getType());
        assertEquals(ModelLayoutField.Status.REQUIRED, fields.get(0).getStatus());
        assertEquals(ModelLayoutField.Type.Bit, fields.get(1).getType());
        assertEquals(ModelLayoutField.Type.DateTime, fields.get(2).getType());
    }

    @Test
    public void eventKeepsItsFieldValuesWhenTheFormIsRecreated() throws Exception {
        ModelExtendedEvent event = new ModelExtendedEvent(901, 501, new Date());
        event.addExtraField(ModelExtendedField.getTextField(9011, ModelLayoutField.Type.StringShort, "Stairwell B"));
        event.addExtraField(ModelExtendedField.getBitField(9012, true));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(event, 0);
        parcel.setDataPosition(0);
        ModelExtendedEvent restored = parcel.readParcelable(ModelExtendedEvent.class.getClassLoader());

        assertEquals(2, restored.getExtraFields().size());
        assertEquals(event.getExtraField(9011).toJson().toString(), restored.getExtraField(9011).toJson().toString());
    }

    @Test
    public void cameraOpensOnceThePermissionIsGranted() {
        TestHost.startBackend();
        TestHost.loginAs("anna", "secret", "1234", FEATURE.WARNING);
        Intent intent = new Intent().putExtra(CustomLayoutActivity.EXTRA_JOB, 502);
        CustomLayoutActivity activity = Robolectric.buildActivity(CustomLayoutActivity.class, intent).setup().get();
        TestHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_defs") != null);
        androidx.recyclerview.widget.RecyclerView defs = activity.findViewById(R.id.recycler_view);
        CustomLayoutTest.layOut(defs);
        defs.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestHost.waitFor(() -> activity.findViewById(R.id.warning_add_photo) != null);

        activity.findViewById(R.id.warning_add_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }
}
