/*
 * Parses feature code strings into FEATURE constants once, then answers which features and push
 * events the user is licensed for.
 */
package de.brabevia.android.license;

import de.brabevia.android.gcm.GcmEvent;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LicenseHelper {

    /**
     * Insertion-ordered, so getUserMainFeature sees the first parsed feature; duplicate codes
     * collapse into one entry.
     */
    private Set<FEATURE> availableFeatures;
    public LicenseHelper(Set<String> availableFeatures){
        this.availableFeatures = new LinkedHashSet<>();
        setAvailableFeatures(availableFeatures);

    }
    /**
     * Unknown codes such as "99" are dropped silently; non-numeric strings are logged and skipped.
     */
    private void setAvailableFeatures(Set<String> features){
        FEATURE feature;
        for(String strFeat:features){
            try{
                feature = FEATURE.fromCode(Integer.valueOf(strFeat));
                if(feature!=null)
                    availableFeatures.add(feature);
            }
            catch(NumberFormatException e){
                e.printStackTrace();
            }
        }

    }
    public boolean hasFeature(FEATURE feature){

        if(availableFeatures.contains(feature) ){

            return true;
        }
        return false;
    }
    public Set<FEATURE> getUserFeatures(){
        return availableFeatures;

    }

    /**
     * Null when no code was recognized.
     */
    public FEATURE getUserMainFeature(){
        if(availableFeatures.iterator().hasNext())
            return availableFeatures.iterator().next();
        else
            return null;

    }
    /**
     * Only a CHECKPOINT license yields an event (UPDATE_LAYOUTS); otherwise the set is empty.
     */
    public Set<GcmEvent> getGcmEvents(){
        Set<GcmEvent> events = new HashSet<>();
        if(availableFeatures.contains(FEATURE.CHECKPOINT))
            events.add(GcmEvent.UPDATE_LAYOUTS);
        return events;
    }
}
