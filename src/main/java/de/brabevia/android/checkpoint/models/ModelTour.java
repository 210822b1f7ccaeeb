/*
 * Holds one tour, built either from a JSON object or from plain fields, with its ordered list of
 * checkpoints. isCorrectForOccasions checks a list of scanned checkpoint ids against that list
 * under one of three order modes and returns a correctness constant. getContentValues exports the
 * tour's own fields for the cache, but not its checkpoints.
 */
package de.brabevia.android.checkpoint.models;

import android.content.ContentValues;

import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.zlog.ZLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelTour implements ICacheable {
	
	private int id;
	private int order;
	private String name;
	private String description;
	private List<ModelCheckpoint> checkpoints;
	
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface TourOrder{}
	public final static int ORDER_NO = 0;
	public final static int ORDER_WARNING = 1;
	public final static int ORDER_ERROR = 2;
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface TourCorrectness{}
	public static final int NOT_CORRECT = 0;
	public static final int CORRECT = 1;
	public static final int CORRECT_WARNING = 2;
	
	
	/**
	 * Each getter throws JSONException when its key is missing. Checkpoints are added in the order
	 * of the "checkpoint" array, and that order is the expected scan order.
	 */
	public ModelTour(JSONObject jsonTour) throws JSONException{
		
		name = jsonTour.getString("name");
		description = jsonTour.getString("description");
		id = jsonTour.getInt("id");
		order = jsonTour.getInt("order");
		
		JSONArray jsonCheckpoints = jsonTour.getJSONArray("checkpoint");
		checkpoints = new ArrayList<ModelCheckpoint>();
		for( int i = 0; i < jsonCheckpoints.length(); ++i ){
			checkpoints.add(new ModelCheckpoint(jsonCheckpoints.getJSONObject(i)));
		}
	}
	
	public ModelTour(int id, int order, String name, String description){
		this.id = id;
		this.order = order;
		this.name = name;
		this.description = description;
		this.checkpoints = new ArrayList<>();
	}

	
	public int getId(){
		return id;
	}
	
	
	public void addCheckpoint(ModelCheckpoint checkpoint){
		checkpoints.add(checkpoint);
	}
	
	public String getName() {
		return name;
	}
	
	
	public String getDescription() {
		return description;
	}
	
	public int getOrder() {
		return order;
	}

	
	public List<ModelCheckpoint> getCheckpoints() {
		return checkpoints;
	}
	
	
	public @TourCorrectness int isCorrectForOccasions( List<Integer> occasions ){
		// checks if the given occasions would fulfill the tour

		ZLog.e( "isCorrectForOccasions" );
		
		int i = 0;
		// This list holds the tour's checkpoint ids in tour order. Each matched id is removed from
		// it, so an id can be matched only as often as it appears in the tour.
		ArrayList<Integer> thisOccasions = new ArrayList<>(checkpoints.size());

		for( ModelCheckpoint checkpoint : checkpoints ){
			thisOccasions.add(checkpoint.getCheckpointId());
		}
		
		// An empty occasions list returns CORRECT in every mode, and so does a list shorter than
		// the tour. Any order value other than the three constants also returns CORRECT.
		switch( order ){
		case ORDER_NO:
			for( Integer checkpoint: occasions ){
				if( !thisOccasions.contains( checkpoint ) ){
					return NOT_CORRECT;
				}
				// The argument is an Integer, so remove(Object) takes out the first equal element
				// rather than using it as an index.
				thisOccasions.remove( checkpoint );
			}
			return CORRECT;
			
		// Example: tour [5,7] with occasions [7] gives CORRECT_WARNING, because 7 is not the first
		// remaining id (5). With occasions [5,7] the result stays CORRECT.
		case ORDER_WARNING:
			int correctness = CORRECT;
			for( i = 0; i < occasions.size(); ++i ){
				if(thisOccasions.contains( occasions.get(i) )){
					// get(0) is safe here because contains succeeded, so the list is not empty.
					correctness = thisOccasions.get( 0 ).intValue() != occasions.get(i).intValue() ? CORRECT_WARNING : correctness;
					thisOccasions.remove( occasions.get(i) );
				}else{
					return NOT_CORRECT;
				}
			}
			
			return correctness;
			
		// Each occasion must equal the head of the remaining ids. Example: tour [5,7] with
		// occasions [7] gives NOT_CORRECT.
		case ORDER_ERROR:
			for( i = 0; i < occasions.size(); ++i ){
				if( !thisOccasions.isEmpty() && thisOccasions.get( 0 ).intValue() == occasions.get( i ).intValue() ){
					thisOccasions.remove( occasions.get(i) );
				}else {
					return NOT_CORRECT;
				}
			}
		}
	
		return CORRECT;
	}
	
	
	@Override
	public ContentValues getContentValues(){
	    
	    // Stores only the tour's four scalar columns, with the id under "_id" and the order under
	    // "tour_order".
	    ContentValues values = new ContentValues(4);
	    
	    values.put( "_id", id );
        values.put( "name", name );
        values.put( "description", description );
        values.put( "tour_order", order );
	    
	    return values;
	}
	
}
