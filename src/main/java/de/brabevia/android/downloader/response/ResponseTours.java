/*
 * Parses a reply's "data" object into a list of ModelTour objects from "tours" and one
 * ModelTimeSchedule from "tms". After loading, each tour's checkpoints are reordered by their sort
 * value, so callers see them in ascending getSort order.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.checkpoint.models.ModelTimeSchedule;
import de.brabevia.android.checkpoint.models.ModelTour;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseTours extends IHttpResponse {
    private List<ModelTour> tours;
    private ModelTimeSchedule tms;

    public ResponseTours(JSONObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse() {
        try {
            JSONObject data = getRawResponse().getJSONObject("data");
            JSONArray tourArray = data.getJSONArray("tours");
            tours = new ArrayList<>(tourArray.length());
            for (int i = 0; i < tourArray.length(); i++) {
                tours.add(new ModelTour(tourArray.getJSONObject(i)));
            }
            // Sorting needs the complete tour list and runs before "tms" is read. A missing "tms"
            // therefore still leaves sorted tours, but getTms returns null and success is set to
            // false.
            sortCheckpoints();
            tms = new ModelTimeSchedule(data.getJSONObject("tms"));
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }
    }

    public List<ModelTour> getTours() {
        return tours;
    }

    public ModelTimeSchedule getTms() {
        return tms;
    }

    private void sortCheckpoints(){
        for (ModelTour tour : tours) {
            // The order is ascending by getSort: checkpoints with sort values 3, 1, 2 end up as 1,
            // 2, 3. This reorders the list that getCheckpoints returns.
            tour.getCheckpoints().sort(Comparator.comparingInt(ModelCheckpoint::getSort));
        }
    }
}
