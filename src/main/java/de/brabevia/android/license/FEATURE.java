/*
 * Maps each licensable feature to a numeric code, as found in license strings, and to a navigation
 * menu item id, with linear lookups in both directions.
 */
package de.brabevia.android.license;

import de.brabevia.android.R;

public enum FEATURE {
    QR(14,R.id.nav_qr),
    NFC(15,R.id.nav_nfc),
    CHECKPOINT(20,R.id.nav_checkpoint),
    WARNING(21,R.id.nav_occasion),
    TIME_SCHEDULE_USER(28,R.id.nav_schedule_user),
    TIME_SCHEDULE_JOB(29,R.id.nav_schedule_job),
    RESOURCE_INFO(31,R.id.nav_nfc_info),
    NFC_WRITER(32,R.id.nav_nfc_write),
    NFC_WRITER_WORKER(1001,R.id.nav_nfc_write_worker),
    NFC_WRITER_CHECKPOINT(1002,R.id.nav_nfc_write_checkpoint),
    ROSTER_INFORMATION(1003,R.id.nav_roster_information_job);


    /**
     * code and id are fixed by the constants above; fromCode and fromId return the first constant
     * whose value matches, so both sets of values are expected to stay unique.
     */
    private int code;
    private int id;
    FEATURE(int code, int id){
        this.code = code;
        this.id = id;
    }

    /**
     * Returns null for any code not listed, e.g. 16, and callers must handle that.
     */
    public static FEATURE fromCode(int code){
        for(FEATURE feature:values()){
            if(code == feature.code){
                return feature;
            }
        }
        return null;
    }
    public static FEATURE fromId(int id){
        for(FEATURE feature:values()){
            if(id == feature.id){
                return feature;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
    public int getId() {return id;}
}
