/*
 * Lets the user pick a job through an embedded JobSearchFragment and returns it to the caller as
 * an activity result under RESULT_JOB. The fragment reports the choice through onJobSelected,
 * which sets RESULT_OK and finishes. The fragment is saved in the instance state so that the same
 * instance is found again after recreation.
 */
package de.brabevia.android.checkpoint;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.checkpoint.helpers.OnJobSelectedCallback;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.nfc.JobSearchFragment;

public class JobSelectActivity extends AppCompatActivity implements OnJobSelectedCallback, IToolbarHostActivity {
    public static final String RESULT_JOB = "de.brabevia.android.checkpoint.job_selected";
    private JobSearchFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_select);

        // On first creation the fragment is added; after recreation it is fetched from the saved
        // bundle under the content key. The listener is attached again because the new activity
        // instance is the one that must receive the choice.
        if (savedInstanceState == null) {
            fragment = new JobSearchFragment();
            fragment.setOnJobSelectedListener(this);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        } else {
            fragment = (JobSearchFragment) getSupportFragmentManager().getFragment(savedInstanceState, "content");
            fragment.setOnJobSelectedListener(this);
        }

        setTitle(R.string.scan_title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the fragment reference under the same content key that onCreate reads back.
        getSupportFragmentManager().putFragment(outState, "content", fragment);
    }

    @Override
    public void onJobSelected(ModelJob job) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_JOB, job);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
