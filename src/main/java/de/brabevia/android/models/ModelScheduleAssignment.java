/*
 * Represents the assignment of a worker to a jop with planned times, optional confirmed times,
 * breaks, a description and flags for editing and planning. It is built directly or from server
 * JSON, stored as a database row through getContentValues and sent back through toJson. In JSON a
 * confirmed time of 0 means none, which the JSON constructor turns into a null Date and toJson
 * turns back into 0.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelScheduleAssignment implements ICacheable, IModelJsonable {

    private int id;
    private Date startDate;
    private Date endDate;
    private Date confirmedStartDate;
    private Date confirmedEndDate;
    private ModelWorker worker;
    private ModelJop jop;
    private boolean canBeModified;
    /**
     * Created empty by every constructor and replaced wholesale by setBreaks.
     */
    private List<ModelScheduleAssignmentBreak> breaks;
    private String description;
    private boolean isPlanned;


    /**
     * Defaults isPlanned to true; description stays null, as in the seven-argument form.
     */
    public ModelScheduleAssignment(int id, ModelJop jop, ModelWorker worker, Date beginTime, Date endTime, boolean canBeModified) {
        this(id, jop, worker, beginTime, endTime, canBeModified, true);
    }
    public ModelScheduleAssignment(int id, ModelJop jop, ModelWorker worker, Date beginTime, Date endTime, boolean canBeModified, boolean isPlanned){
        this.id = id;
        this.jop = jop;
        this.worker = worker;
        this.startDate = beginTime;
        this.endDate = endTime;
        this.canBeModified = canBeModified;
        this.breaks = new ArrayList<>();
        this.isPlanned = isPlanned;
    }
    public ModelScheduleAssignment(int id, ModelJop jop, ModelWorker worker, Date beginTime, Date endTime, boolean canBeModified, boolean isPlanned, String description){
        this.id = id;
        this.jop = jop;
        this.worker = worker;
        this.startDate = beginTime;
        this.endDate = endTime;
        this.canBeModified = canBeModified;
        this.breaks = new ArrayList<>();
        this.isPlanned = isPlanned;
        this.description = description;
    }

    /**
     * id, beginTime, endTime and description are required and throw when missing, while
     * canBeModified and isPlanned default to true.
     */
    public ModelScheduleAssignment(JSONObject json, ModelWorker worker, ModelJop jop) throws JSONException {
        this.id = json.getInt("id");
        this.worker = worker;
        this.jop = jop;
        this.startDate = new Date(json.getLong("beginTime"));
        this.endDate = new Date(json.getLong("endTime"));
        this.canBeModified = json.optBoolean("canBeModified", true);
        this.isPlanned = json.optBoolean("isPlanned", true);
        this.description = json.getString("description");
        long beginTime = json.optLong("beginConfirmTime", 0);
        long endTime = json.optLong("endConfirmTime", 0);

        // 0 is treated as no confirmation, so the confirmed dates stay null.
        if(beginTime != 0)
            setConfirmedStartDate(new Date(beginTime));
        if(endTime != 0)
            setConfirmedEndDate(new Date(endTime));

        breaks = new ArrayList<>();
        // Breaks are optional; without the key the list stays empty.
        if(json.has("breaks")){
            final JSONArray breakJson = json.getJSONArray("breaks");
            for(int i = 0; i < breakJson.length(); i++){
                breaks.add(new ModelScheduleAssignmentBreak(breakJson.getJSONObject(i)));
            }
        }

    }

    public int getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }


	public void setConfirmedStartDate(Date confirmedStartDate) {
		this.confirmedStartDate = confirmedStartDate;
	}

	public void setConfirmedEndDate(Date confirmedEndDate) {
		this.confirmedEndDate = confirmedEndDate;
	}

	public Date getConfirmedStartDate() {
		return confirmedStartDate;
	}

	public Date getConfirmedEndDate() {
		return confirmedEndDate;
	}

    public String getDescription() {
        return description;
    }

    public boolean canBeModified() {
        return canBeModified;
    }

    public ModelWorker getWorker(){
        return worker;
    }

    public ModelJop getJop(){
        return jop;
    }

    /**
     * Returns the live list, so callers adding breaks change this assignment.
     */
    public List<ModelScheduleAssignmentBreak> getBreaks(){
        return breaks;
    }

    public void setBreaks(List<ModelScheduleAssignmentBreak> breaks){
        this.breaks = breaks;
    }

    /**
     * True while some break has started but not ended, i.e. its actual begin is set and its actual
     * end is null.
     */
    public boolean canFinishBreak(){
        for(ModelScheduleAssignmentBreak b : breaks){
            if(b.getActualBegin() != null && b.getActualEnd() == null)return true;
        }
        return false;
    }

    public boolean isPlanned() {
        return isPlanned;
    }

    @Override
    public ContentValues getContentValues() {
        // A missing jop is stored as jop_id 0 and unconfirmed times as SQL NULL; worker must not
        // be null.
        ContentValues val = new ContentValues(7);
        val.put("_id", id);
        val.put("user_id", worker.getId());
        val.put("jop_id", jop == null ? 0 : jop.getId());
        val.put("start_hour", startDate.getTime());
        val.put("end_hour", endDate.getTime());
        val.put("start_confirm", confirmedStartDate == null ? null : confirmedStartDate.getTime());
        val.put("end_confirm", confirmedEndDate == null ? null : confirmedEndDate.getTime());
        val.put("can_be_modified", canBeModified);
        val.put("is_planned", isPlanned);
        val.put("description", description);
        return val;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("user", worker.getId());
            json.put("jop", jop.getId());
            json.put("beginTime", startDate.getTime());
            json.put("endTime", endDate.getTime());
            json.put("beginConfirmTime", confirmedStartDate == null ? 0l : confirmedStartDate.getTime());
            json.put("endConfirmTime", confirmedEndDate == null ? 0 : confirmedEndDate.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
