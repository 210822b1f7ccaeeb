/*
 * Describes one row of a checkpoint list in which job header rows and checkpoint rows are mixed.
 * Rows are built only through normalItem and headerItem from a ModelCheckpoint, and the type field
 * tells the two kinds apart. A header and the checkpoints built for the same job share the same
 * jobId.
 */
package de.brabevia.android.writer.models;

import de.brabevia.android.checkpoint.models.ModelCheckpoint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class CheckpointListItem {

    /**
     * Source-only marker for the int values TYPE_ITEM and TYPE_HEADER. It declares no members and
     * is not kept in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemType {
    }

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    private int type;
    private String title;
    private String description;
    private int id;
    private int jobId;
    private Date tagWritten;
    private int sort;

    private CheckpointListItem(@ItemType int type,
                               int id,
                               String title,
                               String description,
                               int jobId,
                               Date tagWritten,
                               int sort) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.jobId = jobId;
        this.tagWritten = tagWritten;
        this.sort = sort;

        // A null description is replaced by an empty string, so getDescription never returns null.
        if (description == null) {
            this.description = "";
        }
    }

    public boolean isHeader() {
        return type == TYPE_HEADER;
    }

    @ItemType
    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getJobId() {
        return jobId;
    }

    public Date getTagWritten() {
        return tagWritten;
    }

    /**
     * tagWritten is the only field that can change after construction.
     */
    public void setTagWritten(Date tagWritten) {
        this.tagWritten = tagWritten;
    }

    public int getSort() {
        return sort;
    }

    public static CheckpointListItem normalItem(ModelCheckpoint checkpoint) {
        return new CheckpointListItem(TYPE_ITEM,
                checkpoint.getCheckpointId(),
                checkpoint.getName(),
                checkpoint.getDescription(),
                checkpoint.getJobId(),
                checkpoint.getTagWritten(),
                checkpoint.getSort());
    }

    /**
     * A header takes the job name as its title and uses -1 for id and sort and null for
     * tagWritten, because it stands for the job rather than for a single checkpoint.
     */
    public static CheckpointListItem headerItem(ModelCheckpoint checkpoint) {
        return new CheckpointListItem(TYPE_HEADER,
                -1,
                checkpoint.getJobName(),
                "",
                checkpoint.getJobId(),
                null,
                -1);
    }
}
