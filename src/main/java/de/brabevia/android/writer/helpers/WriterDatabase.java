/*
 * Stores and reads staff cards through the ContentResolver at ProviderStaffCard.CONTENT_URI,
 * mapping ModelStaffCard fields to TableStaffCard columns. WriteStaffCard inserts one row and
 * writes the new row id back into the model. getCachedStaffCards turns every row into a model, and
 * hasCachedStaffCards only checks whether any row exists. Creation dates are stored as epoch
 * milliseconds and rebuilt into Date objects when read.
 */
package de.brabevia.android.writer.helpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brabevia.android.models.ModelStaffCard;
import de.brabevia.android.writer.database.ProviderStaffCard;
import de.brabevia.android.writer.database.TableStaffCard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WriterDatabase {

    private static final String WHERE_CAN_BE_MODIFIED = "can_be_modified=1";
    private Context context;


    public WriterDatabase (Context context) {
        this.context = context;
    }

    public void WriteStaffCard(ModelStaffCard modelStaffCard) {
        // The capacity of 5 only sizes the map. _id is left out so the table assigns it.
        ContentValues values = new ContentValues(5);
        values.put(TableStaffCard.COLUMN_CARD_NUMBER,modelStaffCard.getCardNumber());
        // getCreationDate must be non-null; its epoch milliseconds are what is stored.
        values.put(TableStaffCard.COLUMN_CREATION_DATE,modelStaffCard.getCreationDate().getTime());
        values.put(TableStaffCard.COLUMN_NFC_UID,modelStaffCard.getNfcUid());
        values.put(TableStaffCard.COLUMN_CREATION_STAFF,modelStaffCard.getCreationStaff());
        values.put(TableStaffCard.COLUMN_CARD_STAFF,modelStaffCard.getCardStaff());

        Uri result = context.getContentResolver().insert(ProviderStaffCard.CONTENT_URI,values);
        // parseId reads the new row id from the last path segment of the returned URI and narrows
        // it to int for the model.
        modelStaffCard.setLocalId((int)ContentUris.parseId(result));
    }

    public List<ModelStaffCard> getCachedStaffCards() {
        // No selection or sort order is given, so every cached card comes back in provider order.
        Cursor cursor = context.getContentResolver().query(ProviderStaffCard.CONTENT_URI, new String[]{
            TableStaffCard.COLUMN_NFC_UID,
            TableStaffCard.COLUMN_CREATION_DATE,
            TableStaffCard.COLUMN_CREATION_STAFF,
            TableStaffCard.COLUMN_CARD_STAFF,
            TableStaffCard.COLUMN_CARD_NUMBER,
            TableStaffCard.COLUMN_ID
    }, null, null, null);

        List<ModelStaffCard> modelCards = new ArrayList<ModelStaffCard>();

        // Indices are looked up by name, so the order of the projection above does not matter.
        int cardNumberColumn    = cursor.getColumnIndex(TableStaffCard.COLUMN_CARD_NUMBER);
        int byteStringColumn    = cursor.getColumnIndex(TableStaffCard.COLUMN_NFC_UID);
        int creationDateColumn  = cursor.getColumnIndex(TableStaffCard.COLUMN_CREATION_DATE);
        int creationStaf        = cursor.getColumnIndex(TableStaffCard.COLUMN_CREATION_STAFF);
        int staff               = cursor.getColumnIndex(TableStaffCard.COLUMN_CARD_STAFF);
        int localId             = cursor.getColumnIndex(TableStaffCard.COLUMN_ID);

        while(cursor.moveToNext()) {
            // Each row becomes a new model, and an empty table yields an empty list.
            modelCards.add(new ModelStaffCard(cursor.getString(byteStringColumn), cursor.getInt(staff), cursor.getString(cardNumberColumn), new Date(cursor.getLong(creationDateColumn)), cursor.getInt(creationStaf),cursor.getInt(localId)));
        }

        cursor.close();
        return modelCards;
    }

    public boolean hasCachedStaffCards() {
        Cursor cursor = context.getContentResolver().query(ProviderStaffCard.CONTENT_URI, new String[] {TableStaffCard.COLUMN_ID}, null, null, null);
        // moveToFirst is false on an empty result, so this only tells whether at least one card is
        // cached.
        boolean hasContent = cursor.moveToFirst();
        cursor.close();
        return  hasContent;
    }

}
