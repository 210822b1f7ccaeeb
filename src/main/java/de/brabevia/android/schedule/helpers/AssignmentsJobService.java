/*
 * Records when a worker starts and ends a scheduled assignment and decides which assignments a
 * user may confirm right now. Confirmation checks compare the current time against windows around
 * each assignment's start or end, using eight minute-based margins that are converted to
 * milliseconds in _margins. The margins are loaded once from settingsPreferences, then replaced
 * whenever a JobSettingsEvent arrives. Each accepted confirmation writes through
 * AssignmentDatabase and then pushes local changes via AssignmentUpdateStarter. Lookup methods
 * pass the same windows to the database, and getTooEarlyTooLate picks the assignment whose start
 * or end lies nearest to now.
 */
package de.brabevia.android.schedule.helpers;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.squareup.otto.Subscribe;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.schedule.updater.net.event.EventDatabaseUpdated;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AssignmentsJobService {
	/**
	 * Holds 60,000, one minute in ms; each margin in minutes from the settings is multiplied by
	 * it, so a 15-minute margin becomes 900,000 ms.
	 */
	private final static long MILLISECONDS = 1000 * 60;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, times 2 = 172,800,000, divided by 3 = 57,600,000 ms; this
	 * fits in int arithmetic before widening to long.
	 */
	private static final long HARD_LIMIT_MS = 24 * 60 * 60 * 1000 * 2 / 3; // 16 h

	/**
	 * When Session.userid equals this value, an on-time confirmation stores the current clock time
	 * rather than the scheduled time.
	 */
	public static final int USE_PHOTO_SCAN = 0;

	/**
	 * 60 * 720 * 1000 = 43,200,000 ms, or 12 hours; it sets how far back from now the lookups
	 * reach for unplanned assignments.
	 */
	public static final long NOT_PLANNED_MARGIN = 60 * 720 * 1000;
	/**
	 * 3,200,000 ms is about 53 minutes; an unforced update within this span after the last full
	 * update is skipped.
	 */
	public static final long UPDATE_TIME_DIFFERENCE = 3200000L;

	/**
	 * These begin values in minutes match the first four defaults built in JobSettingsEvent.
	 */
	public final static int BEGIN_WAY_TOO_EARLY = 60;
	public final static int BEGIN_TOO_EARLY = 15;
	public final static int BEGIN_TOO_LATE = 5;
	public final static int BEGIN_WAY_TOO_LATE = 15;

	/**
	 * These end values in minutes match defaults five to eight in JobSettingsEvent.
	 */
	public final static int END_WAY_TOO_EARLY = 15;
	public final static int END_TOO_EARLY = 5;
	public final static int END_TOO_LATE = 15;
	public final static int END_WAY_TOO_LATE = 60;

	public AssignmentSettingsPreferences settingsPreferences;

	private AssignmentDatabase _database;

	private AssignmentUpdatePreferences _updatePreferences;

	private AssignmentUpdateStarter _updateStarter;

	// Margins in ms, indexed: 0 begin way too early, 1 begin too early, 2 begin too late, 3 begin way too late,
	// 4 end way too early, 5 end too early, 6 end too late, 7 end way too late
	private Long[] _margins;

	/**
	 * All four collaborators are stored as given; the margins are not loaded here but on first
	 * use.
	 */
	public AssignmentsJobService(AssignmentDatabase database,
								 AssignmentUpdateStarter updateStarter,
								 AssignmentUpdatePreferences updatePreferences,
								 AssignmentSettingsPreferences settingsPreferences) {
		_database = database;
		_updateStarter = updateStarter;
		_updatePreferences = updatePreferences;
		this.settingsPreferences = settingsPreferences;
		ZLog.i("Service created");
	}

	/**
	 * Planned assignments go through the time-window checks, while unplanned ones accept a
	 * confirmation at any time. The log line reads the worker's names, so getWorker() must not
	 * return null.
	 */
	public boolean confirmAssignmentDate(ModelScheduleAssignment shift) {
		ZLog.i("confirmAssignmentDate for assignment ID=" + shift.getId() +
				", Jop=" + shift.getJop() +
				", Worker=" + shift.getWorker().getFirstName() + " " + shift.getWorker().getName() +
				", isPlanned=" + shift.isPlanned() +
				", startDate=" + shift.getStartDate() +
				", endDate=" + shift.getEndDate() +
				", confirmedStart=" + shift.getConfirmedStartDate() +
				", confirmedEnd=" + shift.getConfirmedEndDate());

		if (shift.isPlanned())
			return confirmAssignmentDatePlanned(shift);
		else
			return confirmAssignmentDateNotPlanned(shift);
	}

	/**
	 * Only the end step is run here, and a confirmed start is not required, unlike
	 * canConfirmEndDate.
	 */
	public boolean confirmEndAssignmentDate(ModelScheduleAssignment shift) {
		ZLog.i("confirmEndAssignmentDate for assignment ID=" + shift.getId() +
				", Jop=" + shift.getJop() +
				", Worker=" + shift.getWorker().getFirstName() + " " + shift.getWorker().getName() +
				", startDate=" + shift.getStartDate() +
				", endDate=" + shift.getEndDate() +
				", confirmedStart=" + shift.getConfirmedStartDate() +
				", confirmedEnd=" + shift.getConfirmedEndDate());
		return confirmEndAssignmentDatePlanned(shift);
	}

	/**
	 * Confirms the start if none is recorded yet, otherwise the end, otherwise nothing. It returns
	 * true only when the database setter reports a change, and only then does it push to the
	 * server.
	 */
	private boolean confirmAssignmentDatePlanned(ModelScheduleAssignment shift) {
		ZLog.d("Processing planned assignment confirmation for ID=" + shift.getId());

		// Margins are cached on first use, so later preference changes reach this object only
		// through onJobSettingsUpdate.
		if (_margins == null) {
			_margins = new Long[8];
			Integer[] times = settingsPreferences.getJobTimeSettings();
			for (int i = 0; i < _margins.length; i++)
				_margins[i] = MILLISECONDS * times[i];
			ZLog.d("Set margins for confirmation");
		}

		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		long beginTimeMilis = shift.getStartDate().getTime();
		long endTimeMilis = shift.getEndDate().getTime();

		ZLog.d("Current time: " + new Date(nowMillis) +
				", Start time: " + new Date(beginTimeMilis) +
				", End time: " + new Date(endTimeMilis));

		boolean changed = false;
		if (shift.getConfirmedStartDate() == null) {
			ZLog.i("START confirmation attempt for assignment ID=" + shift.getId());

			// The outer test is the accepted window, from begin - m0 to begin + m3, with both
			// bounds inclusive. With margins of 60, 15, 5 and 15 minutes and an 08:00 start, the
			// window runs from 07:00 to 08:15, and a tap at 08:20 is ignored.
			if (nowMillis >= beginTimeMilis - _margins[0] && nowMillis <= beginTimeMilis + _margins[3]) {
				// Outside the inner on-time band from begin - m1 to begin + m2 (07:45 to 08:05 in
				// the example), the real time is stored, so 07:30 or 08:10 records the actual
				// moment.
				if (nowMillis < beginTimeMilis - _margins[1] || nowMillis > beginTimeMilis + _margins[2]) {
					ZLog.i("START - too early/late but within allowed range, current=" + new Date(nowMillis) +
							", startTime=" + new Date(beginTimeMilis) +
							", tooEarlyMargin=" + _margins[1] + "ms" +
							", tooLateMargin=" + _margins[2] + "ms, using actual time");
					changed = _database.setUserArrived(shift.getId(), Calendar.getInstance().getTime());
					ZLog.i("START confirmation with actual time " + (changed ? "succeeded" : "failed"));
				} else {
					// Within the on-time band the scheduled start is stored, so 07:50 records
					// 08:00, unless Session.userid is 0.
					if (Session.userid == USE_PHOTO_SCAN) {
						ZLog.i("START - on time but Session.userid=0, using actual time");
						changed = _database.setUserArrived(shift.getId(), Calendar.getInstance().getTime());
					} else {
						ZLog.i("START - on time, using scheduled start time");
						changed = _database.setUserArrived(shift.getId(), shift.getStartDate());
					}
					ZLog.i("START confirmation with " + (Session.userid == USE_PHOTO_SCAN ? "actual" : "scheduled") +
							" time " + (changed ? "succeeded" : "failed"));
				}
			} else {
				ZLog.w("START ignored - outside acceptable time window, current=" + new Date(nowMillis) +
						", startTime=" + new Date(beginTimeMilis) +
						", tooEarlyMargin=" + _margins[0] + "ms" +
						", tooLateMargin=" + _margins[3] + "ms");
			}
		} else if (shift.getConfirmedEndDate() == null) {
			ZLog.i("END confirmation attempt for assignment ID=" + shift.getId());

			// The end window mirrors the start one with indices 4 and 7 outside and 5 and 6
			// inside. With margins of 15, 5, 15 and 60 minutes and a 17:00 end, it accepts 16:45
			// to 18:00 and stores exactly 17:00 only between 16:55 and 17:15.
			if (nowMillis >= endTimeMilis - _margins[4] && nowMillis <= endTimeMilis + _margins[7]) {
				if (nowMillis < endTimeMilis - _margins[5] || nowMillis > endTimeMilis + _margins[6]) {
					ZLog.i("END - too early/late but within allowed range, current=" + new Date(nowMillis) +
							", endTime=" + new Date(endTimeMilis) +
							", tooEarlyMargin=" + _margins[5] + "ms" +
							", tooLateMargin=" + _margins[6] + "ms, using actual time");
					changed = _database.setUserLeft(shift.getId(), Calendar.getInstance().getTime());
					ZLog.i("END confirmation with actual time " + (changed ? "succeeded" : "failed"));
				} else {
					if (Session.userid == 0) {
						ZLog.i("END - on time but Session.userid=0, using actual time");
						changed = _database.setUserLeft(shift.getId(), Calendar.getInstance().getTime());
					} else {
						ZLog.i("END - on time, using scheduled end time");
						changed = _database.setUserLeft(shift.getId(), shift.getEndDate());
					}
					ZLog.i("END confirmation with " + (Session.userid == 0 ? "actual" : "scheduled") +
							" time " + (changed ? "succeeded" : "failed"));
				}
			} else {
				ZLog.w("END ignored - outside acceptable time window, current=" + new Date(nowMillis) +
						", endTime=" + new Date(endTimeMilis) +
						", tooEarlyMargin=" + _margins[4] + "ms" +
						", tooLateMargin=" + _margins[7] + "ms");
			}
		} else {
			ZLog.w("Assignment ID=" + shift.getId() + " already has both START and END confirmations");
		}

		// A push is triggered only after a successful local write, so a rejected or failed
		// confirmation sends nothing.
		if (changed) {
			ZLog.i("Assignment changed, saving to server");
			_updateStarter.saveLocalChangesToServer();
		} else {
			ZLog.i("Assignment not changed, nothing to save");
		}
		return changed;
	}

	/**
	 * Applies the same end-window rules as the end branch of confirmAssignmentDatePlanned, but
	 * checks only getConfirmedEndDate. An assignment with no confirmed start can therefore still
	 * be ended here.
	 */
	private boolean confirmEndAssignmentDatePlanned(ModelScheduleAssignment shift) {
		ZLog.d("Processing planned assignment END confirmation for ID=" + shift.getId());

		if (_margins == null) {
			_margins = new Long[8];
			Integer[] times = settingsPreferences.getJobTimeSettings();
			for (int i = 0; i < _margins.length; i++)
				_margins[i] = MILLISECONDS * times[i];
			ZLog.d("Set margins for END confirmation");
		}

		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		long endTimeMilis = shift.getEndDate().getTime();

		ZLog.d("END confirmation - Current time: " + new Date(nowMillis) +
				", End time: " + new Date(endTimeMilis));

		boolean changed = false;
		if (shift.getConfirmedEndDate() == null) {
			// Both bounds are inclusive: the window is from end - m4 to end + m7.
			if (nowMillis >= endTimeMilis - _margins[4] && nowMillis <= endTimeMilis + _margins[7]) {
				if (nowMillis < endTimeMilis - _margins[5] || nowMillis > endTimeMilis + _margins[6]) {
					ZLog.i("END - too early/late but within allowed range, using actual time");
					changed = _database.setUserLeft(shift.getId(), Calendar.getInstance().getTime());
					ZLog.i("END confirmation with actual time " + (changed ? "succeeded" : "failed"));
				} else {
					if (Session.userid == 0) {
						ZLog.i("END - on time but Session.userid=0, using actual time");
						changed = _database.setUserLeft(shift.getId(), Calendar.getInstance().getTime());
					} else {
						ZLog.i("END - on time, using scheduled end time");
						changed = _database.setUserLeft(shift.getId(), shift.getEndDate());
					}
					ZLog.i("END confirmation with " + (Session.userid == 0 ? "actual" : "scheduled") +
							" time " + (changed ? "succeeded" : "failed"));
				}
			} else {
				ZLog.w("END ignored - outside acceptable time window: " +
						"current=" + new Date(nowMillis) +
						", endWindow=[" + new Date(endTimeMilis - _margins[4]) +
						" to " + new Date(endTimeMilis + _margins[7]) + "]");
			}
		} else {
			ZLog.w("Assignment ID=" + shift.getId() + " already has END confirmation");
		}

		if (changed) {
			ZLog.i("Assignment END changed, saving to server");
			_updateStarter.saveLocalChangesToServer();
		} else {
			ZLog.i("Assignment END not changed, nothing to save");
		}
		return changed;
	}

	/**
	 * No time window applies here. The first call stamps the start with the current time, the
	 * second stamps the end, and any later call changes nothing and returns false.
	 */
	private boolean confirmAssignmentDateNotPlanned(ModelScheduleAssignment shift) {
		ZLog.d("Processing NOT planned assignment confirmation for ID=" + shift.getId());

		boolean changed = false;
		if (shift.getConfirmedStartDate() == null) {
			ZLog.i("NOT planned START confirmation attempt for assignment ID=" + shift.getId());
			changed = _database.setUserArrived(shift.getId(), Calendar.getInstance().getTime());
			ZLog.i("NOT planned START confirmation " + (changed ? "succeeded" : "failed"));
		} else if (shift.getConfirmedEndDate() == null) {
			ZLog.i("NOT planned END confirmation attempt for assignment ID=" + shift.getId());
			changed = _database.setUserLeft(shift.getId(), Calendar.getInstance().getTime());
			ZLog.i("NOT planned END confirmation " + (changed ? "succeeded" : "failed"));
		} else {
			ZLog.w("NOT planned Assignment ID=" + shift.getId() + " already has both START and END confirmations");
		}

		if (changed) {
			ZLog.i("NOT planned assignment changed, saving to server");
			_updateStarter.saveLocalChangesToServer();
		} else {
			ZLog.i("NOT planned assignment not changed, nothing to save");
		}
		return changed;
	}

	/**
	 * Answers whether an end confirmation is offered now, without writing anything.
	 */
	public boolean canConfirmEndDate(ModelScheduleAssignment shift) {
		boolean isEnableEndFinish;
		if (shift.isPlanned())
			isEnableEndFinish = canConfirmEndDatePlanned(shift);
		else
			isEnableEndFinish = canConfirmEndDateNotPlanned(shift);

		ZLog.d("canConfirmEndDate for assignment ID=" + shift.getId() +
				", isPlanned=" + shift.isPlanned() +
				", result=" + isEnableEndFinish);
		return isEnableEndFinish;
	}

	/**
	 * Unlike canConfirmEndDate, this ignores whether a start was confirmed and always uses the
	 * planned-window rule.
	 */
	public boolean canConfirmEndPlanDate(ModelScheduleAssignment shift) {
		boolean result = canConfirmEndPlanDatePlanned(shift);

		ZLog.d("canConfirmEndPlanDate for assignment ID=" + shift.getId() +
				", result=" + result +
				", confirmedStart=" + shift.getConfirmedStartDate() +
				", confirmedEnd=" + shift.getConfirmedEndDate() +
				", plannedEnd=" + shift.getEndDate() +
				", now=" + new Date(Calendar.getInstance().getTimeInMillis()));

		return result;
	}

	/**
	 * This method does not load _margins, so an earlier call must already have filled it. Ending
	 * is allowed only after a confirmed start and before a confirmed end.
	 */
	private boolean canConfirmEndDatePlanned(ModelScheduleAssignment shift) {
		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		long endTimeMilis = shift.getEndDate().getTime();

		if (shift.getConfirmedStartDate() != null && shift.getConfirmedEndDate() == null) {
			// These bounds are exclusive, so the exact instants end - m4 and end + m7 give false
			// here.
			if (nowMillis > endTimeMilis - _margins[4] && nowMillis < endTimeMilis + _margins[7]) {
				ZLog.d("Assignment ID=" + shift.getId() + " CAN be ended - within time window");
				return true;
			} else {
				ZLog.d("Assignment ID=" + shift.getId() + " CANNOT be ended - outside time window: " +
						"current=" + new Date(nowMillis) +
						", endWindow=[" + new Date(endTimeMilis - _margins[4]) +
						" to " + new Date(endTimeMilis + _margins[7]) + "]");
				return false;
			}
		} else {
			if (shift.getConfirmedStartDate() == null) {
				ZLog.d("Assignment ID=" + shift.getId() + " CANNOT be ended - not started yet");
			} else {
				ZLog.d("Assignment ID=" + shift.getId() + " CANNOT be ended - already ended");
			}
			return false;
		}
	}

	/**
	 * Allows an end when no end is recorded and now lies strictly inside the end window; a
	 * confirmed start is not required. Like canConfirmEndDatePlanned, it expects _margins to be
	 * set already.
	 */
	private boolean canConfirmEndPlanDatePlanned(ModelScheduleAssignment shift) {
		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		long endTimeMilis = shift.getEndDate().getTime();

		if (shift.getConfirmedEndDate() == null) {
			if (nowMillis > endTimeMilis - _margins[4] && nowMillis < endTimeMilis + _margins[7]) {
				ZLog.d("Assignment ID=" + shift.getId() + " CAN be end-plan confirmed - within time window");
				return true;
			} else {
				ZLog.d("Assignment ID=" + shift.getId() + " CANNOT be end-plan confirmed - outside time window: " +
						"current=" + new Date(nowMillis) +
						", endWindow=[" + new Date(endTimeMilis - _margins[4]) +
						" to " + new Date(endTimeMilis + _margins[7]) + "]");
				return false;
			}
		} else {
			ZLog.d("Assignment ID=" + shift.getId() + " CANNOT be end-plan confirmed - already ended");
			return false;
		}
	}

	/**
	 * Without a window, the only rule is started but not yet ended.
	 */
	private boolean canConfirmEndDateNotPlanned(ModelScheduleAssignment shift) {
		boolean canEnd = shift.getConfirmedStartDate() != null && shift.getConfirmedEndDate() == null;
		ZLog.d("NOT planned assignment ID=" + shift.getId() + (canEnd ?
				" CAN be ended - was started but not ended" :
				" CANNOT be ended - " + (shift.getConfirmedStartDate() == null ? "not started yet" : "already ended")));
		return canEnd;
	}

	/**
	 * Rebuilds all eight margins from the stored settings. Only the first eight entries of
	 * getJobTimeSettings() are read, so that array must hold at least eight values.
	 */
	private void setMargins() {
		_margins = new Long[8];
		Integer[] times = settingsPreferences.getJobTimeSettings();
		for (int i = 0; i < _margins.length; i++)
			_margins[i] = MILLISECONDS * times[i];
		ZLog.d("Set margins: [" +
				"BEGIN_WAY_TOO_EARLY=" + _margins[0] + "ms, " +
				"BEGIN_TOO_EARLY=" + _margins[1] + "ms, " +
				"BEGIN_TOO_LATE=" + _margins[2] + "ms, " +
				"BEGIN_WAY_TOO_LATE=" + _margins[3] + "ms, " +
				"END_WAY_TOO_EARLY=" + _margins[4] + "ms, " +
				"END_TOO_EARLY=" + _margins[5] + "ms, " +
				"END_TOO_LATE=" + _margins[6] + "ms, " +
				"END_WAY_TOO_LATE=" + _margins[7] + "ms]");
	}

	/**
	 * The begin bounds solve the start window for the scheduled start: a begin between now - m3
	 * and now + m0 is the same as now between begin - m0 and begin + m3. For ends, only the lower
	 * bound now - m7 applies, and Long.MAX_VALUE leaves the upper side open.
	 */
	public Cursor getAvailableAssignmentsCursor(String userid, boolean bStart) {
		ZLog.i("getAvailableAssignmentsCursor for user=" + userid + ", bStart=" + bStart);

		if (_margins == null)
			setMargins();

		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();

		ZLog.d("Getting assignments - Current time: " + new Date(nowMillis) +
				", window params: fromBegin=" + new Date(nowMillis - _margins[3]) +
				", toBegin=" + new Date(nowMillis + _margins[0]) +
				", fromEnd=" + new Date(nowMillis - _margins[7]) +
				", toEnd=MAX" +
				", notPlannedMargin=" + new Date(nowMillis - NOT_PLANNED_MARGIN));

		return _database.getNotConfirmedAssignmentsCursor(
				userid,
				nowMillis - _margins[3],
				nowMillis + _margins[0],
				nowMillis - _margins[7],
				Long.MAX_VALUE,
				nowMillis - NOT_PLANNED_MARGIN,
				bStart);
	}

	/**
	 * Passes the same bounds as getAvailableAssignmentsCursor and also hands the whole margin
	 * array to the database. The user id is masked in this log line.
	 */
	public List<ModelScheduleAssignment> getAvailableAssignments(String userid, boolean bStart) {
		ZLog.i("getAvailableAssignments for user=" + maskIdentification(userid) + ", bStart=" + bStart);

		if (_margins == null)
			setMargins();

		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();

		ZLog.d("Getting assignments - Current time: " + new Date(nowMillis) +
				", window params: fromBegin=" + new Date(nowMillis - _margins[3]) +
				", toBegin=" + new Date(nowMillis + _margins[0]) +
				", fromEnd=" + new Date(nowMillis - _margins[7]) +
				", toEnd=MAX" +
				", notPlannedMargin=" + new Date(nowMillis - NOT_PLANNED_MARGIN));

		List<ModelScheduleAssignment> list = _database.getNotConfirmedAssignments(userid, nowMillis - _margins[3],
				nowMillis + _margins[0], nowMillis - _margins[7], Long.MAX_VALUE,
				nowMillis - NOT_PLANNED_MARGIN, bStart, _margins);

		ZLog.i("Found " + list.size() + " available assignments");

		// Log details of each assignment
		for (int i = 0; i < list.size(); i++) {
			ModelScheduleAssignment assignment = list.get(i);
			ZLog.d("Assignment[" + i + "]: ID=" + assignment.getId() +
					", Job=" + assignment.getJop() +
					", StartTime=" + assignment.getStartDate() +
					", EndTime=" + assignment.getEndDate() +
					", ConfirmedStart=" + assignment.getConfirmedStartDate() +
					", ConfirmedEnd=" + assignment.getConfirmedEndDate() +
					", IsPlanned=" + assignment.isPlanned());
		}

		// Breaks are attached only when exactly one assignment is found. For zero or several
		// results, getBreaks() on the items is not filled here.
		if (list.size() == 1) {
			List<ModelScheduleAssignmentBreak> breaks = _database.getBreaks(list.get(0).getId());
			list.get(0).setBreaks(breaks);
			ZLog.d("Added " + breaks.size() + " breaks to the single assignment");
		}

		return list;
	}

	/**
	 * Only loads the margins if they are missing; the given bounds go to the database unchanged.
	 */
	public Cursor getUserInformationCursor(String userid, long fromBegin, long toEnd) {
		ZLog.d("getUserInformationCursor for user=" + userid +
				", fromBegin=" + new Date(fromBegin) +
				", toEnd=" + new Date(toEnd));

		if (_margins == null)
			setMargins();
		return _database.getUserInformationCursor(userid, fromBegin, toEnd);
	}

	/* ------------------------------------------------------------------ */
	/* main API                                                            */
	/* ------------------------------------------------------------------ */
	public Pair<Integer, String> getTooEarlyTooLate(String userid) {
		ZLog.i("getTooEarlyTooLate for user=" + maskIdentification(userid));

		if (_margins == null)
			setMargins();

		long now = System.currentTimeMillis();
		List<Candidate> out = collectCandidates(userid, now);
		if (out.isEmpty()) {
			ZLog.i("No early/late assignments found");
			return new Pair<>(null, "");
		}
		Candidate best = out.stream().min(Comparator.comparingLong(c -> c.deltaMs)).get();
		ZLog.i("Best match → " + best);
		return new Pair<>(best.id, best.type);
	}

	/* ------------------------------------------------------------------ */
	/* helpers                                                            */
	/* ------------------------------------------------------------------ */
	private List<Candidate> collectCandidates(String userid, long now) {
		List<Candidate> list = new ArrayList<>(4);

		addCandidate(list, _database.getEndTooLateAssignments(userid, now - _margins[7]),
				"EndTooLate", _database::getAssignmentEndTime, now);

		addCandidate(list, _database.getEndTooEarlyAssignments(userid, now + _margins[4]),
				"EndTooEarly", _database::getAssignmentEndTime, now);

		addCandidate(list, _database.getBeginTooLateAssignments(userid, now - _margins[3]),
				"BeginTooLate", _database::getAssignmentStartTime, now);

		addCandidate(list, _database.getBeginTooEarlyAssignments(userid, now + _margins[0]),
				"BeginTooEarly", _database::getAssignmentStartTime, now);

		return list;
	}

	/**
	 * Turns one database id into a candidate scored by its absolute distance from now. A null id,
	 * a non-positive timestamp, a distance above 16 hours, or any exception from the resolver
	 * drops that category without affecting the others.
	 */
	private void addCandidate(List<Candidate> out,
							  Integer id,
							  String type,
							  TimeResolver timeResolver,
							  long now) {
		if (id == null) {
			ZLog.d("Skip " + type + " – no ID");
			return;
		}

		try {
			// The Integer id is unboxed here; the null check above keeps this from throwing.
			long tStamp = timeResolver.getTime(id);
			if (tStamp <= 0) {
				ZLog.w("Skip " + type + " id=" + id + " – bad time");
				return;
			}

			long delta = Math.abs(now - tStamp);
			if (delta > HARD_LIMIT_MS) {
				ZLog.i("Skip " + type + " id=" + id +
						" – " + (delta / 3600000) + "h > 16h");
				return;
			}

			out.add(new Candidate(id, type, delta));
			ZLog.i("Candidate " + type + " id=" + id +
					" delta=" + (delta / MILLISECONDS) + "m");
		} catch (Exception e) {
			ZLog.e("Error " + type + " id=" + id + ": " + e);
		}
	}

	/**
	 * Lets collectCandidates choose between the start-time and end-time lookups with a method
	 * reference to the database.
	 */
	@FunctionalInterface
	private interface TimeResolver {
		long getTime(int assignmentId);
	}

	/**
	 * Holds one scored result; deltaMs is always 0 to HARD_LIMIT_MS, because addCandidate filters
	 * out larger values first.
	 */
	private static final class Candidate {
		final int id;
		final String type;
		final long deltaMs;

		Candidate(int id, String type, long deltaMs) {
			this.id = id;
			this.type = type;
			this.deltaMs = deltaMs;
		}

		@Override
		public String toString() {
			return "id=" + id +
					", type=" + type +
					", delta=" + (deltaMs / MILLISECONDS) + "m";
		}
	}

	/* ------------------------------------------------------------------ */
	/* utility methods                                                    */
	/* ------------------------------------------------------------------ */

	/**
	 * Checks if user can create a new assignment.
	 */
	public boolean canCreateAssignment(String userid) {
		ZLog.i("canCreateAssignment for user=" + userid);

		if (Session.modelUser.getType() == ModelUser.USER_TYPE.MULTIJOB) {
			ZLog.i("Cannot create assignment - user is MULTIJOB type");
			return false;
		}

		List<ModelScheduleAssignment> assignments = _database.getUserAssignments(userid);
		Calendar todayDate = Calendar.getInstance();
		Calendar assignDate = Calendar.getInstance();

		ZLog.d("Found " + assignments.size() + " existing assignments for user");

		for (ModelScheduleAssignment assign : assignments) {
			if (!assign.isPlanned()) {
				ZLog.d("Skipping not planned assignment ID=" + assign.getId());
				continue;
			}

			assignDate.setTime(assign.getStartDate());
			// Same-day matching compares YEAR and DAY_OF_YEAR in the default time zone, so 23:59
			// and 00:01 on the next day count as different days.
			if (assignDate.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)
					&& assignDate.get(Calendar.DAY_OF_YEAR) == todayDate.get(Calendar.DAY_OF_YEAR)) {
				ZLog.i("Cannot create assignment - found existing planned assignment ID=" +
						assign.getId() + " for today");
				return false;
			}
		}

		ZLog.i("Can create assignment - no existing planned assignments for today");
		return true;
	}

	/**
	 * Creates assignment with photo scanning option.
	 */
	public void createAssignment(String userid, boolean takephoto) {
		ZLog.i("Creating assignment for user=" + userid + ", takephoto=" + takephoto);
		_updateStarter.createAssignment(userid, takephoto);
	}

	/**
	 * Updates assignments from server unless forced is false and the last full update is too recent.
	 */
	public void updateAssignments(boolean forced) {
		ZLog.i("updateAssignments, force=" + forced);

		Calendar cal = Calendar.getInstance();

		// If the last full update was at 09:00, an unforced call at 09:50 is skipped, while a call
		// at 09:54 (after 09:53:20) triggers forceUpdate.
		if (!forced && cal.getTimeInMillis() <= _updatePreferences.getFullUpdateDate().getTime() + UPDATE_TIME_DIFFERENCE) {
			ZLog.i("Skip update - last update too recent. Posting synthetic EventDatabaseUpdated.");

			// Post the event on the main thread
			new Handler(Looper.getMainLooper()).post(() -> {
				BrabeviaApplication.getScheduleBus().post(new EventDatabaseUpdated(true));
			});
		} else {
			ZLog.i("Triggering assignment update");
			_updateStarter.forceUpdate();
		}
	}

	/**
	 * Returns list of breaks for assignment.
	 */
	public List<ModelScheduleAssignmentBreak> getAssignmentBreaks(ModelScheduleAssignment shift) {
		ZLog.d("getAssignmentBreaks for assignment ID=" + shift.getId());
		return _database.getBreaks(shift.getId());
	}

	/**
	 * Starts new break in assignment.
	 */
	public boolean beginBreak(ModelScheduleAssignment assignment) {
		ZLog.i("beginBreak for assignment ID=" + assignment.getId());

		ModelScheduleAssignmentBreak breakItem = null;
		Collections.sort(assignment.getBreaks());
		for (ModelScheduleAssignmentBreak b : assignment.getBreaks()) {
			if (b.getActualBegin() != null && b.getActualEnd() == null) {
				ZLog.w("Cannot begin break - found existing unfinished break");
				return false;
			}
			if (breakItem == null && b.getActualBegin() == null) {
				ZLog.d("Found existing break to start, ID=" + b.getId());
				breakItem = b;
			}
		}

		if (breakItem == null) {
			ZLog.d("Creating new break");
			// A new break gets id -1 and a begin time of now, and is added both to the database
			// and to the in-memory list so a following finishBreak can find it.
			breakItem = new ModelScheduleAssignmentBreak(-1, assignment.getId(),
					Calendar.getInstance().getTime(), null);
			_database.addBreak(breakItem);
			assignment.getBreaks().add(breakItem);
		} else {
			ZLog.d("Starting existing break ID=" + breakItem.getId());
			breakItem.setActualBegin(Calendar.getInstance().getTime());
			_database.updateBreak(breakItem);
		}

		ZLog.i("Break started, saving to server");
		_updateStarter.saveLocalChangesToServer();
		return true;
	}

	/**
	 * Finishes active break in assignment.
	 */
	public boolean finishBreak(ModelScheduleAssignment assignment) {
		ZLog.i("finishBreak for assignment ID=" + assignment.getId());

		for (ModelScheduleAssignmentBreak b : assignment.getBreaks()) {
			if (b.getActualBegin() != null && b.getActualEnd() == null) {
				ZLog.d("Found unfinished break ID=" + b.getId() + ", ending it");
				b.setActualEnd(Calendar.getInstance().getTime());
				_database.updateBreak(b);
				ZLog.i("Break ended, saving to server");
				_updateStarter.saveLocalChangesToServer();
				return true;
			}
		}

		ZLog.w("No active break found to finish");
		return false;
	}

	/**
	 * Carries nine minute values, of which the first eight become margins. Any array whose length
	 * is not nine is replaced by the defaults; a null array throws at the length check.
	 */
	public static class JobSettingsEvent {

		private Integer[] settings;

		public JobSettingsEvent(Integer[] settings) {
			if (settings.length == 9)
				this.settings = settings;
			else {
				this.settings = new Integer[9];
				this.settings[0] = 60;
				this.settings[1] = 15;
				this.settings[2] = 5;
				this.settings[3] = 15;
				this.settings[4] = 15;
				this.settings[5] = 5;
				this.settings[6] = 15;
				this.settings[7] = 60;
				this.settings[8] = 0;
			}
		}

		public Integer[] getSettings() {
			return settings;
		}
	}

	/**
	 * Receives settings through the Otto bus. It saves them and rebuilds every margin from the
	 * event itself, so all later window checks use the new values at once.
	 */
	@Subscribe
	public void onJobSettingsUpdate(JobSettingsEvent event) {
		ZLog.i("onJobSettingsUpdate received");
		settingsPreferences.setJobTimeSettings(event.getSettings());
		_margins = new Long[8];
		for (int i = 0; i < _margins.length; i++)
			_margins[i] = MILLISECONDS * event.getSettings()[i];
		ZLog.d("Updated margins: [" +
				"BEGIN_WAY_TOO_EARLY=" + _margins[0] + "ms, " +
				"BEGIN_TOO_EARLY=" + _margins[1] + "ms, " +
				"BEGIN_TOO_LATE=" + _margins[2] + "ms, " +
				"BEGIN_WAY_TOO_LATE=" + _margins[3] + "ms, " +
				"END_WAY_TOO_EARLY=" + _margins[4] + "ms, " +
				"END_TOO_EARLY=" + _margins[5] + "ms, " +
				"END_TOO_LATE=" + _margins[6] + "ms, " +
				"END_WAY_TOO_LATE=" + _margins[7] + "ms]");
	}

	/**
	 * Mask sensitive identification data for logging (show only first 3 and last 3 characters)
	 */
	private String maskIdentification(String identification) {
		if (identification == null || identification.length() <= 6) {
			return identification;
		}
		return identification.substring(0, 3) + "..." + identification.substring(identification.length() - 3);
	}

	/**
	 * Safe calculation of delta minutes from milliseconds
	 */
	private String safeCalculateDeltaMinutes(long currentTime, long targetTime) {
		try {
			return String.valueOf((currentTime - targetTime) / MILLISECONDS);
		} catch (Exception e) {
			ZLog.w("Error calculating delta minutes: " + e.getMessage());
			return "N/A";
		}
	}

	/**
	 * Safe calculation of margin minutes from milliseconds
	 */
	private String safeCalculateMarginMinutes(int marginIndex) {
		try {
			if (_margins != null && marginIndex >= 0 && marginIndex < _margins.length && _margins[marginIndex] != null) {
				return String.valueOf(_margins[marginIndex] / MILLISECONDS);
			}
			return "N/A";
		} catch (Exception e) {
			ZLog.w("Error calculating margin minutes: " + e.getMessage());
			return "N/A";
		}
	}
}
