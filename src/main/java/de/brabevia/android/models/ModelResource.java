/*
 * Describes a resource with two ids, a display name, an optional NFC tag number, a stock warning
 * level and whether its stock may go negative. It is built from server JSON, from a local provider
 * row found by NFC number or by id, or as a placeholder for unknown scans.
 */
package de.brabevia.android.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.R;
import de.brabevia.android.downloader.cache.ICacheable;
import de.brabevia.android.nfc.database.ProviderResource;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelResource implements ICacheable {

    public static final int UNKNOWN_ID = 0;
    public static final int DEFAULT_AVAILABLE_QUANTITY = 100;
    private int resspcId;
    private int resId;
    private String name;
    private String nfcNum;
    private int stockWarning;
    private boolean canBeNegative;

    /**
     * JSON "id" is the specific id (resspcId), "groupId" the resId, and "icode" serves as the
     * name; a missing nfcNumber becomes "" while the other keys are required.
     */
    public ModelResource(JSONObject json) throws JSONException {
        this.resId = json.getInt("groupId");
        this.resspcId = json.getInt("id");
        this.name = json.getString("icode");
        this.nfcNum = json.optString("nfcNumber");
        this.canBeNegative = json.getBoolean("canBeNegative");
        this.stockWarning = json.getInt("stockWarning");
    }

    public ModelResource(int resspcId, int resId, String name, String nfcNum, boolean canBeNegative, int stockWarning) {
        this.resspcId = resspcId;
        this.resId = resId;
        this.name = name;
        this.nfcNum = nfcNum;
        this.canBeNegative = canBeNegative;
        this.stockWarning = stockWarning;
    }
    /**
     * Both ids are UNKNOWN_ID (0) and the name is a localized string, so this needs the
     * application context to be available.
     */
    public static ModelResource getUnknown(){
        return new ModelResource(UNKNOWN_ID, UNKNOWN_ID, BrabeviaApplication.getContext().getString(R.string.scan_res_unknown), "", false, 0);
    }

    public int getResId() {
        return resId;
    }

    public int getResspcId() {
        return resspcId;
    }

    public String getName() {
        return name;
    }

    public String getNfcNumber() {
        return nfcNum;
    }

    public boolean canBeNegative() {
        return canBeNegative;
    }

    public int getStockWarning() {
        return stockWarning;
    }

    /**
     * False for both a null and an empty nfc number.
     */
    public boolean hasNfcNumber() {
        return !TextUtils.isEmpty(nfcNum);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues(3);
        val.put("_id", resspcId);
        val.put("respcs_id", resId);
        val.put("name", name);
        val.put("nfc_num", nfcNum);
        val.put("can_be_negative", canBeNegative);
        val.put("stock_warning", stockWarning);
        return val;
    }

	/**
	 * Both lookups read columns by position from ProviderResource.available: 0 id, 1 name, 2 res
	 * id, 3 nfc number, 4 negative flag as 0/1, 5 stock warning; reordering that projection breaks
	 * them. Returns null when no row matches.
	 */
	public static ModelResource getResourceFromDb(ContentResolver cr, String nfcNumber) {
		
		final Cursor avail = cr
				.query(ProviderResource.CONTENT_URI,
						ProviderResource.available,
						"nfc_num=?",
						new String[] { nfcNumber }, null);
		
		// The finally block closes the cursor even when returning early from inside the try.
		try {
			if (avail.moveToFirst())
				return new ModelResource(avail.getInt(0), avail.getInt(2),
						avail.getString(1), avail.getString(3),
						avail.getInt(4) != 0, avail.getInt(5));
		} finally {
			avail.close();
		}
		return null;

	}

    /**
     * Looks the row up by appending the id to the content URI instead of using a selection.
     */
    public static ModelResource getResourceFromDb(ContentResolver cr, int scannedId) {
        final Cursor avail = cr
                .query(Uri.withAppendedPath(ProviderResource.CONTENT_URI, String.valueOf(scannedId)),
                        ProviderResource.available,
                        null,
                        null, null);

        try {
            if (avail.moveToFirst())
                return new ModelResource(avail.getInt(0), avail.getInt(2),
                        avail.getString(1), avail.getString(3),
                        avail.getInt(4) != 0, avail.getInt(5));
        } finally {
            avail.close();
        }
        return null;
    }
}
