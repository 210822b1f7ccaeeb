package de.brabevia.android.checkpoint;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.checkpoint.models.ModelEvent;

/**
 * Hosts the plain warning form (WarningFragment) for the event handed in by
 * CheckpointListPresenter.createNewEvent.
 */
public class CheckpointWarningActivity extends AppCompatActivity implements IToolbarHostActivity {
    public static final String EXTRA_EVENT = "de.brabevia.android.occasion.intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the form, and the form its own event.
        if (savedInstanceState == null) {
            WarningFragment fragment = new WarningFragment();
            // Set before the fragment creates its view, which reads the event.
            fragment.setEvent((ModelEvent) getIntent().getSerializableExtra(EXTRA_EVENT));
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
