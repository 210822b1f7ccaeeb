/*
 * Hosts schedule detail screens in one fragment container. The intent must carry a DETAIL_TYPE
 * under EXTRA_TYPE, otherwise the activity finishes at once. On a fresh start the matching
 * fragment is added with all intent extras as its arguments. The worker search replaces it on the
 * back stack, and back, the home button and removeWorkerSearchFragment each pop the search before
 * the activity itself closes.
 */
package de.brabevia.android.schedule;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.qr.WorkerSearchFragment;
import de.brabevia.android.qr.helpers.OnWorkerSelectedCallback;

public class ScheduleUserDetailActivity extends AppCompatActivity implements IToolbarHostActivity
{
    public static final String EXTRA_TYPE = "de.brabevia.android.detail.type";
    private AssignmentUserDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, which leads to finish below.
        DETAIL_TYPE type = (DETAIL_TYPE) getIntent().getSerializableExtra(EXTRA_TYPE);
        Bundle bundleExtras = getIntent().getExtras();

        // error handling
        if (type == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_schedule_detail);
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // once, and detailFragment then stays null.
        if (savedInstanceState == null)
        {
            switchToFragment(type, bundleExtras);
        }
    }

    public void switchToFragment(DETAIL_TYPE type, Bundle extras)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (type)
        {
            case USER:
                detailFragment = new AssignmentUserDetailFragment();
                // Passes all intent extras, so the assignment id under
                // AssignmentUserDetailFragment.EXTRA_ID must be in the intent.
                detailFragment.setArguments(extras);
                transaction.add(R.id.fragmentContainer, detailFragment, "content");
                break;
            // Any other type returns without committing and adds nothing.
            default:
                return;
        }

        // Allows the commit even after state has been saved, at the cost that the change may be
        // lost.
        transaction.commitAllowingStateLoss();
    }

    public void showWorkerSearchFragment(OnWorkerSelectedCallback onWorkerSelectedCallback)
    {
        WorkerSearchFragment workerSearchFragment = new WorkerSearchFragment();
        workerSearchFragment.setOnWorkerSelectedCallback(onWorkerSelectedCallback);
        Bundle bundle = new Bundle();
        bundle.putBoolean("de.brabevia.android.workerSearch.showCustom", false);
        workerSearchFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing under the same tag and adding to the back stack means one pop restores the
        // detail fragment.
        transaction.replace(R.id.fragmentContainer, workerSearchFragment, "content");
        transaction.addToBackStack("worker");
        transaction.commitAllowingStateLoss();
    }

    public void removeWorkerSearchFragment()
    {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed()
    {
        // Pops the worker search first if it is open; the default back handling runs only when the
        // back stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setToolbar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
    }

    public enum DETAIL_TYPE
    {
        USER
    }
}
