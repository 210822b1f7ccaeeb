/*
 * Persists a single ModelTimeSchedule as separate entries in an app-private SharedPreferences file
 * and rebuilds it on read. saveTms writes each field under its own key and commits in one batch.
 * getTms reads the keys back and fills in defaults for any that are absent. clearPrefs wipes every
 * entry in that file, and it is static so it works without an instance; the instance methods use
 * the Context given at construction.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import de.brabevia.android.checkpoint.models.ModelTimeSchedule;

import java.util.Date;

public class CheckpointPreferenceHelper {
	private Context context;

	private static final String PREFS_NAME = "de.brabevia.android.checkpoints.prefs";
	private static final String TMS_ID = "de.brabevia.android.check.tms.id";
	private static final String TMS_CUSTOMER_ID = "de.brabevia.android.check.tms.customer";
	private static final String TMS_JOB_ID = "de.brabevia.android.check.tms.jobid";
	private static final String TMS_JOP_ID = "de.brabevia.android.check.tms.jopid";
	private static final String TMS_DATE_BEGIN = "de.brabevia.android.check.tms.datebeg";
	private static final String TMS_DATE_END = "de.brabevia.android.check.tms.dateend";
	private static final String TMS_CUSTOMER_NAME = "de.brabevia.android.check.tms.name.customer";
	private static final String TMS_JOB_NAME = "de.brabevia.android.check.tms.name.job";
	private static final String TMS_JOP_NAME = "de.brabevia.android.check.tms.name.jop";

	
	public CheckpointPreferenceHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * The file is looked up again on every call, so all three methods use the same store;
	 * MODE_PRIVATE limits access to this app.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public void saveTms(ModelTimeSchedule tms) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TMS_ID, tms.getTmsId());
		editor.putInt(TMS_JOB_ID, tms.getJobId());
		editor.putInt(TMS_JOP_ID, tms.getJopId());
		editor.putInt(TMS_CUSTOMER_ID, tms.getCustomerId());
		// Dates are stored as epoch milliseconds. A null begin or end date throws before commit,
		// so none of the pending edits are written.
		editor.putLong(TMS_DATE_BEGIN, tms.getDateBegin().getTime());
		editor.putLong(TMS_DATE_END, tms.getDateEnd().getTime());
		editor.putString(TMS_JOB_NAME, tms.getJobName());
		editor.putString(TMS_JOP_NAME, tms.getJopName());
		editor.putString(TMS_CUSTOMER_NAME, tms.getCustomerName());
		
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public static void clearPrefs(Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	public ModelTimeSchedule getTms() {
		SharedPreferences prefs = getPrefs(context);
		// Absent keys yield defaults: ids -1 except customer id 0, both dates at epoch 0, and
		// empty names. So a cleared store returns a schedule with id -1 whose end date lies in the
		// past.
		ModelTimeSchedule tms = new ModelTimeSchedule(prefs.getInt(TMS_ID, -1));
		tms.setDateBegin(new Date(prefs.getLong(TMS_DATE_BEGIN, 0)));
		tms.setDateEnd(new Date(prefs.getLong(TMS_DATE_END, 0)));
		tms.setJobId(prefs.getInt(TMS_JOB_ID, -1));
		tms.setJopId(prefs.getInt(TMS_JOP_ID, -1));
		tms.setCustomerId(prefs.getInt(TMS_CUSTOMER_ID, 0));
		tms.setJobName(prefs.getString(TMS_JOB_NAME, ""));
		tms.setJopName(prefs.getString(TMS_JOP_NAME, ""));
		tms.setCustomerName(prefs.getString(TMS_CUSTOMER_NAME, ""));
		
		return tms;
	}
}
