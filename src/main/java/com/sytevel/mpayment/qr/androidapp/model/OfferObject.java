package com.sytevel.mpayment.qr.androidapp.model;

import java.io.Serializable;

/**
 * One offer as received from the server. Serializable, since OfferCache writes lists of it to
 * file and the confirmation fragments get it in their arguments.
 */
public class OfferObject implements Serializable {

    /**
     * Lists that OfferCache wrote to file are read back against this value, so field changes must
     * stay readable with it.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Milliseconds since the epoch; 0 means the offer does not expire.
     */
    private long expiryTime;
    private String title;
    private String description;
    private String linkURL;
    private String imageURL;
    private String iconURL;

    public OfferObject(String id, long expiryTime, String title, String description,
            String linkURL, String imageURL, String iconURL) {
        this.id = id;
        this.expiryTime = expiryTime;
        this.title = title;
        this.description = description;
        this.linkURL = linkURL;
        this.imageURL = imageURL;
        this.iconURL = iconURL;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getIconURL() {
        return iconURL;
    }

    public boolean hasExpired() {
        // Never true for 0. At exactly the expiry millisecond the offer still counts as current;
        // it expires only after that.
        return expiryTime != 0 && expiryTime < System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "OfferObject[id=" + id + ", title=" + title + ", expiryTime=" + expiryTime + "]";
    }
}
